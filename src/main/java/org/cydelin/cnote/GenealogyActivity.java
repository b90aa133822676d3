/*
 * Shows a genealogy chart as HTML built from asset files chosen by the script of the default
 * edition, and reacts to clicks inside it through a local broadcast. onCreate builds the page and
 * caches it in a static field until the edition code changes. The receiver is registered only
 * between onResume and onPause. It sends verse clicks to handleUri, which decodes the link into a
 * verse and opens the Bible, and it sends other clicks to FindResultActivity as a search for the
 * clicked name.
 */
package org.cydelin.cnote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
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

public class GenealogyActivity extends SvgActivity {
    /**
     * Action name used both for onCreateSetup and for the broadcast filter.
     */
    private static String   mActionName = "GenealogyActivity";
    /**
     * Static, so the built page is shared across instances and kept between launches while the
     * process lives.
     */
    private static String   htmlString;

    /**
     * Removes span, font and br markup in both literal and escaped forms, then turns each div that
     * starts with strPrefix into a button calling findName with that div's inner text.
     */
    private String setOnClick(String strSrc) {
        strSrc = strSrc.replaceAll("&lt;/span&gt;", "");
        strSrc = strSrc.replaceAll("&lt;span&gt;", "");
        strSrc = strSrc.replaceAll("<span>", "");
        strSrc = strSrc.replaceAll("</span>", "");
        strSrc = strSrc.replaceAll("<font style=\"font-size: 12px\">", "");
        strSrc = strSrc.replaceAll("</font>", "");
        strSrc = strSrc.replaceAll("<br />", "");
        strSrc = strSrc.replaceAll("<br/>", "");

        String strPrefix= "<div xmlns=\"http://www.w3.org/1999/xhtml\" style=\"display:inline-block;text-align:inherit;text-decoration:inherit;\">";
        int istart = 0, ipositionstart = 0, ipositionEnd =0, count=0;
        String strReturn="";
        do {
            // Scans left to right from istart; the text between matches is copied unchanged.
            ipositionstart=strSrc.indexOf(strPrefix,istart);
            if (ipositionstart != -1) {
                ipositionEnd=strSrc.indexOf("</div>",ipositionstart);
                if (ipositionEnd != -1) {
                    count++;
                    String strnew = strSrc.substring(ipositionstart+115,ipositionEnd); //div.length()==115
                    strReturn+=strSrc.substring(istart,ipositionstart);
                    // Inserts the class and onclick attributes after the first five characters,
                    // "<div", and copies the div through its closing tag, which is 6 characters
                    // long.
                    strReturn+= (strSrc.substring(ipositionstart,ipositionstart+5) + " class=\"btn\" onclick=\"findName('" + strnew + "');\" " + strSrc.substring(ipositionstart+5,ipositionEnd+6) );
                    istart=ipositionEnd+6;
                } else {
                    Log.e("#", "Cannot find end TAG");
                    istart=ipositionstart+115; //div.length()==115
                }
            } else {
                strReturn+=strSrc.substring(istart);
            }
        } while (ipositionstart!=-1);
        Log.e("#","Nbr. of changed counter = " + count);
        // If nothing was built, the input is returned unchanged.
        if (strReturn.contentEquals("")) {
            return strSrc;
        } else {
            return strReturn;
        }
    }

    public boolean  handleUri(String strUri)    {
        String  strTemp;
        if (strUri.startsWith("bm://")) {
            strTemp = strUri.substring(5); //length of "bm://"
            AxDebug.info(this, "fromCode:[" + strTemp +"]");
            // Punycode is tried first; an unchanged result means the text was not punycode.
            String strDecoded = HelpActivity.Rfc3492Idn.toUnicode(strTemp);
            if (strDecoded.equals(strTemp)) {
                // not punycode, try URL decoding instead
                strDecoded = "";
                try {
                    // If UTF-8 is reported as unsupported, the text stays empty.
                    strDecoded = URLDecoder.decode(strTemp, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            strTemp = strDecoded;
            AxDebug.info(this, "click:["+strTemp+"]");
            // Restores the reference form, e.g. "Gen_1.1" becomes "Gen 1:1".
            strTemp = strTemp.replace("_"," ");
            strTemp = strTemp.replace(".",":");
            final MyEBCV ebcv = MyEBCV.createEbcvFromString(strTemp,false);
            if (ebcv == null) {
                Toast.makeText(this, R.string.MsgWrongEBCV, Toast.LENGTH_SHORT).show();
                return true;
            }

            // The exit hint shows only once: the preference is set to Y before the dialog appears,
            // and the Bible opens only from the dialog's confirm button.
            if ((msgType.equals("prefHelpMessageUnitTable")) && (AxTools.getPrefStr("prefHintExitBiblePage", "N").equalsIgnoreCase("N"))) {
                // record the "show once only" prompt via local config
                AxTools.setPrefStr("prefHintExitBiblePage", "Y");
                MyAlert.show(this, MyApp.getStr(R.string.HintExitBibilePage), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SvgActivity.gotoBible(GenealogyActivity.this, ebcv);
                    } }, MyAlert.CANCEL_LISTENER );
            } else
                SvgActivity.gotoBible(this, ebcv);
        }
        return  true;
    }

    @Override
    public void    onCreate(Bundle    savedInstanceState) {
        AxDebug.debug(this);
        super.onCreate(savedInstanceState);

        MyDBobj dbo = MyDB.getDB().getDBobj(MyDB.getDefaultEditionCode());
        // lastCode is compared with the code of the default edition, so the page is rebuilt when
        // the edition changes.
        if (htmlString == null || !lastCode.contentEquals(dbo.code)) {
            lastCode = dbo.code;
            String prefixFN;
            String suffixFN;
            String imageFN;
            // Simplified Chinese and Traditional Chinese each get their own assets; any other
            // edition uses the English ones.
            if(dbo.isSimplifiedChinese()) {
                prefixFN = "s_htmlprefix.html";
                suffixFN = "s_htmlsuffix.html";
                imageFN = "s_genealogy_optimised.jpg";
            } else if(dbo.isTraditionalChinese()) {
                prefixFN = "t_Genealogy_Prefix.html";
                suffixFN = "t_Genealogy_Suffix.html";
                imageFN = "t_genealogy_optimised.jpg";
            } else {
                prefixFN = "e_htmlprefix.html";
                suffixFN = "e_htmlsuffix.html";
                imageFN = "e_genealogy_optimised.jpg";
            }
            // The image asset's markup gets click handlers and is then wrapped by the prefix and
            // suffix files.
            String  src = SvgActivity.getHtmlStr(this, imageFN);
            src         = SvgActivity.insertOnClickToTextTag(src, dbo);
            htmlString  = SvgActivity.getHtmlStr(this, prefixFN);
            htmlString += src;
            htmlString += SvgActivity.getHtmlStr(this, suffixFN);
        }
        // The processed result replaces the cache, so a later creation passes the already
        // processed page to onCreateSetup.
        htmlString = onCreateSetup(this, htmlString, mActionName, 1);
        // the receiver is registered in onResume
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()    {
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type, key;
                type = intent.getStringExtra("type");
                key  = intent.getStringExtra("key");
                // Type "verse" carries a link for handleUri; any other type carries a name to
                // search for.
                if (type.contentEquals("verse")) {
                    handleUri(key);
                } else {
                    // A leading "*" is dropped and only the first word is kept, e.g. "*Name rest"
                    // gives "Name"; everything from the first apostrophe on is then cut.
                    if (key.substring(0,1).contentEquals("*")) {
                        key = key.substring(1);
                        int i = key.indexOf(" ");
                        if (i != -1) key = key.substring(0,i);
                    }
                    int i = key.indexOf("'");
                    if (i != -1) key = key.substring(0,i);
                    key = key.trim();
                    // No book range is passed, so the search uses its default range of books 1 to
                    // 99.
                    Intent intentMsg = new Intent(GenealogyActivity.this, FindResultActivity.class);
                    intentMsg.putExtra("extraEdition", MyDB.getDefaultEditionCode());
                    intentMsg.putExtra("extraKey", key);
                    intentMsg.putExtra("extraAnimation", R.anim.slide_in_right);
                    GenealogyActivity.this.startActivity(intentMsg);
                    GenealogyActivity.this.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
                }
            }
        }
    };

    @Override
    protected void  onDestroy() {
        super.onDestroy();
        if (mMessageReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void  onPause()   {
        // Unregistering here and registering in onResume means clicks are handled only while the
        // activity is in the foreground.
        if (mMessageReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void  onResume()   {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(mActionName));
    }
}
