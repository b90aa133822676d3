package org.cydelin.cnote;

import android.content.ContentValues;
import android.text.TextUtils;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

import org.cydelin.bx.BxActivity;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

/**
 * Type arguments: buildHtmlRows receives Integer arguments it ignores, progress is published as
 * String and the result is Void.
 */
public class MyWebHTML extends MyAsyncTaskForGinger<Integer, String, Void> {
	private static final String TAG = "MyWebHTML";

	// html code related constants
	private static final String HTML_STAR = "\u2731";

	/**
	 * Anchor form that verse text can carry for a custom link; buildHtmlRows replaces it, and
	 * HTML_ROW_UNIT_END_IN_DB, with a clickable span using ACTION_UNIT.
	 */
	private static final String HTML_ROW_UNIT_BEG_IN_DB = "<a target=_blank href=RCU_appendix_table_120508.pdf>";
	private static final String HTML_ROW_UNIT_END_IN_DB = "</a>";
	
	/**
	 * The %d is the spacer's font size in px, which buildHtmlRows derives from the layout font
	 * size.
	 */
	private static final String HTML_ROW_DIVIDER = "<table><tr><td style=\"font-size:%dpx\"><br></td></tr></table>\n\n";
	/**
	 * The id holds six fields: action, view tag, edition, book, chapter and verse. Next come the
	 * action passed to changeStarColor, the color, and the star glyph, or an empty string when the
	 * verse has a note.
	 */
	private static final String HTML_ROW_STAR = "<span id=\"%s_%s_%s_%d_%d_%d\" onmousedown=\"changeStarColor(this,'%s')\" style=\"color:%s;font-size:small\">%s</span>&nbsp;";
	/**
	 * The id and the click string carry the same six fields; the superscript text is the linked
	 * record's Type and Key joined by a comma.
	 */
	private static final String HTML_ROW_MY_VERSE = "<span id=\"%s_%s_%s_%d_%d_%d\"  onmousedown=\"clickCV('bm://%s_%s_%s_%d_%d_%d')\"  class=\"xxsmallLink\"><sup>%s</sup></span>";
	/**
	 * The id has five fields and no view tag, matching HTML_ROW_CV_NAME so prepareHtmlLoad's
	 * goScrollMode can name this span. The click string adds the tag and, as seventh field, the
	 * class string "ns", "s" or empty. The shown text is chapter:verse between the cv markers.
	 */
	private static final String HTML_ROW_CV = "<span id=\"%s_%s_%d_%d_%d\" class=\"verse\" onmousedown=\"clickCV('bm://%s_%s_%s_%d_%d_%d_%s')\" >%s%d:%d%s</span>";
	private static final String HTML_ROW_UNIT_BEG = "<span id=\"%s_%s_%s_%d_%d_%d\"  onmousedown=\"clickCV('bm://%s_%s_%s_%d_%d_%d')\"  class=\"smallLink\">";
	private static final String HTML_ROW_UNIT_END = "</span>";
	/**
	 * The three %s are the verse begin marker, the trimmed verse text and the end marker.
	 */
	private static final String HTML_ROW_CONTENT = "<span class=\"content\">  %s%s%s</span>";
	/**
	 * "%%" formats to a literal 100%; the last %s gets the HTML-escaped note text.
	 */
	private static final String HTML_ROW_NOTE = "<div class=\"noteTableMargin\"><table width=\"100%%\" class=\"noteTable\"><tr><td id=\"%s_%s_%s_%d_%d_%d\" onclick=\"editNote(this,'%s')\"><span class=\"noteContent\">%s</span></td></tr></table></div>\n\n";
	private static final String HTML_ROW_HEADER = "<span id=\"%s_%s_%s_%d_%d_%d\"  onmousedown=\"clickCV('bm://%s_%s_%s_%d_%d_%d')\"  class=\"xsmallLink\">%s</span>";
	/**
	 * Same layout as the HTML_ROW_CV id, e.g. action "a", book 43, chapter 3, verse 16 gives
	 * "a_<edition>_43_3_16".
	 */
	private static final String HTML_ROW_CV_NAME = "%s_%s_%d_%d_%d";
		
	/**
	 * Comment markers put around each verse text; the cv pair surrounds each chapter:verse label.
	 */
	private static final String HTML_BLOCK_VERSE_BEG = "<!--verseBeg-->";
	private static final String HTML_BLOCK_VERSE_END = "<!--verseEnd-->";	
	private static final String HTML_BLOCK_CV_BEG = "<!--cvBeg-->";
	private static final String HTML_BLOCK_CV_END = "<!--cvEnd-->";	
	
	/**
	 * Search-hit wrappers: wrapMatches picks the begin tag by theme and closes both with
	 * HTML_BLOCK_LIGHT_END.
	 */
	private static final String HTML_BLOCK_LIGHT_BEG = "<FONT style=\"BACKGROUND-COLOR: yellow\">";
	private static final String HTML_BLOCK_LIGHT_END = "</FONT>";
	private static final String HTML_BLOCK_DARK_BEG = "<FONT style=\"BACKGROUND-COLOR: black\">";
	
	// note bkg color, note text color, star on color, star off color
	private final static String HTML_LIGHT_COLOR_NOTE_BKG = "#ffffaf"; 		// light:pale yellow
	private final static String HTML_LIGHT_COLOR_NOTE_TEXT = "#3B3B3B";		// light:dark gray
	private final static String HTML_LIGHT_COLOR_STAR_ON = "#0000ff";		// light:blue
	private final static String HTML_LIGHT_COLOR_STAR_OFF = "#e6e3c8";		// light:dark ivory
	private final static String HTML_DARK_COLOR_NOTE_BKG = "#3B3B3B"; 		// dark:dark gray
	private final static String HTML_DARK_COLOR_NOTE_TEXT = "#ffffaf";		// dark:pale yellow
	private final static String HTML_DARK_COLOR_STAR_ON = "#ffff00";		// dark:yellow
	private final static String HTML_DARK_COLOR_STAR_OFF = "#808080";		// dark:gray
	
	/**
	 * Light page head: it loads the asset script that handles the click calls and defines the CSS
	 * classes the row templates use, with note colors taken from the constants above.
	 */
	private static final String HTML_LIGHT_HEADER = 
	   	     "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">"+
		     "<script type=\"text/javascript\" src=\"file:///android_asset/MyJavaForAndroid.js\"></script>\n" +
	         "<style>.find{background-color:#ffff00}body{font-size:medium;margin:0;background-color:#fcf8d6;color:black}table{font-size:medium}.verse{font-size:xx-small;color:blue;text-decoration:underline;vertical-align:super}.smallLink{font-size:small;color:blue;text-decoration:underline}.xsmallLink{font-size:x-small;color:blue;text-decoration:underline}.xxsmallLink{font-size:xx-small;color:blue;text-decoration:underline}.otherVersion{font-size:small}.content{font-size:small;word-wrap:break-word;white-space: pre-wrap;}.noteContent{font-size:x-small;color:" + HTML_LIGHT_COLOR_NOTE_TEXT + "}.noteTable{border:2px solid " + HTML_LIGHT_COLOR_NOTE_TEXT + ";padding:10px;-webkit-border-radius:15px;background-color:" + HTML_LIGHT_COLOR_NOTE_BKG + "}div.noteTableMargin{margin-left:30px;margin-right:30px;margin-top:20px}div.outerTableMargin{margin-left:10px;margin-right:10px;border:0}.more{font-size:x-small;color:blue;text-decoration:underline}" +
	         ".header{font-size:x-small;color:gray;border:0;padding-top:0px;padding-bottom:0px;margin-bottom:20px;margin-top:10px;-webkit-border-radius:30px}.footer{font-size:x-small;color:gray;border:0;padding-top:0px;padding-bottom:0px;margin-bottom:80px;margin-top:20px;}</style>\n" +
	         "</head>\n";
	/**
	 * Dark page head; only the body, link and note colors differ from the light one.
	 */
	private static final String HTML_DARK_HEADER =
	   	     "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">"+
		     "<script type=\"text/javascript\" src=\"file:///android_asset/MyJavaForAndroid.js\"></script>\n" +
	         "<style>.find{background-color:#ffff00}body{font-size:medium;margin:0;background-color:#000000;color:white}table{font-size:medium}.verse{font-size:xx-small;color:grey;text-decoration:underline;vertical-align:super}.smallLink{font-size:small;color:grey;text-decoration:underline}.xsmallLink{font-size:x-small;color:grey;text-decoration:underline}.xxsmallLink{font-size:xx-small;color:grey;text-decoration:underline}.otherVersion{font-size:small}.content{font-size:small;word-wrap:break-word;white-space: pre-wrap;}.noteContent{font-size:x-small;color:" + HTML_DARK_COLOR_NOTE_TEXT + "}.noteTable{border:2px solid " + HTML_DARK_COLOR_NOTE_TEXT + ";padding:10px;-webkit-border-radius:15px;background-color:" + HTML_DARK_COLOR_NOTE_BKG + "}div.noteTableMargin{margin-left:30px;margin-right:30px;margin-top:20px}div.outerTableMargin{margin-left:10px;margin-right:10px;border:0}.more{font-size:x-small;color:grey;text-decoration:underline}" +
	         ".header{font-size:x-small;color:gray;border:0;padding-top:0px;padding-bottom:0px;margin-bottom:20px;margin-top:10px;-webkit-border-radius:30px}.footer{font-size:x-small;color:gray;border:0;padding-top:0px;padding-bottom:0px;margin-bottom:80px;margin-top:20px;}</style>\n" +
	         "</head>\n";
	
	/**
	 * Action letters, the first field of each click string; the top bar's left arrow uses
	 * ACTION_PREV, the bottom bar's ACTION_PREV_BOTTOM, and both right arrows ACTION_NEXT.
	 */
	public final static String ACTION_CV = "a";
	public final static String ACTION_STAR = "s";
	public final static String ACTION_NOTE = "e";
	public final static String ACTION_UNIT = "u";
	public final static String ACTION_MORE = "m";
	public final static String ACTION_PREV = "p";
	public final static String ACTION_PREV_BOTTOM = "b";
	public final static String ACTION_NEXT = "n";
	public final static String ACTION_MY_VERSE = "v";
	public final static String ACTION_HEADER = "h";
	
    /**
     * Sentinel scroll values: prepareHtmlLoad writes GO_VERSE into both scroll fields when it
     * scrolls to a verse by its span id instead of by pixels.
     */
    public final static int GO_VERSE=-777;
    public final static int GO_TOP=-999;
    public final static int GO_BOTTOM=-888;
	
	/**
	 * Verse rows of the range, fetched in prepareHtmlLoad; the bottom bar's "more" link carries
	 * their count.
	 */
	private List<ContentValues> _records;
	/**
	 * Linked-verse and star records for the same start and count, matched to rows by edition,
	 * book, chapter and verse; star records also hold the note text.
	 */
	private List<ContentValues> _myVerseRecords;
	private List<ContentValues> _starRecords;
    /**
     * Held weakly so the task does not keep the activity alive; showLoadedPage skips loading once
     * it is gone or finishing.
     */
    private final WeakReference<BxActivity> _bibleActivity;
	/**
	 * Scroll position handed to onBodyBegin. Refresh mode replaces it with the view's current
	 * scroll, and a whole-chapter load replaces it with GO_VERSE.
	 */
	private int _nextPosX;
	private int _nextPosY;
	private ContentValues _lastRecord;
	/**
	 * Zero means use MyTool.webRequestQty instead.
	 */
	private final int _requestedNbrOfItems;
	/**
	 * When set, prepareHtmlLoad reloads the view's current range and scroll instead of starting at
	 * _webNewEBCV.
	 */
	private boolean _isRefreshMode = false;
	/**
	 * Set when no rows exist even after falling back to a valid position; the later hooks then
	 * return at once.
	 */
	private boolean _isFoundError = false;
	
	private final MyWebLayout _webLayout;
	private MyWebView _webView;
	/**
	 * Start position to load; prepareHtmlLoad may rewrite it (refresh copy, verse reset to 1,
	 * valid fallback) before copying it into the view's begin and end.
	 */
	private final MyEBCV _webNewEBCV;
	/**
	 * Page text built up across the three hooks, starting with the theme header.
	 */
	private String _localHTML = "";
	
	/**
	 * Rows 0 and 1 publish no progress, row 2 publishes an empty string to start progress, and
	 * later rows publish "abbr chapter:verse#percent".
	 */
	private static final int START_SHOW_PROGRESS_ITEM = 2;	
	
	/**
	 * Fixed in the constructor from MyTool.getTheme; it selects the header, star colors, arrow
	 * images and highlight begin tag.
	 */
	private boolean mIsWhiteTheme = true;

	/**
	 * Only stores its arguments; records are fetched later, in prepareHtmlLoad.
	 */
	public MyWebHTML(BxActivity bibleActivity, MyWebLayout webLayout, MyEBCV ebcv,
                     int nextPosX, int nextPosY, int requestedNbrOfItems, boolean isRefreshMode) {
		_webLayout = webLayout; 
		_webNewEBCV = ebcv; 
		_nextPosX = nextPosX; 
		_nextPosY = nextPosY;
		_requestedNbrOfItems = requestedNbrOfItems;
		_bibleActivity = new WeakReference<BxActivity>(bibleActivity);
		_isRefreshMode = isRefreshMode;
		mIsWhiteTheme = MyTool.getTheme() == R.style.MyTheme_White;
	}
	
	// ============================= private methods ==============================
	private String getPageBar(boolean isTop ,MyWebLayout webLayout ) {
		// desiredFontSize is clamped to [18, 24]
	    int desiredFontSize = Math.max(18, Math.min(webLayout.aFontSize, 24));
		
		// The font size is clamped first, so arrows are twice that wide and that high: font 30
		// clamps to 24, giving 48 by 24 px.
		int desiredNpImageSize = 2 * desiredFontSize;
		String fnameArrowLeft = "file:///android_asset/" +
								(mIsWhiteTheme ? "light_left_arrow.png" : "dark_left_arrow.png" );
		String fnameArrowRight = "file:///android_asset/" + 
								 (mIsWhiteTheme ? "light_right_arrow.png" : "dark_right_arrow.png" );

		String s;
		s = ""; 
		// Each bar is one table row with a left arrow, a middle cell and a right arrow; the class
		// picks the header or footer margins.
		s += String.format("<table class=\"%s\" width=\"100%%\" ><tr>",(isTop?"header":"footer"));
	    // left arrow
		s += String.format("<td align=\"left\" width=\"%d\"><br> " +
	                       "<image id='npImage"+(isTop?1:2)+"'  onmousedown=\"clickCV('bm://%s:%s:%s:%d:%d:%d')\"  " +
	                       "src=\"%s\" width=\"%d\" height=\"%d\"/></a></td>", desiredNpImageSize,
	                       isTop?ACTION_PREV:ACTION_PREV_BOTTOM,webLayout.aWebView.getTag().toString(), 
	                       webLayout.aWebView.aBegEBCV.edition , webLayout.aWebView.aBegEBCV.bookNbr,
	                       webLayout.aWebView.aBegEBCV.chapterNbr,webLayout.aWebView.aBegEBCV.verseNbr, 
	                       fnameArrowLeft, desiredNpImageSize, desiredFontSize);
	    // middle
	    String editionAbbr = MyDB.getEditionName(webLayout.aWebView.aBegEBCV.edition);
	    // Top middle cell shows the book name above a link naming the edition, which clicks with
	    // ACTION_HEADER.
	    if (isTop) {
	    	s += String.format("<td align=\"center\" width=\"100%%\">%s<br><span class=\"otherVersion\">%s</span></td>",
	                           webLayout.aWebView.BookName,
	    			           String.format(HTML_ROW_HEADER,(ACTION_HEADER),
						                     webLayout.aWebView.getTag().toString(),
	                                         webLayout.aWebView.aBegEBCV.edition,
	                                         webLayout.aWebView.aBegEBCV.bookNbr,
	    							         webLayout.aWebView.aBegEBCV.chapterNbr,
	    							         webLayout.aWebView.aBegEBCV.verseNbr,
	    							         (ACTION_HEADER),webLayout.aWebView.getTag().toString(),
	    							         webLayout.aWebView.aBegEBCV.edition,
	    							         webLayout.aWebView.aBegEBCV.bookNbr,
	    							         webLayout.aWebView.aBegEBCV.chapterNbr,
	    							         webLayout.aWebView.aBegEBCV.verseNbr, editionAbbr));
	    } else {
	    	// Bottom middle cell is a "load more" link whose seventh field is the current record
	    	// count, so the bottom bar needs _records to be set.
	    	s += String.format("<td align=\"center\" width=\"100%%\">"+
					           "<span class=\"more\" onmousedown=\"clickCV('bm://%s_%s_%s_%d_%d_%d_%d')\" >%s</span>"+
					           "</td>",
					           (ACTION_MORE),webLayout.aWebView.getTag().toString(),webLayout.aWebView.aBegEBCV.edition,
					           webLayout.aWebView.aBegEBCV.bookNbr,webLayout.aWebView.aBegEBCV.chapterNbr,
					           webLayout.aWebView.aBegEBCV.verseNbr, _records.size(),_bibleActivity.get().getResources().getString(R.string.WebLoadMore));
	    }
	    // right arrow
		s += String.format("<td align=\"right\" width=\"%d\"><br> " +
						   "<image id='npImage"+(isTop?3:4)+"' onmousedown=\"clickCV('bm://%s:%s:%s:%d:%d:%d')\" "+
						   " src=\"%s\" width=\"%d\" height=\"%d\"/></td></tr></table>\n\n", desiredNpImageSize,
						   ACTION_NEXT, webLayout.aWebView.getTag().toString() , webLayout.aWebView.aBegEBCV.edition,
						   webLayout.aWebView.aBegEBCV.bookNbr, webLayout.aWebView.aBegEBCV.chapterNbr,
						   webLayout.aWebView.aBegEBCV.verseNbr,
						   fnameArrowRight, desiredNpImageSize, desiredFontSize);
		return s;
	}
	
	// ============================= override super methods ==============================
	@Override
	protected void prepareHtmlLoad() {
		_isFoundError = false;
		// Stays empty unless a whole chapter is loaded; then it names the verse span to scroll to.
		String goScrollMode = "";
		int nbrOfRecords = 0;
		// updating records, nextCV, Title, progress%
		if (_isRefreshMode) {
			// reload the current page with the same range and scroll position
			if (MyTool.isTracing) MyTool.traceDesc += "_A";
			// Refresh keeps the verse count between the view's begin and end, its current scroll,
			// and restarts from the view's begin.
			nbrOfRecords = MyEBCV.getNbrOfVerses(_webLayout.aWebView.aBegEBCV, _webLayout.aWebView.aEndEBCV);
			_nextPosX = _webLayout.aWebView.getScrollX();
			_nextPosY = _webLayout.aWebView.getScrollY();
			MyEBCV.copyEBCV(_webLayout.aWebView.aBegEBCV, _webNewEBCV);
		} else {
		    if (_requestedNbrOfItems == 0) {
		    	if (MyTool.isTracing) MyTool.traceDesc += "_B";
				nbrOfRecords = MyTool.webRequestQty;
		    } else {
		    	if (MyTool.isTracing) MyTool.traceDesc += "_C";
		    	nbrOfRecords = _requestedNbrOfItems;
		    }
		    // Reached only when both the requested count and MyTool.webRequestQty are zero: the
		    // whole chapter loads from verse 1 and the page scrolls to the requested verse by id.
		    if (nbrOfRecords == 0) {
		    	if (MyTool.isTracing) MyTool.traceDesc += "D";
		    	// Built before verseNbr is reset to 1 so the id keeps the requested verse, e.g.
		    	// 3:16 names span "a_<edition>_<book>_3_16".
		    	goScrollMode = String.format(HTML_ROW_CV_NAME, ACTION_CV, _webNewEBCV.edition, _webNewEBCV.bookNbr, _webNewEBCV.chapterNbr, _webNewEBCV.verseNbr);
		    	_nextPosX = GO_VERSE;
		        _nextPosY = GO_VERSE;
		        _webNewEBCV.verseNbr = 1;
		        nbrOfRecords = MyEBCV.getRecordsTillEndOfChapter(_webNewEBCV) + 1;
		    } else {
		    	if (MyTool.isTracing) MyTool.traceDesc += "E";
		    }
		}
		if (MyTool.isTracing) MyTool.traceDesc += "_L" + nbrOfRecords;
		
		// Kept for showLoadedPage, which loads the finished page into it.
		_webView = _webLayout.aWebView;
		
		// All three queries use the same start and count, so marks and rows cover the same verses.
		_starRecords = MyDB.getDB().getStarRecordsWithEBCV(_webNewEBCV, nbrOfRecords, false);
		_myVerseRecords = MyDB.getDB().getMyVerseRecords(_webNewEBCV, nbrOfRecords);
		_records = MyDB.getDB().getScriptureRecords(_webNewEBCV, nbrOfRecords);
		// Begin and end both start at the start position; the end is moved to the last row below.
		MyEBCV.copyEBCV(_webNewEBCV, _webLayout.aWebView.aBegEBCV);
		MyEBCV.copyEBCV(_webNewEBCV, _webLayout.aWebView.aEndEBCV);
		// On no rows it shows an error, falls back to MyEBCV.getValidEBCV and retries once with
		// the same count. A second failure sets _isFoundError and returns before any HTML is
		// started.
		if (_records == null || _records.size() == 0) {
			if (MyTool.isTracing) MyTool.traceDesc += "_?";
			AxToast.toast(AxToast.MsgType.ERROR, _bibleActivity.get(), R.string.MsgWrongEditionCode);
			MyEBCV.copyEBCV(MyEBCV.getValidEBCV(_webNewEBCV), _webNewEBCV);
			MyEBCV.copyEBCV(_webNewEBCV, _webLayout.aWebView.aBegEBCV);
			MyEBCV.copyEBCV(_webNewEBCV, _webLayout.aWebView.aEndEBCV);
			_records = MyDB.getDB().getScriptureRecords(_webNewEBCV, nbrOfRecords);
			if (_records == null || _records.size() == 0) {
				if (MyTool.isTracing) MyTool.traceDesc += "_??";
				AxDebug.fix(TAG, "NoWebRecord(Fatal) " + MyEBCV.getEbcvDisplay(_webNewEBCV, true));
				Toast.makeText(_webView.getContext(), R.string.MsgDoItLater, Toast.LENGTH_SHORT).show();
				_isFoundError = true;
				return;
			}
		}
		// The last row gives the view's end chapter and verse.
		_lastRecord = _records.get(_records.size() - 1);
		
		// Its abbreviation feeds the progress text; its name feeds the top bar and the title.
		ContentValues brecord = MyDB.getDB().getBooksRecord(_webNewEBCV.edition, _webNewEBCV.bookNbr);
		_webLayout.aWebView.BookAbbr = brecord.getAsString("Abbrev");
		_webLayout.aWebView.BookName = brecord.getAsString("Name");
		_webLayout.aWebView.aIsBlank = false;
		_webLayout.aWebView.aEndEBCV.chapterNbr = _lastRecord.getAsInteger("ChapterNbr");
		_webLayout.aWebView.aEndEBCV.verseNbr = _lastRecord.getAsInteger("VerseNbr");
		
		_localHTML = mIsWhiteTheme ? HTML_LIGHT_HEADER : HTML_DARK_HEADER;
		
		// onBodyBegin receives the star on and off colors, scroll X and Y (or GO_VERSE twice) and
		// the span id to scroll to.
		_localHTML += "<body onLoad=\"onBodyBegin('" +
				(mIsWhiteTheme ? HTML_LIGHT_COLOR_STAR_ON: HTML_DARK_COLOR_STAR_ON) + "','" +
				(mIsWhiteTheme ? HTML_LIGHT_COLOR_STAR_OFF: HTML_DARK_COLOR_STAR_OFF) + "'," +
				String.valueOf(_nextPosX)+"," + String.valueOf(_nextPosY) + ",'" + goScrollMode + "')\">";

		// The top bar goes outside the outer div, which showLoadedPage closes.
		_localHTML += getPageBar(true, _webLayout);
		_localHTML += "<div class=\"outerTableMargin\">";
	}

	@Override
	protected Void buildHtmlRows(Integer... dummy) {
		// A failed prepare leaves nothing to build.
		if (_isFoundError)
			return null;
		
		// Style 0 puts each verse in its own div followed by a spacer table; other values run
		// verses together separated by a space.
		int prefWebStyle = AxTools.getPrefInt("prefWebStyle", 0);
		
		int nbrOfRecords = _records.size();

		// The edition's language decides whether search terms below are matched
		// case-insensitively.
		boolean isEnglishEdition = MyDB.isEnglishEdition(_webNewEBCV.edition);
		ContentValues record, starredRecord, myVerseRecord = null;
		String tagName = _webLayout.aWebView.getTag().toString();
		// Linked-verse marks are matched against this edition, which prepareHtmlLoad set from
		// _webNewEBCV.
		String edition = _webLayout.aWebView.aBegEBCV.edition; 
		int bookNbr, chapterNbr, verseNbr;
		String verseContent = null, key, classAsString;
		String[] multiKeys;
		
		// For each row: progress, star, chapter:verse label, highlighted text, unit links, linked
		// verse, note, then separator.
		for (int i = 0; i < nbrOfRecords; i++) {
			record = _records.get(i);
			_lastRecord = record;
			bookNbr = record.getAsInteger("BookNbr");
			chapterNbr = record.getAsInteger("ChapterNbr");
			verseNbr = record.getAsInteger("VerseNbr");
			// Integer math gives the percent: the row at index 3 of 8 gives (4*100)/8 = 50.
			if (i == START_SHOW_PROGRESS_ITEM)
                publishProgress(new String[]{""});
			else
				if (i > START_SHOW_PROGRESS_ITEM)
	                publishProgress(new String[]{_webLayout.aWebView.BookAbbr + " " +chapterNbr + ":" + verseNbr +
	                		                  "#"+((i+1)*100)/nbrOfRecords});
			_localHTML += (prefWebStyle == 0 ? "<div>" : "");

			// get the appropriate Record of scripture, starredRecord and myVerseRecord individually 
			int indexInMyVerseRecord = -1, indexInStarRecord = -1, k;
			// Linear scan where the first match wins; myVerseRecord keeps the matched record,
			// which is read only when indexInMyVerseRecord >= 0.
			for (k = 0; k < _myVerseRecords.size(); k++) {
				myVerseRecord = _myVerseRecords.get(k);
				if (myVerseRecord.getAsString("Edition").equals(edition)
						&& myVerseRecord.getAsInteger("BookNbr").intValue() == bookNbr 
						&& myVerseRecord.getAsInteger("ChapterNbr").intValue() == chapterNbr
						&& myVerseRecord.getAsInteger("VerseNbr").intValue() == verseNbr) {
					indexInMyVerseRecord = k; break;
				}
			}
			// Same scan for stars; only the index is kept.
			for (k = 0; k < _starRecords.size(); k++) {
				starredRecord = _starRecords.get(k);
				if (starredRecord.getAsString("Edition").equals(_webLayout.aWebView.aBegEBCV.edition)
						&& starredRecord.getAsInteger("BookNbr").intValue() == bookNbr 
						&& starredRecord.getAsInteger("ChapterNbr").intValue() == chapterNbr
						&& starredRecord.getAsInteger("VerseNbr").intValue() == verseNbr) {
					indexInStarRecord = k; break;
				}
			}
			// prepare parameters
			boolean isStarred= indexInStarRecord >= 0? true:false;
			// A note needs a star record with a non-empty Note; the class string is "ns" with a
			// note, "s" for a star only, else empty.
			boolean hasNote = (indexInStarRecord >= 0 && !_starRecords.get(indexInStarRecord).getAsString("Note").equals("")) ? true:false;
			classAsString = hasNote ? "ns":(isStarred ? "s":"");
			verseContent = record.getAsString("Content");
	        // Text before the first '|' is a topic heading shown in bold above the verse; e.g.
	        // "Heading|Text" gives heading "Heading" and verse text "Text".
	        int pos = verseContent.indexOf("|");
	        String verseContentTmp = pos >= 0? verseContent.substring(pos+1):verseContent;
	        
	        // result line for topic 标题
	        if (pos >= 0)
	        	_localHTML += "<span  style=\"font-size:medium\"><br/><b>" + verseContent.substring(0,pos) +
	                          "</b><br/><br/></span>";

			// With a note the glyph is left out and the color is white; otherwise the theme's on
			// or off color shows whether the verse is starred.
			_localHTML += String.format(HTML_ROW_STAR, (ACTION_STAR),
										tagName, 
										edition,
										bookNbr, 
										chapterNbr, 
										verseNbr, 
										(ACTION_STAR), 
										hasNote ? "#ffffff" : (isStarred ? (mIsWhiteTheme ? HTML_LIGHT_COLOR_STAR_ON: HTML_DARK_COLOR_STAR_ON) : (mIsWhiteTheme ? HTML_LIGHT_COLOR_STAR_OFF: HTML_DARK_COLOR_STAR_OFF)),  
										hasNote ? "" : HTML_STAR);

			_localHTML += String.format(HTML_ROW_CV, (ACTION_CV),
											         edition,
					                                 bookNbr, 
													 chapterNbr, 
													 verseNbr, 
													 (ACTION_CV),
											         tagName, 
											         edition,
											         bookNbr, 
											         chapterNbr, 
											         verseNbr,
													 classAsString, 
													 HTML_BLOCK_CV_BEG, 
													 chapterNbr, 
													 verseNbr, 
													 HTML_BLOCK_CV_END);
			// Each MyTool.webFindKey entry may hold several terms joined by '&', e.g.
			// "grace&truth" gives two passes. Empty terms are skipped, and maskHighlightTags hides
			// tags added by earlier passes.
			if (isEnglishEdition) {
		        // english keys are matched in capitals, but the original text is highlighted
				for (int j = 0; j < MyTool.webFindKey.length; j++) {
					if (MyTool.webFindKey[j].contains("&"))
						multiKeys = MyTool.webFindKey[j].split("&");
					else {
						multiKeys = new String[1];
						multiKeys[0] = MyTool.webFindKey[j];
					}
					for (String multiKey : multiKeys) {
						if (multiKey.isEmpty())
							continue;
						// Key and masked text are both upper-cased, so "Love" matches "love";
						// wrapMatches copies the original casing from verseContentTmp.
						key = multiKey.toUpperCase();
						AxDebug.info(TAG, key);
						// Matched upper-cased; this relies on toUpperCase keeping the text length.
						verseContentTmp = wrapMatches(verseContentTmp, maskHighlightTags(verseContentTmp).toUpperCase(), key);
					}
				}
			} else {
				for (int j = 0; j < MyTool.webFindKey.length; j++) {
					AxDebug.info(TAG, MyTool.webFindKey[j]);
					if (MyTool.webFindKey[j].contains("&"))
						multiKeys = MyTool.webFindKey[j].split("&");
					else {
						multiKeys = new String[1];
						multiKeys[0] = MyTool.webFindKey[j];
					}
					for (String multiKey : multiKeys) {
						if (multiKey.isEmpty())
							continue;
						key = multiKey;
						// Non-English text is matched case-sensitively, and every occurrence is
						// wrapped; as above, matches inside tags inserted for earlier terms are skipped.
						verseContentTmp = wrapMatches(verseContentTmp, maskHighlightTags(verseContentTmp), key);
					}
				}
			}
			
			// 自定义超级链接
            if(verseContentTmp.contains(HTML_ROW_UNIT_BEG_IN_DB)) {
            	// Each database anchor becomes a span clicking with ACTION_UNIT; its fields come
            	// from the view's begin position, not from this row's verse.
            	verseContentTmp = verseContentTmp.replace(HTML_ROW_UNIT_BEG_IN_DB, String.format(HTML_ROW_UNIT_BEG, 
   					 ACTION_UNIT, _webLayout.aWebView.getTag().toString(), _webLayout.aWebView.aBegEBCV.edition, _webLayout.aWebView.aBegEBCV.bookNbr,
   					 _webLayout.aWebView.aBegEBCV.chapterNbr, _webLayout.aWebView.aBegEBCV.verseNbr, 
   					 ACTION_UNIT, _webLayout.aWebView.getTag().toString(), _webLayout.aWebView.aBegEBCV.edition,  _webLayout.aWebView.aBegEBCV.bookNbr,
   					 _webLayout.aWebView.aBegEBCV.chapterNbr, _webLayout.aWebView.aBegEBCV.verseNbr));
            	// Closing anchors are swapped only when a begin anchor was found.
            	verseContentTmp = verseContentTmp.replace(HTML_ROW_UNIT_END_IN_DB, HTML_ROW_UNIT_END);
            }

			// finish string procee, the real content go
			verseContentTmp = String.format(HTML_ROW_CONTENT, HTML_BLOCK_VERSE_BEG, verseContentTmp.trim(), HTML_BLOCK_VERSE_END);
			_localHTML += verseContentTmp;

			// concat myVerse if existed
			if (indexInMyVerseRecord >= 0) {
				// Uses the myVerseRecord left by the scan above.
				_localHTML += String.format(HTML_ROW_MY_VERSE, (ACTION_MY_VERSE),tagName, edition,
		                                            bookNbr, chapterNbr, verseNbr, (ACTION_MY_VERSE), 
											 	    tagName, edition,
		                                            bookNbr, chapterNbr, verseNbr, ( myVerseRecord.getAsString("Type")+","+myVerseRecord.getAsString("Key")));
			}

			// concat note content
			if (hasNote) {
				// htmlEncode makes markup in the note show as text.
				_localHTML += String.format(HTML_ROW_NOTE, (ACTION_NOTE),
						                               tagName, 
						                               edition, 
						                               bookNbr, 
						                               chapterNbr, 
						                               verseNbr,
						                               (ACTION_NOTE),
						                               TextUtils.htmlEncode(_starRecords.get(indexInStarRecord).getAsString("Note")));
			}

			// Style 0 closes the div opened at the start of the row.
			_localHTML += (prefWebStyle == 0 ? "</div>" : " ");
			
			// one line break among the verses
			if (prefWebStyle == 0) {
				// Spacer is half the layout font size, rounded: 18 gives 9 and 25 gives 13.
				long padding = Math.round(_webLayout.aFontSize * 0.5);
				_localHTML += String.format(HTML_ROW_DIVIDER, padding);
				}
			}
		
		// The page is kept in _localHTML, so nothing is returned.
		return null;
	}
	
	@Override
	protected void showLoadedPage(Void dummy) {
		// Tracing ends here: it records E or Y, turns tracing off and sends the trace.
		if (MyTool.isTracing) {
		    MyTool.traceDesc += "_" + (_isFoundError ? "E":"Y");
		    MyTool.isTracing=false;
		    AxDebug.trackCode(TAG, MyTool.traceDesc);
		}
		// Nothing is loaded after a failed prepare or once the activity is gone or finishing.
		if (_isFoundError) {  
			return;
		} else if (_bibleActivity.get() == null || _bibleActivity.get().isFinishing()) {
			return;
		}
		// Closes the outer div opened in prepareHtmlLoad.
		_localHTML += "</div></span>";
		// The bottom bar reads _records.size() for its "more" link.
		_localHTML += getPageBar(false, _webLayout); 
		// The 'pageBottom' anchor marks the end of the page.
		_localHTML += "<a name='pageBottom'></a></body></html>";

		_webView.loadDataWithBaseURL(null, _localHTML, "text/html", "UTF-8", null);
		// Final progress is sent in the "#percent" form with 100.
		publishProgress(new String[]{"#"+"100"});
		_webLayout.aWebTitle.setText(_webLayout.aWebView.BookName);
	}
	
	// when it is called, the param is not empty or it would crash here
	@Override
	protected void updateProgress(String... params) {
		// An empty string, published once at row START_SHOW_PROGRESS_ITEM, starts progress. Other
		// values have the form "text#percent", and the part after '#' is parsed as an integer,
		// which throws if no '#' is present.
		if (params[0].equals(""))
			progressStart();
		else {
			Integer.parseInt(params[0].split("#")[1]);
		}
	}

	// ============================= private methods ==============================
	private void progressStart(){}

	// Wraps each match of key in searched, a same-length copy of content, in a highlight tag.
	// Offsets come from searched, which never changes, while content grows by each inserted tag,
	// so shift carries the extra length. In the light theme the begin tag is 39 chars and the end
	// tag 7, so one match of a 3-letter key adds 46: matches at offsets 4 and 10 land at 4 and 56.
	private String wrapMatches(String content, String searched, String key) {
		int shift = 0;
		// Each search restarts after the end of the previous match, so overlaps are skipped: key
		// "aa" in "aaa" matches only at offset 0.
		for (int offset = searched.indexOf(key); offset >= 0; offset = searched.indexOf(key, offset + key.length())) {
			int start = shift + offset;
			String tagged = (mIsWhiteTheme ? HTML_BLOCK_LIGHT_BEG : HTML_BLOCK_DARK_BEG) +
					content.substring(start, start + key.length()) + HTML_BLOCK_LIGHT_END;
			content = content.substring(0, start) + tagged + content.substring(start + key.length());
			shift += tagged.length() - key.length();
		}
		return content;
	}

	// Blanks out highlight tags with same-length filler so search terms cannot match inside them.
	private static String maskHighlightTags(String s) {
		String[] tags = {HTML_BLOCK_LIGHT_BEG, HTML_BLOCK_DARK_BEG, HTML_BLOCK_LIGHT_END};
		for (String tag : tags)
			s = s.replace(tag, new String(new char[tag.length()]));
		return s;
	}
}
