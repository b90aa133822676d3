package org.cydelin.stubs;

/*
 * Stand-in for the Gmail service (the Gmail v1 REST API at https://gmail.googleapis.com/), a server that can't be had
 * here. It answers the calls cnote/MyGmailHelper, MyGmailSyncCallback and SyncActivity make through
 * com.google.api.services.gmail.Gmail:
 * - users/{me}/labels: list (the system labels INBOX, SENT, DRAFT, SPAM, TRASH, UNREAD, STARRED, IMPORTANT and the
 *   user's own) and create (a name already there is refused with 409);
 * - users/{me}/messages: list by labelIds (all must be present), with q ("subject:word" and plain words), maxResults
 *   (100 by default) and pageToken, newest first, trash and spam left out unless includeSpamTrash; insert (raw,
 *   labelIds; gets an id, threadId, internalDate, historyId and sizeEstimate);
 * - users/{me}/messages/{id}: get (format raw, or minimal without the raw), modify (addLabelIds, removeLabelIds) and
 *   trash (adds TRASH, removes INBOX).
 * JSON in and out through the client's own model classes; request bodies the client gzips are unzipped. A request needs
 * an "Authorization: Bearer <token>" header (401 without it); each token has a mailbox of its own, kept in memory, so
 * each account's token stands for its owner. One in-process HTTP server on a free loopback port; startOnce publishes
 * its root URL in the system property cnote.gmail.rootUrl, which MyGmailHelper.getGMail gives the client. The start
 * and the tests start it (StartHosts); it is not part of the app.
 */

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.ModifyMessageRequest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class GmailHostServer {

	/** The system property holding the root URL of the started server (read by MyGmailHelper.getGMail). */
	public static final String ROOT_URL_PROPERTY = "cnote.gmail.rootUrl";
	private static final String USERS_PATH = "/gmail/v1/users/";
	private static final String[] SYSTEM_LABELS = {"INBOX", "SENT", "DRAFT", "SPAM", "TRASH", "UNREAD", "STARRED", "IMPORTANT"};
	private static final int PAGE_SIZE = 100;

	private static GmailHostServer running;

	private final HttpServer server;
	private final JsonFactory json = JacksonFactory.getDefaultInstance();
	/** Access token -> that account's mailbox. */
	private final Map<String, Mailbox> mailboxes = new HashMap<>();
	private long nextId = 0x18f0000000000000L;
	private long nextHistoryId = 1000;

	private static class Mailbox {
		final Map<String, Label> labels = new LinkedHashMap<>();
		final Map<String, Message> messages = new LinkedHashMap<>();
		int nextLabel = 1;

		Mailbox() {
			for (String name : SYSTEM_LABELS)
				labels.put(name, new Label().setId(name).setName(name).setType("system"));
		}
	}

	public GmailHostServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "GmailHostServer");
			t.setDaemon(true);
			return t;
		}));
	}

	/** Starts the server once per JVM on a free loopback port and publishes its root URL; later calls do nothing. */
	public static synchronized GmailHostServer startOnce() throws IOException {
		if (running == null && System.getProperty(ROOT_URL_PROPERTY) == null) {
			running = new GmailHostServer(0);
			running.start();
			System.setProperty(ROOT_URL_PROPERTY, running.getRootUrl());
		}
		return running;
	}

	public void start() {
		WebHostServer.startDaemon(server);
	}

	public String getRootUrl() {
		InetSocketAddress a = server.getAddress();
		return "http://" + a.getAddress().getHostAddress() + ":" + a.getPort() + "/";
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (!path.startsWith(USERS_PATH)) {
				error(ex, 404, "Not Found");
				return;
			}
			if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
				error(ex, 401, "Request is missing required authentication credential.");
				return;
			}
			String[] parts = path.substring(USERS_PATH.length()).split("/");
			Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
			String body = body(ex);
			String method = ex.getRequestMethod();
			Object answer;
			synchronized (this) {
				Mailbox box = mailboxes.computeIfAbsent(auth.substring(7), k -> new Mailbox());
				answer = route(box, method, parts, q, body);
			}
			if (answer instanceof Integer) error(ex, (Integer) answer, (Integer) answer == 409 ? "Label name exists or conflicts" : "Not Found");
			else send(ex, 200, json.toString(answer));
		} catch (Exception e) {
			error(ex, 400, String.valueOf(e));
		}
	}

	/** The answer object of one call, or an HTTP error code. */
	private Object route(Mailbox box, String method, String[] p, Map<String, List<String>> q, String body) throws Exception {
		// p: {userId, "labels"|"messages", [id], [action]}
		if (p.length == 2 && p[1].equals("labels")) {
			if (method.equals("GET")) return new ListLabelsResponse().setLabels(new ArrayList<>(box.labels.values()));
			if (method.equals("POST")) return createLabel(box, json.fromString(body, Label.class));
		} else if (p.length == 2 && p[1].equals("messages")) {
			if (method.equals("GET")) return list(box, q);
			if (method.equals("POST")) return insert(box, json.fromString(body, Message.class));
		} else if (p.length >= 3 && p[1].equals("messages")) {
			Message m = box.messages.get(p[2]);
			if (m == null) return 404;
			if (p.length == 3 && method.equals("GET")) {
				String format = first(q, "format", "full");
				return format.equals("minimal") ? m.clone().setRaw(null) : m;
			}
			if (p.length == 4 && method.equals("POST") && p[3].equals("modify")) {
				ModifyMessageRequest mod = json.fromString(body, ModifyMessageRequest.class);
				return modify(m, mod.getAddLabelIds(), mod.getRemoveLabelIds());
			}
			if (p.length == 4 && method.equals("POST") && p[3].equals("trash")) {
				List<String> add = new ArrayList<>();
				add.add("TRASH");
				List<String> remove = new ArrayList<>();
				remove.add("INBOX");
				return modify(m, add, remove);
			}
		}
		return 404;
	}

	private Object createLabel(Mailbox box, Label asked) {
		for (Label l : box.labels.values())
			if (l.getName().equalsIgnoreCase(asked.getName())) return 409;
		Label label = asked.clone().setId("Label_" + box.nextLabel++).setType("user");
		box.labels.put(label.getId(), label);
		return label;
	}

	private Message insert(Mailbox box, Message asked) {
		String id = Long.toHexString(nextId++);
		List<String> labelIds = new ArrayList<>();
		if (asked.getLabelIds() != null)
			for (String l : asked.getLabelIds())
				if (l != null && !labelIds.contains(l)) labelIds.add(l);
		byte[] raw = Base64.getUrlDecoder().decode(asked.getRaw());
		Message m = new Message().setId(id).setThreadId(id).setLabelIds(labelIds).setRaw(asked.getRaw())
				.setSizeEstimate(raw.length).setInternalDate(System.currentTimeMillis())
				.setHistoryId(BigInteger.valueOf(nextHistoryId++));
		box.messages.put(id, m);
		return m.clone().setRaw(null);
	}

	private Message modify(Message m, List<String> add, List<String> remove) {
		List<String> labels = new ArrayList<>(m.getLabelIds());
		if (remove != null) labels.removeAll(remove);
		if (add != null)
			for (String l : add)
				if (l != null && !labels.contains(l)) labels.add(l);
		m.setLabelIds(labels).setHistoryId(BigInteger.valueOf(nextHistoryId++));
		return m.clone().setRaw(null);
	}

	private ListMessagesResponse list(Mailbox box, Map<String, List<String>> q) throws Exception {
		List<String> labelIds = q.containsKey("labelIds") ? q.get("labelIds") : new ArrayList<>();
		boolean spamTrash = Boolean.parseBoolean(first(q, "includeSpamTrash", "false"));
		String words = first(q, "q", "");
		List<Message> found = new ArrayList<>();
		for (Message m : box.messages.values()) {
			if (!m.getLabelIds().containsAll(labelIds)) continue;
			if (!spamTrash && (m.getLabelIds().contains("TRASH") || m.getLabelIds().contains("SPAM"))) continue;
			if (!matches(m, words)) continue;
			found.add(0, new Message().setId(m.getId()).setThreadId(m.getThreadId()));
		}
		int from = Integer.parseInt(first(q, "pageToken", "0"));
		int size = Integer.parseInt(first(q, "maxResults", String.valueOf(PAGE_SIZE)));
		int to = Math.min(found.size(), from + size);
		ListMessagesResponse r = new ListMessagesResponse().setResultSizeEstimate((long) found.size());
		if (to > from) r.setMessages(new ArrayList<>(found.subList(from, to)));
		if (to < found.size()) r.setNextPageToken(String.valueOf(to));
		return r;
	}

	/** Each word of q must be in the message: "subject:x" in its subject, a plain word anywhere in it. */
	private static boolean matches(Message m, String words) throws Exception {
		if (words.trim().isEmpty()) return true;
		byte[] raw = Base64.getUrlDecoder().decode(m.getRaw());
		MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));
		String subject = mime.getSubject() == null ? "" : mime.getSubject().toLowerCase(Locale.ROOT);
		String text = new String(raw, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
		for (String w : words.trim().split("\\s+")) {
			String word = w.toLowerCase(Locale.ROOT);
			if (word.startsWith("subject:")) {
				if (!subject.contains(word.substring(8))) return false;
			} else if (!text.contains(word)) return false;
		}
		return true;
	}

	private static String first(Map<String, List<String>> q, String name, String def) {
		List<String> v = q.get(name);
		return v == null || v.isEmpty() ? def : v.get(0);
	}

	private static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			q.computeIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), k -> new ArrayList<>())
					.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void error(HttpExchange ex, int code, String message) throws IOException {
		String m = message.replace("\\", "\\\\").replace("\"", "\\\"");
		send(ex, code, "{\"error\":{\"code\":" + code + ",\"message\":\"" + m + "\",\"errors\":[{\"message\":\"" + m
				+ "\",\"domain\":\"global\",\"reason\":\"" + (code == 401 ? "required" : code == 409 ? "conflict" : "invalid")
				+ "\"}]}}");
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
