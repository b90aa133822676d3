package org.cydelin.myclass;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.cydelin.cnote.R;
import org.cydelin.nx.NxRichTextEditor;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * Converts between styled text (background colours, strikethrough, Bible and Contact CustomSpans)
 * and a stored HTML string. span2Str and str2Span must use the same tag strings, or stored text no
 * longer reads back.
 */
public class MySpan {

	// <An integer should be the TAG of the custom colors to follow i.e. CUSTOMSPAN_COLOR_0>
	private static final String[] CUSTOMSPAN_COLORS = {"5", "6", "7", "8", "9", "0"}; // Order is important!!! 5 counting up to 0. See HTML_COLOR_xxx_PREFIX, HTML_COLOR_xxx_END_PREFIX, and MARKER_COLORS.
	/**
	 * CUSTOMSPAN_COLOR_n maps to colors[n] in str2Span, and getColorEndStr writes
	 * CUSTOMSPAN_COLORS[n] into the end tag. For example, index 0 closes as "</span5>".
	 */
	private static final String CUSTOMSPAN_COLOR_0 = "5";
	private static final String CUSTOMSPAN_COLOR_1 = "6";
	private static final String CUSTOMSPAN_COLOR_2 = "7";
	private static final String CUSTOMSPAN_COLOR_3 = "8";
	private static final String CUSTOMSPAN_COLOR_4 = "9";
	private static final String CUSTOMSPAN_COLOR_5 = "0";
	private static final String CUSTOMSPAN_FINDCOLOR = "2";
	private static final String CUSTOMSPAN_DEL = "4";
	public static final String CUSTOMSPAN_BIBLE = "1";
	public static final String CUSTOMSPAN_CONTACT = "3";
	/**
	 * str2Span makes one full pass over the text for each type, in this order.
	 */
	private static final String[] ALL_SPANS = {CUSTOMSPAN_BIBLE, CUSTOMSPAN_FINDCOLOR, CUSTOMSPAN_CONTACT, CUSTOMSPAN_DEL, CUSTOMSPAN_COLOR_0, CUSTOMSPAN_COLOR_1, CUSTOMSPAN_COLOR_2, CUSTOMSPAN_COLOR_3, CUSTOMSPAN_COLOR_4, CUSTOMSPAN_COLOR_5};

	/*
	 * Rarely used characters, doubled to serve as internal markers.
	*/
	private static final char MARKUP_OPEN_TYPEDEF = 0x2153;
	private static final char MARKUP_CLOSE_TYPEDEF = 0x2154;
	/**
	 * These stand in for the literal '<' and '>' of the user's own text while span2Str runs, so
	 * they are not confused with the tags it inserts.
	 */
	private static final char HTML_OPEN_TYPEDEF = 0x2155;
	private static final char HTML_CLOSE_TYPEDEF = 0x2156;

	public static final int[] MARKER_COLORS = {R.color.bxHighlightColorYellow, R.color.bxHighlightColorBlue, R.color.bxHighlightColorBrown, R.color.bxHighlightColorGreen, R.color.bxHighlightColorPink, R.color.bxHighlightColorPurple}; // Important! Order should be same as CUSTOMSPAN_COLORS.
	private static final String HTML_COLOR_BEG_PREFIX = "<span style=\"background-color: rgb(";
	private static final String HTML_COLOR_BEG_SUFFIX = ")\">";
	/**
	 * Pure yellow, in the same "r,g,b" layout that getColorBegStr produces. It is used for the
	 * find highlight (Color.YELLOW).
	 */
	private static final String HTML_COLOR_BEG = HTML_COLOR_BEG_PREFIX + "255,255,0" + HTML_COLOR_BEG_SUFFIX;
	private static final String HTML_COLOR_END_PREFIX = "</span";
	private static final String HTML_COLOR_END_SUFFIX = ">";
	/**
	 * Plain "</span>" belongs to the find colour only. Marker end tags carry a digit, so this
	 * string never matches inside them.
	 */
	private static final String HTML_COLOR_END = HTML_COLOR_END_PREFIX + HTML_COLOR_END_SUFFIX;
	private static final String HTML_DEL_BEG = "<del>";
	private static final String HTML_DEL_END = "</del>";
	private static final String HTML_BIBLE_BEG = "<bible>";
	private static final String HTML_BIBLE_END = "</bible>";
	private static final String HTML_CONTACT_BEG = "<contact>";
	private static final String HTML_CONTACT_END = "</contact>";

	/**
	 * This is how Html.toHtml writes HTML_OPEN: characters above ASCII become decimal references,
	 * and 0x2155 = 8533.
	 */
	private static final String HTML_OPEN_SERIAL = "&#8533;" + "&#8533;";
	private static final String HTML_CLOSE_SERIAL = "&#8534;" + "&#8534;";

	public static final String MARKUP_OPEN = String.valueOf(MARKUP_OPEN_TYPEDEF) + String.valueOf(MARKUP_OPEN_TYPEDEF);
	private static final String MARKUP_CLOSE = String.valueOf(MARKUP_CLOSE_TYPEDEF) + String.valueOf(MARKUP_CLOSE_TYPEDEF);
	private static final String HTML_OPEN = String.valueOf(HTML_OPEN_TYPEDEF) + String.valueOf(HTML_OPEN_TYPEDEF);
	private static final String HTML_CLOSE = String.valueOf(HTML_CLOSE_TYPEDEF) + String.valueOf(HTML_CLOSE_TYPEDEF);

	private static final String TAG = MySpan.class.getSimpleName();
	/**
	 * Shared by str2Span and applySpan. str2Span replaces it for every span type, so one
	 * conversion must finish before another starts.
	 */
	private static List<Object> _format_stack;

	/**
	 * The range is captured before the span is removed, because a removed span no longer reports
	 * its start and end.
	 */
	private static class SpanObj {
		public final CharacterStyle characterStyle;
		public final int beg;
		public final int end;

		public SpanObj(CharacterStyle characterStyle, int beg, int end) {
			this.characterStyle = characterStyle;
			this.beg = beg;
			this.end = end;
		}
	}

	/**
	 * Attaches a fresh copy, since setting an already attached span would only move it, and a
	 * split needs two ranges. Only these three types are re-created; any other style is dropped.
	 */
	private static void addSpan(android.text.SpannableStringBuilder spanned, CharacterStyle span, int beg, int end) {

		if (span instanceof BackgroundColorSpan)
			spanned.setSpan(new BackgroundColorSpan(((BackgroundColorSpan) span).getBackgroundColor()), beg, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		else if (span instanceof ForegroundColorSpan)
			spanned.setSpan(new ForegroundColorSpan(((ForegroundColorSpan) span).getForegroundColor()), beg, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		else if (span instanceof StrikethroughSpan)
			spanned.setSpan(new StrikethroughSpan(), beg, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Closes the newest queued span at end. Returns 0 on success, 1 when no open span is queued,
	 * and 2 or 3 when no zero-length placeholder of that class is left.
	 */
	private static int applySpan(Editable editable, int end, int flag, String span_type, String markup_open, String markup_close, boolean setColor) {

		Object span;
		Object spanObj;
		int beginningSpan;

		if (_format_stack.isEmpty() ) {
			return 1;  // Error message 1
		}
		// LIFO: this takes the last object queued, matching the newest placeholder.
		spanObj = _format_stack.remove(_format_stack.size() - 1);  // reconstruct format
		span = getLast(editable, spanObj.getClass());
		if (span == null) {
			return 2;  // Error message 2
		}
		beginningSpan = editable.getSpanStart(span);  // we started with zero length
		editable.removeSpan(span);
		// Equal positions mean nothing lies between the tags, so the placeholder is dropped and no
		// span is set.
		if (beginningSpan != end) {

			// Keep the markup for all the CustomSpan subclass
			if (span_type.contentEquals(CUSTOMSPAN_BIBLE) || span_type.contentEquals(CUSTOMSPAN_CONTACT)) {
				((NxRichTextEditor.CustomSpan) spanObj).type = span_type; // force Bible and Contact to keep the right type;
				if (span_type.contentEquals(CUSTOMSPAN_CONTACT))
					((NxRichTextEditor.CustomSpan) spanObj).content += " " + (editable.subSequence(beginningSpan, end - markup_close.length())).toString(); // Type 3 keeps its data: content plus the text between the markups (its placeholder sits after the open tag's '>'). See str2Span and span2Str.
				else
					((NxRichTextEditor.CustomSpan) spanObj).content = (editable.subSequence(beginningSpan + markup_open.length(), end - markup_close.length())).toString(); // Type 1 keeps the text between the markups as content
			}

			// The range includes the close marker. str2Span deletes the markers afterwards, and
			// that shrinks the span.
			editable.setSpan(spanObj, beginningSpan, end, flag);

			if (span_type.contentEquals(CUSTOMSPAN_FINDCOLOR)) {
				if (setColor) {
					// str2Span queues the black ForegroundColorSpan right after the find-colour
					// background, so the background is next from the end of the queue.
					spanObj = _format_stack.remove(_format_stack.size() - 1); // background color
					span = getLast(editable, spanObj.getClass());
					if (span == null) {
						return 3;  // Error message 3
					}
					beginningSpan = editable.getSpanStart(span);  // we started with zero length
					editable.removeSpan(span);
					editable.setSpan(spanObj, beginningSpan, end, flag);
				}
			}
		}
		return 0;  // No Error
	}

	/**
	 * Removes styles from seleStart..seleEnd and keeps the parts of each span that lie outside it.
	 * When isClearColor is true, only BackgroundColorSpans are touched.
	 */
	public static CharSequence clearSpan(SpannableStringBuilder fullString, int seleStart, int seleEnd, boolean isClearColor) {

		final int START = seleStart;
		final int END = seleEnd;
		List<SpanObj> lstSpanObj = new ArrayList<SpanObj>();

		if (isClearColor) {
			for (BackgroundColorSpan obj : fullString.getSpans(START, END, BackgroundColorSpan.class)) {
				lstSpanObj.add(new SpanObj((CharacterStyle) obj, fullString.getSpanStart(obj), fullString.getSpanEnd(obj)));
				fullString.removeSpan((CharacterStyle) obj);
			}
		}
		else {
			// A) Get all the CharacterStyles objects in the range.
			for (CharacterStyle obj : fullString.getSpans(START, END, CharacterStyle.class)) {
				// Save the span with its range
				lstSpanObj.add(new SpanObj(obj, fullString.getSpanStart(obj), fullString.getSpanEnd(obj)));
				// Remove each object from the SpannedString
				fullString.removeSpan(obj);
			}
		}

		// B) Re-apply spans only if there are parts outside the target range:
		//    - Keep portions of the ranges that are outside the target.
		//    - Discard portions of the ranges that are within the target.
		for (int i = 0; i < lstSpanObj.size(); i++) {
			SpanObj obj = lstSpanObj.get(i);
			int b = obj.beg;
			int e = obj.end;
			// Example: a span over 2..10 with a selection of 4..6 becomes 2..4 and 6..10.
			if (b < START && e > END) {
				// the span starts before the selection and ends after it,
				// so it has to be split in two (one part before the selected range, one
				// part after).
				addSpan(fullString, obj.characterStyle, b, START);
				addSpan(fullString, obj.characterStyle, END, e);
			} else if (b < START && e <= END) {
				// the span starts before the selection starts, and ends before it ends,
				// so the span will have to be resized. The end of the span
				// is set to the selection start.
				addSpan(fullString, obj.characterStyle, b, START);
			} else if (b >= START && e > END) {
				// the span starts after the selection start and ends after the selection ends,
				// again the span will have to be resized. Thus the spanStart will be
				// set to the selection "end".
				addSpan(fullString, obj.characterStyle, END, e);
			}
		}
		// fullString is changed in place as well; the return value is a copy of it.
		return fullString.subSequence(0, fullString.length());
	}

	/**
	 * Returns the newest open placeholder of the given class, or null if there is none.
	 */
	private static Object getLast(Editable text, Class kind) {
        /*
         * This knows that the last returned object from getSpans() will be
         * the most recently added.
         */
		Object[] objs = text.getSpans(0, text.length(), kind);
		Object objToReturn = null;

		if (objs.length == 0) {
			return null;
		} else {
			for (int i = objs.length; i > 0; i--) {
				// Only str2Span's zero-length placeholders use SPAN_MARK_MARK. Completed spans use
				// SPAN_EXCLUSIVE_EXCLUSIVE and are skipped.
				if (text.getSpanFlags(objs[i-1]) == Spanned.SPAN_MARK_MARK) {
					objToReturn = objs[i-1];
					break;
				}
			}
		}
		return objToReturn;
	}

	/**
	 * Returns the earliest index of either token at or after pos, or -1 if neither occurs.
	 */
	private static int getNextPos(String str, String token1, String token2, int pos) {
		int p1, p2;
		p1 = str.indexOf(token1, pos);
		p2 = str.indexOf(token2, pos);
		if (p1 == -1 || p2 == -1)
			return (p1 == -1) ? p2 : p1;
		return Math.min(p1, p2);
	}

	private static String[] getColorBegStr(int[] colors) {
		String[] colorBegStr = new String[colors.length];
		String rbg;
		int i, r, g, b;
		for (i=0; i<colors.length; i++) {
			r = Color.red(colors[i]);
			g = Color.green(colors[i]);
			b = Color.blue(colors[i]);
			// Alpha is ignored. For example, 0xFFFFFF00 gives "rgb(255,255,0)", the same text as
			// HTML_COLOR_BEG.
			rbg = String.valueOf(r) + "," + String.valueOf(g) + "," + String.valueOf(b);
			colorBegStr[i] = "<span style=\"background-color: rgb(" + rbg + ")\">";
		}
		return colorBegStr;
	}

	/**
	 * colors must not be longer than CUSTOMSPAN_COLORS.
	 */
	private static String[] getColorEndStr(int[] colors) {
		String[] colorEndStr = new String[colors.length];
		int i;
		for (i=0; i<colors.length; i++) {
			colorEndStr[i] = "</span" + CUSTOMSPAN_COLORS[i] + ">";
		}
		return colorEndStr;
	}

	private static int[] getColors(Context ctx) {
		int[] colors = new int[MARKER_COLORS.length];
		int i;
		for (i=0; i<MARKER_COLORS.length; i++) {
			colors[i] = ContextCompat.getColor(ctx, MARKER_COLORS[i]);
		}
		return colors;
	}

	/**
	 * Deletes literal tag text from e. Open tags are cut through the next '>', and close tags must
	 * match exactly.
	 */
	private static void removeSpan(Editable e, String markBeg, String markEnd) {
		String str = e.toString();
		// The trailing '>' is dropped so that tags with attributes, such as "<contact abc>", match
		// too.
		String markerStart = markBeg.substring(0, markBeg.length() - 1);
		int pos = str.indexOf(markerStart);
		while (pos >= 0) {
			int pos1 = str.indexOf(">", pos);
			if (pos1 < 0)
				pos1 = pos + markerStart.length() - 1;
			// str is kept in step with e, so the next index applies to both.
			str = str.substring(0, pos) + str.substring(pos1 + 1);
			e.delete(pos, pos1 + 1);
			pos = str.indexOf(markerStart);
		}
		pos = str.indexOf(markEnd);
		while (pos >= 0) {
			str = str.substring(0, pos) + str.substring(pos + markEnd.length());
			e.delete(pos, pos + markEnd.length());
			pos = str.indexOf(markEnd);
		}
	}

	private static void replaceSpan(Editable e, String markBeg, String markEnd) {
		String str = e.toString();
		int pos = str.indexOf(markBeg);
		while (pos >= 0) {
			e.replace(pos, pos + markBeg.length(), markEnd);
			str = str.substring(0, pos) + markEnd + str.substring(pos + markBeg.length());
			// The search resumes after the inserted text, so a replacement that contains markBeg
			// is not matched again.
			pos = str.indexOf(markBeg, pos+markEnd.length());
		}
	}

	/**
	 * Turns spans into HTML with the custom tags. str2Span reverses this.
	 */
	public static String span2Str(Context ctx, CharSequence s) {
		String str;
		SpannableStringBuilder builder;
		int[] colors;
		String[] colorBegStr, colorEndStr;

		builder = new SpannableStringBuilder(s);

		colors = getColors(ctx);
		colorBegStr = getColorBegStr(colors);
		colorEndStr = getColorEndStr(colors);

		// Tag text already present in the input is removed first; otherwise str2Span would read it
		// back as markup.
		for (int i=0; i<colorBegStr.length; i++) {
			removeSpan(builder, colorBegStr[i], colorEndStr[i]);
		} // for colorBeg
		removeSpan(builder, HTML_COLOR_BEG, HTML_COLOR_END);

		removeSpan(builder, HTML_DEL_BEG, HTML_DEL_END);
		removeSpan(builder, HTML_BIBLE_BEG, HTML_BIBLE_END);
		removeSpan(builder, HTML_CONTACT_BEG, HTML_CONTACT_END);

		// This must run before any tags are inserted, or the inserted tags would be swapped as
		// well.
		replaceSpan(builder, "<", HTML_OPEN);
		replaceSpan(builder, ">", HTML_CLOSE);

		// Translate BackgroundColorSpan
		BackgroundColorSpan[] bgcolorspans = builder.getSpans(0, builder.length(), BackgroundColorSpan.class);
		for (int i = 0; i < bgcolorspans.length; i++) {
			// Positions are read on each pass because earlier inserts have shifted them.
			int end = builder.getSpanEnd(bgcolorspans[i]);
			int start = builder.getSpanStart(bgcolorspans[i]);
			int bgcolor = bgcolorspans[i].getBackgroundColor();
			// A later span with the same range and color is translated instead of this one
			boolean hasDuplicate = false;
			for (int j = i + 1; j < bgcolorspans.length; j++) {
				if (end == builder.getSpanEnd(bgcolorspans[j]) && start == builder.getSpanStart(bgcolorspans[j]) && bgcolor == bgcolorspans[j].getBackgroundColor()) {
					hasDuplicate = true;
					break;
				}
			}
			if (hasDuplicate)
				continue;
			// Loop below is faster than BSearch!:
			boolean found = false;
			for (int j=0; j < MARKER_COLORS.length; j++) {
				if (bgcolor == colors[j]) {
					// The end is inserted before the start so that end stays valid. Inserting 20
					// characters at start first would move a span end of 7 to 27.
					builder.insert(end, colorEndStr[j]);
					builder.insert(start, colorBegStr[j]);
					found = true;
					break;
				}
			}
			// Special case for Find backgroundfound (yellow)
			if (!found && bgcolor == Color.YELLOW) {
				builder.insert(end, HTML_COLOR_END);
				builder.insert(start, HTML_COLOR_BEG);
			}
		}
		// Remove the backgroundcolorspans at end in case there are more than 2 background render
		for (int i = 0; i < bgcolorspans.length; i++) {
			builder.removeSpan(bgcolorspans[i]);
		}
		// Translate StrikethroughSpan
		StrikethroughSpan[] strikethrough_spans = builder.getSpans(0, builder.length(), StrikethroughSpan.class);
		for (int i = 0; i < strikethrough_spans.length; i++) {
			int end = builder.getSpanEnd(strikethrough_spans[i]);
			int start = builder.getSpanStart(strikethrough_spans[i]);
			builder.insert(end, HTML_DEL_END);
			builder.insert(start, HTML_DEL_BEG);
		}
		// Remove the StrikethroughSpan at end in case there are more than 2 background render
		for (int i = 0; i < strikethrough_spans.length; i++) {
			builder.removeSpan(strikethrough_spans[i]);
		}
		// Translate CustomSpan
		NxRichTextEditor.CustomSpan[] customSpans = builder.getSpans(0, builder.length(), NxRichTextEditor.CustomSpan.class);
		for (int i = 0; i < customSpans.length; i++) {
			int end = builder.getSpanEnd(customSpans[i]);
			int start = builder.getSpanStart(customSpans[i]);
			switch (customSpans[i].type) {
				case CUSTOMSPAN_BIBLE:
					builder.insert(end,  HTML_BIBLE_END);
					builder.insert(start, HTML_BIBLE_BEG);
					break;
				case CUSTOMSPAN_CONTACT:
					builder.insert(end, HTML_CONTACT_END);
					String strBeg = HTML_CONTACT_BEG;
					String strType3 = customSpans[i].content;
					// content must hold a space. Content "abc def" gives "<contact abc>".
					String strHrefTag = " " + strType3.substring(0, strType3.indexOf(" ")) + ">"; // only first element is kept
					strBeg = strBeg.replace(">", strHrefTag);
					builder.insert(start, strBeg);
					break;
				default:
					break;
			}
		}
		for (int i = 0; i < customSpans.length; i++)
			builder.removeSpan(customSpans[i]);

		// Translate everything else to HTML
		str = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.toHtml(builder, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE) : Html.toHtml(builder);
		// Finally get rid of the unwanted html flag
		str = str.replace("\n", "");
		if (str.startsWith("<p dir=\"ltr\">")) // <p> comes with toHtml.
			str = str.substring(13, str.length());
		if (str.endsWith("</p>"))
			str = str.substring(0, str.length() - 4);
		// The inserted tags come out escaped as "&lt;" and must be restored before the user's
		// brackets become "&lt;" again. Swapping these two lines would turn the user's brackets
		// into tags.
		str = str.replace("&lt;", "<").replace("&gt;", ">"); // Keep the CustomSpan tags as tags instead of escaped text.
		str = str.replace(HTML_OPEN_SERIAL, "&lt;").replace(HTML_CLOSE_SERIAL, "&gt;");

		return str;
	}

	/**
	 * Converts a stored string with custom markup into spanned text.
	 *
	 * @param ctx context used to resolve the marker colors
	 * @param str stored string
	 * @param bSet also applies a black foreground to the find color
	 * @param isTitle truncates the string to a title length
	 * @param isRich unused
	 * @return SpannableStringBuilder
	 */
	public static Spanned str2Span(Context ctx, String str, boolean bSet, boolean isTitle, boolean isRich) {
		int pBeg, pEnd, i, startSpan;
		String subStr1, tag;
		Spanned spanned;
		SpannableStringBuilder bld;

		if (str == null)
			return new SpannableStringBuilder(MyHtml.fromHtml(""));

		// Titles are cut to at most 4096 characters.
		if (isTitle) {
			if (str.length() > 0)
				str = str.substring(0, Math.min(str.length(), 4096));
		}
		int[] colors = getColors(ctx);
		String[] colorBegStr = getColorBegStr(colors);
		String[] colorEndStr = getColorEndStr(colors);
		//
		for (i=0; i<colorBegStr.length; i++) {
			// Marker tags are replaced before HTML_COLOR_BEG, so a marker equal to pure yellow is
			// read as that marker. Each tag becomes MARKUP_OPEN or MARKUP_CLOSE plus its type
			// digit, for example "<del>" becomes MARKUP_OPEN + "4".
			str = str.replace(colorBegStr[i], MARKUP_OPEN + CUSTOMSPAN_COLORS[i]);
			str = str.replace(colorEndStr[i], MARKUP_CLOSE + CUSTOMSPAN_COLORS[i]);
		} // Translates HTML_COLOR_BEGs and HTML_COLOR_ENDs into MARKUP tags
		str = str.replace(HTML_COLOR_BEG, MARKUP_OPEN + CUSTOMSPAN_FINDCOLOR);
		str = str.replace(HTML_COLOR_END, MARKUP_CLOSE + CUSTOMSPAN_FINDCOLOR);
		//
		str = str.replace(HTML_DEL_BEG, MARKUP_OPEN + CUSTOMSPAN_DEL);
		str = str.replace(HTML_DEL_END, MARKUP_CLOSE + CUSTOMSPAN_DEL);
		str = str.replace(HTML_BIBLE_BEG, MARKUP_OPEN + CUSTOMSPAN_BIBLE);
		str = str.replace(HTML_BIBLE_END, MARKUP_CLOSE + CUSTOMSPAN_BIBLE);
		str = str.replace(HTML_CONTACT_BEG.replace(">", ""), MARKUP_OPEN + CUSTOMSPAN_CONTACT); // the open tag carries the id ("<contact 42>"); its " 42>" stays for the loop below
		str = str.replace(HTML_CONTACT_END, MARKUP_CLOSE + CUSTOMSPAN_CONTACT);
		//
		bld = new SpannableStringBuilder(MyHtml.fromHtml(str)); // Note! HTML mark-up tags not converted into spans.
		// subStr1 mirrors the text of bld. Every delete on bld is repeated here so that indexes
		// match.
		subStr1 = bld.toString();

		// Time for some important CustomSpans!
		for (String spanType: ALL_SPANS) {
			// Take the right markup
			tag = MARKUP_OPEN + spanType;
			String tag_close = MARKUP_CLOSE + spanType;
			// Reset the stack card
			_format_stack = new LinkedList<>();
			// Get the first opening or closing tag
			pBeg = getNextPos(subStr1, tag, tag_close , 0);
			if (pBeg < 0)
				continue;
			while (pBeg >= 0) {
				if (subStr1.substring(pBeg, pBeg+tag.length()).equals(tag)) { // Found tag
					// end of the open tag; only Contact keeps data up to a '>' (others are the bare marker: a '>' of the text is no tag end)
					int pos = spanType.equals(CUSTOMSPAN_CONTACT) ? subStr1.indexOf(">", pBeg) : -1;
					// Get the correct CustomSpan Object
					CharacterStyle span = null;
					switch (spanType) {
						case CUSTOMSPAN_FINDCOLOR:
							span = new BackgroundColorSpan(Color.YELLOW);
							break;
						case CUSTOMSPAN_DEL:
							span = new StrikethroughSpan();
							break;
						case CUSTOMSPAN_BIBLE:
							span = new NxRichTextEditor.CustomSpan(CUSTOMSPAN_BIBLE, "");
							break;
						case CUSTOMSPAN_CONTACT:
							// Contact data is the trimmed text between the marker and the next
							// '>', or empty if there is no '>'.
							String strContact = pos == -1 ? "" : subStr1.substring(pBeg + tag.length(), pos).trim();
							span = new NxRichTextEditor.CustomSpan(CUSTOMSPAN_CONTACT, strContact);
							break;
						case CUSTOMSPAN_COLOR_0:
							span = new BackgroundColorSpan(colors[0]);
							break;
						case CUSTOMSPAN_COLOR_1:
							span = new BackgroundColorSpan(colors[1]);
							break;
						case CUSTOMSPAN_COLOR_2:
							span = new BackgroundColorSpan(colors[2]);
							break;
						case CUSTOMSPAN_COLOR_3:
							span = new BackgroundColorSpan(colors[3]);
							break;
						case CUSTOMSPAN_COLOR_4:
							span = new BackgroundColorSpan(colors[4]);
							break;
						case CUSTOMSPAN_COLOR_5:
							span = new BackgroundColorSpan(colors[5]);
							break;
					}
					//
					startSpan = pos + 1;
					// The span starts at the open marker (for Contact after the next '>').
					startSpan = AxTools.getValueBetweenMaxMin(startSpan, pBeg, subStr1.length() - 1);
					// the search goes on at the span start, or just past an open marker there
					pBeg = Math.max(pBeg, startSpan - 1);
					_format_stack.add(span);
					// This zero-length placeholder is what getLast finds when the matching close
					// marker arrives.
					bld.setSpan(span, startSpan, startSpan, Spanned.SPAN_MARK_MARK);

					if (spanType.contentEquals(CUSTOMSPAN_FINDCOLOR) && bSet) {
						span = new ForegroundColorSpan(Color.BLACK);
						_format_stack.add(span);
						bld.setSpan(span, startSpan, startSpan, Spanned.SPAN_MARK_MARK);
					}
				} else { // Found the first close tag
					// The end passed in lies just past the close marker.
					int result = applySpan(bld, pBeg + tag_close.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, spanType, tag, tag_close, bSet);
					if (result != 0) {
						AxDebug.error(TAG, "ApplySpan_" + result + " " + subStr1.substring(pBeg, AxTools.getValueBetweenMaxMin(pBeg+15, pBeg, subStr1.length())) + "___");
						// An unmatched close marker is deleted from both bld and subStr1, so they
						// stay aligned.
						bld.delete(pBeg, pBeg + tag_close.length());
						subStr1 = subStr1.substring(0, pBeg) + subStr1.substring(pBeg + tag_close.length());
					}
				}
				pBeg = getNextPos(subStr1, tag, tag_close , pBeg+1);
			}

			// Leftover open markers are deleted, a Contact one through the next '>', the others
			// (and a Contact one with no '>') just the marker.
			pBeg = subStr1.indexOf(tag);
			while (pBeg >= 0) {
				pEnd = spanType.equals(CUSTOMSPAN_CONTACT) ? subStr1.indexOf(">", pBeg + 1) : -1;
				pEnd = Math.min(pEnd, subStr1.length() - 1);
				if (pEnd == -1)
					pEnd = pBeg + tag.length();
				else
					pEnd++;
				bld.delete(pBeg, pEnd);
				subStr1 = subStr1.substring(0, pBeg) + subStr1.substring(pEnd);
				pBeg = subStr1.indexOf(tag, pBeg);
			}

			// Leftover close markers are deleted without creating any span.
			pBeg = subStr1.indexOf(tag_close);
			while (pBeg >= 0) {
				pEnd = pBeg;
				bld.delete(pEnd, pEnd + tag_close.length());
				subStr1 = subStr1.substring(0, pEnd) + subStr1.substring(pEnd + tag_close.length());
				pBeg = subStr1.indexOf(tag_close, pEnd);
			}

		}

		spanned = bld;
		return spanned;

	} // str2Span
}
