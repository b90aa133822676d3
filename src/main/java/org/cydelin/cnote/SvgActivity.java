package org.cydelin.cnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBaseActivity;
import org.cydelin.myclass.MyDBobj;

public class SvgActivity extends MyBaseActivity {

    public WebView mWebView;
    /**
     * U+00A0, the no-break space; removed from label text before matching, and put in place of
     * spaces in English names.
     */
    public static String NON_BREAK_SPACE = Character.toString((char) 160);
    /**
     * Markers used to scan the page and the attribute text inserted into each <text> tag; the
     * handler argument sits inside single quotes, which is why names get their quotes escaped.
     */
    public static String textTagBegStr         = "<text",
                         textTagEndStr         = "</text>",
                         tspanTagEndStr        = "</tspan>",
                         tspanTagBegFinishStr  = ">",
                         insertGoFindBegStr    = " class=\"citytext\" onclick=\"findName('",
                         insertGoFindEndStr    = "');\" ",
                         insertGoVerseBegStr   = " class=\"citytext\" onclick=\"gotoVerse('bm://",
                         insertGoVerseEndStr   = "');\" "
                         ;
    /**
     * msgType holds the Intent's "extraType" extra once onCreateSetup has run.
     */
    public String lastCode = "",
                  msgType = "";
    /**
     * Reads the whole asset with one read sized by available(), decodes it with the platform
     * default charset, and converts the markup; an IOException is rethrown unchecked.
     */
    public static String getHtmlStr (final Context  c,
                                     final String   assetsFile) {
        String html = "";
        InputStream is;
        try {
            // 沒有資源時結束本行程
            if ( c.getResources() == null ) {
                 // With no Resources the whole process is killed rather than returning.
                 android.os.Process.killProcess( android.os.Process.myPid() );
            }
            is = c.getResources().getAssets().open(assetsFile);
            int    size = is.available();
            byte[] buf = new byte[size];
            is.read(buf);
            is.close();
            html = new String(buf);
            // 把檔案中的替代標籤換回 SVG 標籤
            html = html.replaceAll("<jpg ",   "<svg ");
            // replaceAll takes a regex, but these patterns have no special characters, so they
            // match literally.
            html = html.replaceAll("</jpg>",  "</svg>");
            html = html.replaceAll("</textarea>",  "</tspan></text>");
            html = html.replaceAll("<textarea ",  "<text ");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return html;
    }
    /**
     * Opens the Bible at the reference in myEbcv, with null as the last argument.
     */
    public static void gotoBible (final Activity activity, final MyEBCV myEbcv) {
        MainActivity.callBxBible(activity, myEbcv.edition, myEbcv.bookNbr, myEbcv.chapterNbr, myEbcv.verseNbr, null );
    }
    // 在每個 "<text" ~ "</text>" 加上點擊事件：經節引用轉到該節，其他名稱則查名字
    public static String insertOnClickToTextTag (final String origin, final MyDBobj myDB) {
        // beg is the copy cursor: for each "<text" at begI and its "</text>" at end, the gap since
        // beg is appended, followed by the element either unchanged or with a handler inserted
        // into its opening tag; beg then moves past "</text>".
        String src = origin;
        int
            beg = -1,
            tgt = -1,
            end = -1,
            begI = -1,
            nFind = 0,
            lenOfBegTxtTag = textTagBegStr.length(),
            lenOfEndTxtTag = textTagEndStr.length();
        String
            sOutStr = "",
            aLnk;

        beg = 0;
        do {
            boolean isCaseGo;
            begI = src.indexOf(textTagBegStr, beg);
            if ( begI != -1 ) {
                //end 停在 "</text>"
                end = src.indexOf(textTagEndStr, begI);
                if ( end != -1 ) {
                    //tgt 停在第一個 "</tspan>"
                    tgt = src.indexOf(tspanTagEndStr, begI);
                    // Only an element whose first "</tspan>" comes before its "</text>" is
                    // considered; otherwise it is logged and copied unchanged.
                    if ( ( tgt != -1 ) && ( tgt < end ) ) {
                        int nextTgt = src.indexOf(tspanTagEndStr, tgt + 1);
                        if ((nextTgt != -1) && (nextTgt <= end)) {
                            //有多個 "</tspan>"，拷貝 Tag 原句
                            sOutStr += src.substring( beg, end + lenOfEndTxtTag );

                        } else {
                            //取出 "</tspan>" 前的文字
                            String tspanTag = src.substring( src.lastIndexOf( tspanTagBegFinishStr, tgt - 1 ) + 1, tgt )
                                                    .replace(NON_BREAK_SPACE, "");
                            // The label is the text after the last ">" before "</tspan>", without
                            // no-break spaces; e.g. "<tspan x="0">Abraham</tspan>" gives
                            // "Abraham".
                            String theName = tspanTag.trim();

                            isCaseGo = false;
                            //判別經節引用
                            if ( ( theName.indexOf(":") != -1 ) ) {
                                  int begP = theName.indexOf("(");
                                  int endP = theName.indexOf("-", begP + 1);
                                  if ( endP == -1)  endP = theName.indexOf(")", begP + 1);
                                  if ( endP != -1) {
                                       theName = theName.substring(begP + 1, endP);
                                       if ( MyEBCV.createEbcvFromString( theName, false ) != null ) {
                                            theName = theName.replace(" ", "_").replace(":", ".");

                                            isCaseGo = true;
                                            // The new element is "<text", the inserted class and
                                            // onclick, then the original attributes and content
                                            // through "</text>".
                                            aLnk = "<text "
                                                            + insertGoVerseBegStr + theName + insertGoVerseEndStr
                                                            + " " + src.substring(begI + lenOfBegTxtTag, end + lenOfEndTxtTag);
                                            sOutStr += src.substring( beg, begI ) + aLnk;
                                       }
                                  }
                            }

                            // A label that isn't a reference gets findName only when it is
                            // non-empty, not "/", and either the database is English or the raw
                            // label is at most 40 characters; otherwise it is copied unchanged.
                            if( !isCaseGo ) {
                                  if ( !theName.contentEquals("")
                                      && !theName.contentEquals("/")
                                      && (
                                           myDB.isEnglish()
                                           || ( tspanTag.length() <= 40 )
                                         )
                                      ) {

                                       if ( myDB.isEnglish() ) {
                                            // English names keep their words together with
                                            // no-break spaces; single quotes are escaped for the
                                            // script string below.
                                            theName = theName.replace(" ", Character.toString((char) 160));
                                       }

                                       aLnk = "<text "
                                                       + insertGoFindBegStr + theName.replace("'", "\\'") + insertGoFindEndStr
                                                       + " " + src.substring(begI + lenOfBegTxtTag, end + lenOfEndTxtTag);

                                       // Starting at 0 keeps any text skipped past an earlier
                                       // "<text" that had no "</text>".
                                       if ( sOutStr.contentEquals( "" ) ) {
                                            sOutStr += src.substring( 0, begI ) + aLnk;
                                                                             //sOutStr 起始，必從 Top 開始記
                                       } else {
                                            sOutStr += src.substring( beg, begI ) + aLnk;
                                       }

                                  } else {
                                       sOutStr += src.substring( beg, end + lenOfEndTxtTag );
                                  }
                            }
                        }
                        // Each handled element moves beg past its "</text>", so the next search
                        // starts after it.
                        beg = end + lenOfEndTxtTag;

                    } else {
                        Log.e("#", "Cannot find end [tspan] TAG" + begI);
                        sOutStr += src.substring( beg, end + lenOfEndTxtTag );
                        beg = end + lenOfEndTxtTag;
                    }
                } else {
                    Log.e("#", "Cannot find end [text] TAG " + begI);
                    // Moves past the unclosed "<text" without copying anything.
                    beg = begI + textTagBegStr.length();
                }
            } else {
                // No more "<text": the rest from beg is appended and the loop ends.
                sOutStr += src.substring(beg);
            }
        } while (begI != -1);

        Log.e("#", "Nbr. of changed counter = " + nFind);

        // An empty result, as for an empty page, falls back to the input.
        if ( sOutStr.contentEquals( "" ) ) sOutStr = origin;
        return sOutStr;
    }
    /**
     * Passes JavaScript calls on as local broadcasts (LocalBroadcastManager) with the given action. The extra "type" is "name"
     * or "verse", and "key" is the argument.
     */
    public static class WebAppInterface {
        /**
         * The activity is used only as the Context for LocalBroadcastManager.
         */
        Activity activity;
        String broadcastAction;
        WebAppInterface(String bAction, Activity a) {
            broadcastAction = bAction;
            activity = a;
        }
        /**
         * Page script calls this on a WebView background thread, not the UI thread; receivers
         * registered for broadcastAction get the value as "key".
         */
        @JavascriptInterface
        public void findName (final String toast) {
            Intent intent = new Intent(broadcastAction);
            intent.putExtra("type", "name");
            intent.putExtra("key", toast);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
        @JavascriptInterface
        public void gotoVerse(final String code) {
            Intent intent = new Intent(broadcastAction);
            intent.putExtra("type", "verse");
            intent.putExtra("key", code);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * slotDo becomes the broadcast action for calls from the page, and times is the WebView's
     * initial scale in percent; the html is shown as it is and returned unchanged.
     */
    public String onCreateSetup (final Context context, final String html, final String slotDo, final int times) {
        String modifiedHtml = html;
        // 隱藏 ActionBar
        if (getActionBar() != null) {
            getActionBar().setIcon(R.drawable.app_icon_96);
            getActionBar().hide();
        }
        // msgType stays empty until this setup runs.
        msgType = getIntent().getStringExtra("extraType");
        final View rootView = LayoutInflater.from(this).inflate(R.layout.activity_genealogy, null);
        setContentView(rootView);
        ImageButton closeButton = (ImageButton)rootView.findViewById(R.id.xmlHelpCloseButton);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SvgActivity.this.finish();
            }
        });
        mWebView = (WebView)rootView.findViewById(R.id.mainWebView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWebView.getSettings().setSafeBrowsingEnabled(false);  // API 26
        }
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true);
        // JavaScript must be on for the inserted onclick handlers to run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);               //將圖片調整到適合 Webview 的大小
        webSettings.setBuiltInZoomControls(true);           //設定支援縮放
        webSettings.setDisplayZoomControls(false);          //不顯示縮放按鈕
        webSettings.setDefaultTextEncodingName("utf-8");
        // With a null base URL the page loads as about:blank, so relative links in it do not
        // resolve.
        mWebView.loadDataWithBaseURL(null, modifiedHtml, "text/html", "utf-8", null);
        mWebView.setInitialScale(times);
        // Page script reaches this object as window.Android, e.g. Android.findName('x') sends a
        // "name" broadcast.
        mWebView.addJavascriptInterface(new WebAppInterface(slotDo, SvgActivity.this), "Android");
        return modifiedHtml;
    }
    @Override
    public void finish() {
        // overridePendingTransition must follow super.finish() to replace the exit animation.
        super.finish();
        if (getIntent() != null) {
            // Plays the reverse of the entry animation given in "extraAnimation"; any other value,
            // or 0 when it is missing, keeps the system transition.
            switch (getIntent().getIntExtra("extraAnimation", 0)) {
                case R.anim.zoom_enter:
                    overridePendingTransition(R.anim.zoom_not_move, R.anim.zoom_exit);
                    break;
                case R.anim.slide_in_right:
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    break;
                case R.anim.slide_in_left:
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;
                default:
            }
        }
    }
}
