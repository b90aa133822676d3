/*
 * Shows a journey map page built from three assets chosen by the default edition's script: a
 * prefix HTML, an image asset passed through insertOnClickToTextTag, and a suffix HTML. Simplified
 * and traditional Chinese editions get their own files; every other edition gets the "e_" files.
 * The built page is cached in a static field and rebuilt only when the edition code differs from
 * lastCode. Clicks in the page arrive as local broadcasts on an action named after this class.
 * "verse" clicks go to handleUri, and any other click opens a search in FindResultActivity.
 */
package org.cydelin.cnote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDBobj;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class PaulActivity extends SvgActivity {
    private static String mActionName = PaulActivity.class.getSimpleName();
    /**
     * Static, so the built page outlives this activity instance and is reused while the edition
     * stays the same.
     */
    private static String htmlString;

    /**
     * Registered only between onResume and onPause, so clicks are handled only while the page is
     * in the foreground.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type  = intent.getStringExtra("type");
                String tagOnClick = intent.getStringExtra("key");
                if (type.contentEquals("verse")) {
                    handleUri(tagOnClick);
                } else {
                    // A key starting with "*" loses the star and everything from its first space.
                    // For example, "*Rome city" becomes "Rome".
                    if (tagOnClick.substring(0, 1).contentEquals("*")) {
                        tagOnClick = tagOnClick.substring(1);
                        int srcPos = tagOnClick.indexOf(" ");
                        if (srcPos != -1) tagOnClick = tagOnClick.substring(0, srcPos);
                    }
                    // Text from the first apostrophe onward is dropped too, so "Rome's" searches
                    // for "Rome".
                    int srcPos = tagOnClick.indexOf("'");
                    if (srcPos != -1) tagOnClick = tagOnClick.substring(0, srcPos);
                    tagOnClick = tagOnClick.trim();
                    Intent intentFind = new Intent(PaulActivity.this, FindResultActivity.class);
                    intentFind.putExtra("extraEdition", MyDB.getDefaultEditionCode());
                    intentFind.putExtra("extraKey", tagOnClick);
                    intentFind.putExtra("extraAnimation", R.anim.slide_in_right);
                    startActivity(intentFind);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        }
    };

    public boolean handleUri(String url) {
        if (url.startsWith("bm://")) {
            String fromCode = url.substring(5);
            AxDebug.info(this, "fromCode:[" + fromCode + "]");
            fromCode = HelpActivity.Rfc3492Idn.toUnicode(fromCode);
            if (fromCode.equals(url.substring(5))) { // if toUnicode fails
                try {
                    fromCode = URLDecoder.decode(url.substring(5), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    fromCode = "";
                }
            }

            AxDebug.info(this, "click:[" + fromCode + "]");
            // Underscores and dots become spaces and colons, so "John_3.16" becomes "John 3:16"
            // before it is parsed.
            fromCode = fromCode.replace("_", " ");
            fromCode = fromCode.replace(".", ":");

            MyEBCV ebcv = MyEBCV.createEbcvFromString(fromCode, false);
            fromCode.contains(":");
            // A reference that cannot be parsed shows a toast and goes nowhere.
            if (ebcv == null) {
                Toast.makeText(this, R.string.MsgWrongEBCV, Toast.LENGTH_SHORT).show();
                return true;
            }

            // The exit hint is shown only once, and only for the "prefHelpMessageUnitTable"
            // message type. The flag is stored before the alert, and the Bible opens only if the
            // user confirms.
            if (msgType.equals("prefHelpMessageUnitTable") && AxTools.getPrefStr("prefHintExitBiblePage", "N").equalsIgnoreCase("N")) {
                AxTools.setPrefStr("prefHintExitBiblePage", "Y");
                MyAlert.show(this, MyApp.getStr(R.string.HintExitBibilePage), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        gotoBible(PaulActivity.this, ebcv);
                    }
                }, MyAlert.CANCEL_LISTENER);
            } else {
                gotoBible(this, ebcv);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AxDebug.debug(this);
        super.onCreate(savedInstanceState);
        MyDBobj dbO = MyDB.getDB().getDBobj(MyDB.getDefaultEditionCode());
        // The page is built on first use and again whenever the default edition's code changes.
        if (htmlString == null || !lastCode.contentEquals(dbO.code)) {
            lastCode = dbO.code;
            String inputFileNameBegin;
            String inputFileNameEnd;
            String assetFileName;
            if (dbO.isSimplifiedChinese()) {
                inputFileNameBegin = "s_PaulJourney_Prefix.html";
                inputFileNameEnd = "s_PaulJourney_Suffix.html";
                assetFileName = "s_paul_optimised.jpg";
            } else if (dbO.isTraditionalChinese()) {
                inputFileNameBegin = "t_PaulJourney_Prefix.html";
                inputFileNameEnd = "t_PaulJourney_Suffix.html";
                assetFileName = "t_paul_optimised.jpg";
            } else {
                inputFileNameBegin = "e_PaulJourney_Prefix.html";
                inputFileNameEnd = "e_PaulJourney_Suffix.html";
                assetFileName = "e_paul_optimised.jpg";
            }
            // The image asset gets click handlers added to its text tags before it is wrapped
            // between the prefix and suffix HTML.
            String svg = getHtmlStr(this, assetFileName);
            svg = insertOnClickToTextTag(svg, dbO);
            htmlString = getHtmlStr(this, inputFileNameBegin) + svg + getHtmlStr(this, inputFileNameEnd);
        }
        // The cache is replaced by the string that onCreateSetup returns.
        htmlString = onCreateSetup(this, htmlString, mActionName, 300);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(mActionName));
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause matches the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }
}
