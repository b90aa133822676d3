package org.cydelin.stubs;

/*
 * Stand-in for the program's web service and its two file hosts, servers that can't be had here:
 * - the service cnote/MyPHP talks to (https://bible-api.example/MyBibleMap/_php/): getLatestNews, updateMyVerse,
 *   selectMyVerse, selectBible, getIsBibleReady and selectDownload (fields split by \1, rows by \2, an error
 *   starts with "$N");
 * - the edition download host whose link selectDownload gives (cnote/MyDownload fetches and unzips it);
 * - the chapter mp3 host of cnote/ListenPage1Daily (http://mp3host.example/MyBibleMap/_mp3/<file>.mp3).
 * One in-process HTTP server on 127.0.0.1 answers all of them, and an HTTPS one on port 443 the service alone (it
 * answers no plain-HTTP request); the host names are pointed at this machine by the JVM setting jdk.net.hosts.file
 * (.ci/hosts), the code's URLs stay as they are. Its certificate is made with the JDK's keytool at the start and is
 * the one this JVM's HTTPS connections trust, as a device trusts the real service's. My verses are kept in
 * memory; verses and edition files come from the edition zips (bible_<lang>_<code>.db.zip) in the folders
 * given: stubs/data, the editions only the service has (sc, kj), and the app's assets/db (tc); the mp3 files
 * are silent MPEG-1 Layer III frames made in code (or files of that name in the mp3 folder).
 * The start and the tests start it (StartHosts); it is not part of the app.
 */

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class WebHostServer {

	/** Host of the download links selectDownload gives (ShopActivity's download folder names it too). */
	public static final String DOWNLOAD_HOST = "files.example";
	private static final String PHP_PATH = "/MyBibleMap/_php/";
	private static final String BIBLE_PATH = "/MyBibleMap/_bible/";
	private static final String MP3_PATH = "/MyBibleMap/_mp3/";
	private static final String FIELD = "\1";
	private static final String ROW = "\2";
	private static final String STARTED = "org.cydelin.stubs.WebHostServer.port";
	/** Web version symbol + web language (MyDBobj.webVersionSymbol, getWebLang) to the edition code. */
	private static final String[][] EDITIONS = {
			{"CU", "T", "tc"}, {"CU", "S", "sc"}, {"KJ", "E", "kj"}, {"BE", "E", "be"},
			{"RV", "T", "tr"}, {"RV", "S", "sr"}, {"NP", "T", "tn"}, {"NP", "S", "sn"},
			{"TT", "T", "tt"}, {"TT", "S", "st"}};
	/** A download shorter than this is taken by MyDownload for an error page, so edition zips are sent stored. */
	private static final int MIN_ZIP_SIZE = 50000;

	private static WebHostServer running;

	private final HttpServer server;
	private final HttpsServer secureServer;
	private final int port;
	private final List<File> editionFolders = new ArrayList<>();
	private final File mp3Folder;
	/** The uploaded my verses: arkID, Edition, Book, Chapter, Verse, Type, Keyword -> that row's fields. */
	private final Map<String, String[]> myVerses = new LinkedHashMap<>();
	/** The news, one row per language: language, time (yyyyMMddHHmmss), message. */
	private final String[][] news = {
			{"HK", "20250101090000", "歡迎使用！網絡版本、熱門經文及讀經錄音已經準備好。"},
			{"TW", "20250101090000", "歡迎使用！網路版本、熱門經文及讀經錄音已經準備好。"},
			{"CN", "20250101090000", "欢迎使用！网络版本、热门经文及读经录音已经准备好。"},
			{"EN", "20250101090000", "Welcome! Internet editions, hot verses and chapter recordings are ready."}};
	private final Map<String, File> openedZips = new HashMap<>();
	private byte[] silentMp3;

	/**
	 * @param port           the port on 127.0.0.1 (80 for the code's URLs)
	 * @param mp3Folder      mp3 files served by name before the made ones (may be null)
	 * @param editionFolders folders holding the edition zips, searched in this order
	 */
	public WebHostServer(int port, File mp3Folder, File... editionFolders) throws IOException {
		this.mp3Folder = mp3Folder;
		for (File f : editionFolders)
			if (f != null) this.editionFolders.add(f);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("bible-api.example"), port), 0);
		this.port = server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "WebHostServer");
			t.setDaemon(true);
			return t;
		}));
		secureServer = HttpsServer.create(new InetSocketAddress(server.getAddress().getAddress(), 443), 0);
		SSLContext context = sslContext();
		secureServer.setHttpsConfigurator(new HttpsConfigurator(context));
		// this JVM's HTTPS connections trust the key, as a device trusts the real service's
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		secureServer.createContext(PHP_PATH, this::handle);
		secureServer.setExecutor(server.getExecutor());
	}

	/**
	 * A TLS context holding a key pair for bible-api.example made by the JDK's keytool, which it also trusts (JDK
	 * providers, named, so that the JVM's other providers don't take part).
	 */
	private static SSLContext sslContext() throws IOException {
		try {
			File file = File.createTempFile("webhost", ".p12");
			file.delete();
			file.deleteOnExit();
			String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
					"-storepass", "webhost", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=bible-api.example", "-ext", "SAN=dns:bible-api.example").inheritIO().start();
			if (p.waitFor() != 0) throw new IOException("keytool failed");
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(file)) {
				store.load(in, "webhost".toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			keys.init(store, "webhost".toCharArray());
			TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			trust.init(store);
			SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
			context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Starts the server once per JVM (the first call binds the port, later calls do nothing) and returns it. */
	public static synchronized WebHostServer startOnce(int port, File mp3Folder, File... editionFolders) throws IOException {
		if (running == null && System.getProperty(STARTED) == null) {
			running = new WebHostServer(port, mp3Folder, editionFolders);
			running.start();
			System.setProperty(STARTED, String.valueOf(running.port));
		}
		return running;
	}

	public void start() {
		startDaemon(server);
		startDaemon(secureServer);
	}

	/** Starts a server from a daemon thread, so that its own dispatcher thread does not keep the JVM alive. */
	static void startDaemon(HttpServer server) {
		Thread t = new Thread(server::start);
		t.setDaemon(true);
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			if (path.startsWith(PHP_PATH)) {
				String answer = ex instanceof HttpsExchange ? php(path.substring(PHP_PATH.length()), p) : null;
				if (answer == null) send(ex, 404, "Not Found".getBytes(StandardCharsets.UTF_8), "text/plain");
				else send(ex, 200, answer.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
			} else if (path.startsWith(BIBLE_PATH)) {
				byte[] zip = editionDownload(path.substring(BIBLE_PATH.length()));
				if (zip == null) send(ex, 404, "Not Found".getBytes(StandardCharsets.UTF_8), "text/plain");
				else send(ex, 200, zip, "application/zip");
			} else if (path.startsWith(MP3_PATH)) {
				byte[] mp3 = mp3(path.substring(MP3_PATH.length()));
				if (mp3 == null) send(ex, 404, "Not Found".getBytes(StandardCharsets.UTF_8), "text/plain");
				else send(ex, 200, mp3, "audio/mpeg");
			} else
				send(ex, 404, "Not Found".getBytes(StandardCharsets.UTF_8), "text/plain");
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The query's parameters, and those of a form body if one was sent. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		addParams(p, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length > 0) addParams(p, new String(body, StandardCharsets.UTF_8));
		return p;
	}

	private static void addParams(Map<String, String> p, String raw) {
		if (raw == null) return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0) continue;
			p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** The answer of one php call, or null for a file the service does not have. */
	private String php(String file, Map<String, String> p) throws IOException {
		switch (file) {
			case "getLatestNews.php":
				return latestNews();
			case "getIsBibleReady.php":
				return "Y";
			case "updateMyVerse.php":
				return updateMyVerse(p);
			case "selectMyVerse.php":
				return p.get("Edition") == null ? "$NMissing Edition" : selectMyVerse(p.get("Edition"));
			case "selectBible.php":
				return selectBible(p);
			case "selectDownload.php":
				return p.get("Ver") == null ? "$NMissing Ver" : selectDownload(p.get("Ver"));
			default:
				return null;
		}
	}

	private String latestNews() {
		StringBuilder sb = new StringBuilder();
		for (String[] row : news) {
			if (sb.length() > 0) sb.append(ROW);
			sb.append(String.join(FIELD, row));
		}
		return sb.toString();
	}

	private String updateMyVerse(Map<String, String> p) {
		String[] names = {"arkID", "Edition", "BookNbr", "ChapterNbr", "VerseNbr", "Type", "Keyword", "LastAction"};
		for (String name : names)
			if (p.get(name) == null || p.get(name).isEmpty()) return "$NMissing " + name;
		String[] row = new String[9];
		for (int i = 0; i < names.length - 1; i++)
			row[i] = p.get(names[i]);
		try {
			for (int i = 2; i <= 4; i++)
				row[i] = String.valueOf(Integer.parseInt(row[i]));
		} catch (NumberFormatException e) {
			return "$NBad verse number";
		}
		row[7] = p.get("Comment") == null ? "" : p.get("Comment");
		row[8] = p.get("LastAction");
		String key = String.join(FIELD, row[0], row[1], row[2], row[3], row[4], row[5], row[6]);
		synchronized (myVerses) {
			if (row[8].equalsIgnoreCase("D")) {
				myVerses.remove(key);
				return "$YDeleted";
			}
			myVerses.put(key, row);
		}
		return "$YSaved";
	}

	/** The my verses of an edition, each verse once, the most uploaded first: Type, Key, Book, Chapter, Verse. */
	private String selectMyVerse(String edition) {
		Map<String, Integer> counts = new LinkedHashMap<>();
		synchronized (myVerses) {
			for (String[] row : myVerses.values()) {
				if (!row[1].equalsIgnoreCase(edition)) continue;
				String hot = String.join(FIELD, row[5], row[6], row[2], row[3], row[4]);
				counts.merge(hot, 1, Integer::sum);
			}
		}
		List<Map.Entry<String, Integer>> list = new ArrayList<>(counts.entrySet());
		list.sort((a, b) -> b.getValue() - a.getValue());
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> e : list) {
			if (sb.length() > 0) sb.append(ROW);
			sb.append(e.getKey());
		}
		return sb.toString();
	}

	/**
	 * The verses of Range ("BBCCCVVV-BBCCCVVV", several joined by ';') from the edition of Ver and Lang, or the
	 * empty answer for an edition not held: Edition, Tag, Lang, Content, Book, Chapter, Verse.
	 */
	private String selectBible(Map<String, String> p) throws IOException {
		String ver = p.get("Ver"), lang = p.get("Lang"), range = p.get("Range");
		if (ver == null || lang == null || range == null) return "$NMissing Ver, Lang or Range";
		List<long[]> ranges = new ArrayList<>();
		try {
			for (String r : range.split(";")) {
				String[] fromTo = r.trim().split("-");
				ranges.add(new long[]{Long.parseLong(fromTo[0]), Long.parseLong(fromTo[fromTo.length - 1])});
			}
		} catch (NumberFormatException e) {
			return "$NBad Range";
		}
		File db = editionDb(ver, lang);
		if (db == null) return "";
		StringBuilder sb = new StringBuilder();
		SQLiteDatabase sqlDB = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			for (long[] r : ranges) {
				Cursor c = sqlDB.rawQuery("SELECT BookNbr, ChapterNbr, VerseNbr, Content FROM Scripture"
						+ " WHERE BookNbr * 1000000 + ChapterNbr * 1000 + VerseNbr BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)"
						+ " ORDER BY BookNbr, ChapterNbr, VerseNbr", new String[]{String.valueOf(r[0]), String.valueOf(r[1])});
				try {
					while (c.moveToNext()) {
						if (sb.length() > 0) sb.append(ROW);
						sb.append(String.join(FIELD, ver, "", lang, c.getString(3),
								String.valueOf(c.getInt(0)), String.valueOf(c.getInt(1)), String.valueOf(c.getInt(2))));
					}
				} finally {
					c.close();
				}
			}
		} finally {
			sqlDB.close();
		}
		return sb.toString();
	}

	/** The link of an edition's zip ("bible_cht_tc.db.zip" for "tc", as MyDownload names it), or "" if none. */
	private String selectDownload(String ver) {
		File zip = findEditionZip(ver, null);
		if (zip == null) return "";
		return "http://" + DOWNLOAD_HOST + (port == 80 ? "" : ":" + port) + BIBLE_PATH + zip.getName();
	}

	private File findEditionZip(String code, String lang3) {
		for (File folder : editionFolders) {
			File[] files = folder.listFiles();
			if (files == null) continue;
			for (File f : files) {
				String n = f.getName();
				if (n.startsWith("bible_") && n.endsWith(".db.zip") && n.length() >= 12
						&& (code == null || n.substring(10, 12).equalsIgnoreCase(code))
						&& (lang3 == null || n.substring(6, 9).equalsIgnoreCase(lang3)))
					return f;
			}
		}
		return null;
	}

	/** The database file of the edition asked for, or null if it is not held. */
	private File editionDb(String ver, String lang) throws IOException {
		String code = null;
		for (String[] e : EDITIONS)
			if (e[0].equalsIgnoreCase(ver) && e[1].equalsIgnoreCase(lang)) code = e[2];
		String lang3 = lang.equalsIgnoreCase("T") ? "cht" : lang.equalsIgnoreCase("S") ? "chs" : "eng";
		File zip = code == null ? null : findEditionZip(code, lang3);
		return zip == null ? null : unzipped(zip);
	}

	/** The first entry of an edition zip, unpacked once into a temporary file. */
	private File unzipped(File zip) throws IOException {
		synchronized (openedZips) {
			String key = zip.getAbsolutePath() + "#" + zip.lastModified() + "#" + zip.length();
			File db = openedZips.get(key);
			if (db != null && db.exists()) return db;
			db = File.createTempFile("webhost-", "-" + zip.getName().replace(".zip", ""));
			db.deleteOnExit();
			try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
				 OutputStream out = new FileOutputStream(db)) {
				if (in.getNextEntry() == null) return null;
				in.transferTo(out);
			}
			openedZips.put(key, db);
			return db;
		}
	}

	/**
	 * An edition zip for download: its database as one stored (uncompressed) entry, so that the download is as
	 * long as the database; a stored filler entry after it (which the unzip never reads) only if it is still
	 * shorter than what MyDownload takes for an error page.
	 */
	private byte[] editionDownload(String name) throws IOException {
		if (name.contains("/") || name.contains("..")) return null;
		File zip = null;
		for (File folder : editionFolders) {
			File f = new File(folder, name);
			if (f.isFile()) {
				zip = f;
				break;
			}
		}
		File dbFile = zip == null ? null : unzipped(zip);
		if (dbFile == null) return null;
		byte[] db = Files.readAllBytes(dbFile.toPath());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			putStored(out, name.replace(".zip", ""), db);
			if (db.length < MIN_ZIP_SIZE) putStored(out, "filler", new byte[MIN_ZIP_SIZE - db.length]);
		}
		return bytes.toByteArray();
	}

	private static void putStored(ZipOutputStream out, String name, byte[] data) throws IOException {
		ZipEntry e = new ZipEntry(name);
		e.setMethod(ZipEntry.STORED);
		e.setSize(data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		e.setCrc(crc.getValue());
		out.putNextEntry(e);
		out.write(data);
		out.closeEntry();
	}

	/** A chapter's mp3 ("C_01_001.mp3"): the file of that name in the mp3 folder, else made silent. */
	private byte[] mp3(String name) throws IOException {
		if (name.contains("/") || name.contains("..")) return null;
		if (mp3Folder != null && new File(mp3Folder, name).isFile())
			return Files.readAllBytes(new File(mp3Folder, name).toPath());
		if (!name.matches("[A-Za-z]_\\d\\d_\\d\\d\\d\\.mp3")) return null;
		synchronized (this) {
			if (silentMp3 == null) silentMp3 = makeSilentMp3(77);
			return silentMp3;
		}
	}

	/**
	 * Silent MPEG-1 Layer III, 44.1 kHz, 128 kbit/s, mono: each frame is its 4-byte header, 17 bytes of side
	 * information all zero (no main data in either granule, so every sample is 0) and zero padding up to the
	 * frame's 417 bytes (144 * 128000 / 44100). 77 frames last 2 s (1152 samples each) and make 32109 bytes,
	 * above the 10 KB ListenPage1Daily takes for a real file.
	 */
	private static byte[] makeSilentMp3(int frames) {
		final int frameSize = 144 * 128000 / 44100;
		byte[] mp3 = new byte[frames * frameSize];
		for (int i = 0; i < frames; i++) {
			int at = i * frameSize;
			mp3[at] = (byte) 0xFF;      // frame sync
			mp3[at + 1] = (byte) 0xFB;  // sync, MPEG-1, Layer III, no CRC
			mp3[at + 2] = (byte) 0x90;  // 128 kbit/s, 44100 Hz, no padding
			mp3[at + 3] = (byte) 0xC0;  // mono
		}
		return mp3;
	}
}
