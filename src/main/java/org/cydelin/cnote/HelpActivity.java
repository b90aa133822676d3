package org.cydelin.cnote;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBaseNoTitleActivity;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDBobj;
import org.cydelin.myclass.MyDialogList;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

public class HelpActivity extends MyBaseNoTitleActivity {

    /**
     * Font size bounds and step, in WebView default-font units, used only by onZoomIn and
     * onZoomOut for pinch zoom.
     */
    private static final int MIN_PIXELS = 12;
    private static final int MAX_PIXELS = 96;
    private static final int INCREMENTAL = 6;
    /**
     * Routes every link navigation in the help WebView through handleUri instead of letting the
     * WebView follow it.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);
            return handleUri(url);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {
            super.shouldOverrideUrlLoading(view, request);
            // The WebResourceRequest variant is the one called on API 24 and later; it turns the
            // request into a string so both paths share handleUri.
            return handleUri(request.getUrl().toString());
        }

        public boolean handleUri(String uri) {
            if (uri.startsWith("bm://")) {
                String fromCode = uri.substring(5);
                AxDebug.info(this, "fromCode:[" + fromCode + "]");
                // A label starting with "xn--" is decoded as Punycode. If the decoded text equals
                // the input, nothing was Punycode, so the text is URL-decoded as UTF-8 instead.
                // For example, "Gen_1.1" passes through unchanged and URL decoding also leaves it
                // as "Gen_1.1".
                String click = Rfc3492Idn.toUnicode(fromCode);
                if (click.equals(fromCode)) {
                    click = "";
                    try {
                        click = URLDecoder.decode(fromCode, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {

                    }
                }

                AxDebug.info(this, "click:[" + click + "]");
                // Links encode spaces as "_" and the chapter/verse colon as ".", so "Gen_1.1"
                // becomes "Gen 1:1" before it is parsed.
                click = click.replace("_", " ");
                click = click.replace(".", ":");
                final java.lang.Object object = MyEBCV.createEbcvFromString(click, false);
                click.contains(":");

                // A null result means the text could not be parsed as a reference, and the user
                // gets a short error toast instead of navigation.
                if (object!= null) {
                    // On the unit table page the exit hint is shown only once. The preference is
                    // set to "Y" before the dialog opens, so the hint will not appear again even
                    // if the user cancels it.
                    if (msgType.equals("prefHelpMessageUnitTable") &&
                            AxTools.getPrefStr("prefHintExitBiblePage", "N").equalsIgnoreCase("N")) {
                        AxTools.setPrefStr("prefHintExitBiblePage", "Y");
                        MyAlert.show(HelpActivity.this, MyApp.getStr(R.string.HintExitBibilePage),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        gotoBible((MyEBCV) object);
                                    }
                                }, MyAlert.CANCEL_LISTENER);
                    } else {
                        gotoBible((MyEBCV) object);
                    }
                }else{
                    Toast.makeText(HelpActivity.this, R.string.MsgWrongEBCV,
                            Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
    }

    //--------------------------punycode-------------------------------------------------
    /**
     * Decodes Punycode (RFC 3492) labels of IDN host names to Unicode.
     */
    public static class Rfc3492Idn {
        // RFC 3490:
        private static final String ACE_PREFIX = "xn--";

        // RFC 3492 constants:
        private static final int base = 36;
        /**
         * Bootstring parameters used by the decoder; tmin and tmax clamp each digit threshold, and
         * skew, damp and initial_bias drive bias adaptation in adapt().
         */
        private static final int tmin = 1;
        private static final int tmax = 26;
        private static final int skew = 38;
        private static final int damp = 700;
        private static final int initial_bias = 72;
        private static final char delimiter = '-';
        /**
         * Decoding starts from code point 0x80, the first non-ASCII value, and each decoded delta
         * is added on top of it.
         */
        private static final int initial_n = 0x80;

        /**
         * Decodes a string encoded by the Punycode algorithm (RFC 3492).
         *
         * @param input
         *            Punycode string without the xn-- prefix
         */
        static String decodePunycode(String input) {
            // i is the running insertion state (position plus code-point offset), n is the current
            // code point and bias tunes the digit thresholds; all three carry across loop
            // iterations.
            int i = 0;
            int n = initial_n;
            int bias = initial_bias;

            StringBuilder buf = new StringBuilder(input.length()); // the output
            // buffer

            int lastDelim = input.lastIndexOf(delimiter);
            // Everything before the last '-' is basic ASCII copied as-is. With no '-', the whole
            // input is read as encoded deltas; "abc-" yields just "abc".
            if (lastDelim != -1) {
                buf.append(input.subSequence(0, lastDelim));
                input = input.substring(lastDelim + 1);
            }

            // Each pass reads one variable-length integer, then inserts one code point into buf.
            while (input.length() > 0) {

                int oldi = i;
                int w = 1;
                // Reads base-36 digits least significant first; w is the weight of the current
                // digit, and k advances by 36 per digit to step the threshold.
                for (int k = base; input.length() != 0; k += base) {
                    char cp = input.charAt(0);
                    input = input.substring(1);
                    int digit = digit(cp);
                    i += digit * w;
                    // Threshold t is k - bias clamped to [1, 26]. A digit below t ends the number;
                    // for example, with bias 72 and k 36, t is 1, so digit 0 ends it at once.
                    int t = k <= bias + tmin ? tmin : (k >= bias + tmax ? tmax
                            : k - bias);
                    if (digit < t) {
                        break;
                    }
                    w *= (base - t);
                }
                // The bias is recomputed from this delta and the new length. Together, i / (len+1)
                // moves n forward and i % (len+1) gives the insert position. Tracing "a": digit 0
                // leaves i 0, so n stays 128 and U+0080 is inserted at index 0.
                bias = adapt(i - oldi, buf.length() + 1, oldi == 0);
                n += i / (buf.length() + 1);
                i = i % (buf.length() + 1);
                buf.insert(i, (char) n);
                // The next insertion starts one slot past the character just inserted.
                i++;
            }

            return buf.toString();
        }

        /**
         * Scales the delta down (by 700 on the first call, by 2 after that), adds delta/numpoints,
         * then divides by 35 until the delta is at most 455. For example, delta 700, first time,
         * numpoints 1: 700/700=1, plus 1 gives 2; the result is 0 + 36*2/(2+38) = 1.
         */
        private static int adapt(int delta, int numpoints, boolean firsttime) {
            delta /= (firsttime ? damp : 2);
            delta += delta / numpoints;

            int k = 0;
            while (delta > ((base - tmin) * tmax) / 2) {
                delta /= (base - tmin);
                k += base;
            }

            return k + (base - tmin + 1) * delta / (delta + skew);
        }

        /**
         * Converts a basic code point (A-Z, a-z or 0-9) to its digit value
         * (0-35).
         */
        private static int digit(char cp) {
            // Upper and lower case letters map to the same 0–25 values, so the digit decoding
            // ignores case.
            if (cp >= 'A' && cp <= 'Z') {
                return cp - 'A';
            }

            if (cp >= 'a' && cp <= 'z') {
                return cp - 'a';
            }

            if (cp >= '0' && cp <= '9') {
                // Digits map to 26–35: '0' - ('0' - 26) is 26 and '9' gives 35. Any other
                // character throws IllegalArgumentException, which propagates out of toUnicode and
                // handleUri.
                return cp - ('0' - 26);
            }

            throw new IllegalArgumentException("illegal digit: " + cp);
        }

        /**
         * Splits on '.', decodes each "xn--" label with decodePunycode, copies other labels
         * unchanged and rejoins them with '.'. StringTokenizer skips empty tokens, so an empty
         * input returns "".
         */
        public static String toUnicode(String ascii) {
            StringBuilder out = new StringBuilder(ascii.length());
            for (StringTokenizer st = new StringTokenizer(ascii,
                    "."); st.hasMoreTokens();) {
                String label = st.nextToken();

                if (out.length() > 0) {
                    out.append('.');
                }

                if (label.startsWith(ACE_PREFIX)) {
                    label = decodePunycode(label.substring(ACE_PREFIX.length()));
                }

                out.append(label);
            }

            return out.toString();
        }
    }

    /**
     * The SKU chosen in the upgrade dialog; buyProduct passes it to purchase, and the callback
     * builds its "prefBuy" key from it.
     */
    private String                                      activeProduct;
    private ProgressBar                                 progressBar;
    private Button                                      supportBtn;
    private WebView                                     webView;

    /**
     * Value of the "extraType" extra. onCreate and handleUri call equals on it, so the intent must
     * supply it.
     */
    private String                                      msgType;

    /**
     * Set while a purchase request is running; buyProduct refuses to start another until
     * onFinishQuery clears it.
     */
    private boolean                                     isPurchaseInProgress = false;
    /**
     * True once a status query or purchase has answered (or refresh could not start); until then
     * the support button only asks the user to wait.
     */
    private boolean                                     isFinishQuery        = false;
    private boolean                                     isAlreadyBuy         = false;
    private boolean                                     isOnBuyProduct       = false;


    /**
     * Receives the result of both the startup refresh and a purchase. It updates the flags, hides
     * the progress bar, stores purchase preferences and tells the user the outcome.
     */
    private final MyShop.Callback myShopCallback = new MyShop.Callback() {
        @Override
        public boolean onFinishQuery(MyShop myShop) {
            isOnBuyProduct = false;
            isFinishQuery = true;
            // A null shop is treated as "nothing bought".
            if (myShop == null) {
                isAlreadyBuy = false;
            } else {
                // Owning any one of the five SKUs counts as bought.
                isAlreadyBuy = myShop.buyStatus.get("sku_donate_2013_08")
                        || myShop.buyStatus.get("sku_201310_s_200")
                        || myShop.buyStatus.get("sku_201310_s_300")
                        || myShop.buyStatus.get("sku_201310_s_500")
                        || myShop.buyStatus.get("sku_201310_s_1000");
            }
            progressBar.setVisibility(View.GONE);
            // With the support button hidden, the purchase preferences for all five SKUs are
            // written at once. Otherwise only the key for activeProduct is written, and a toast
            // reports whether the upgrade is installed.
            if (supportBtn.getVisibility() == View.GONE) {

                AxDebug.info(this, "onFinishQuery.supportBtn.OFF.isAlreadyBuyInShop:" + isAlreadyBuy);
                if (isAlreadyBuy) {
                    AxTools.setPrefInt("prefBuysku_donate_2013_08", 1);
                    AxTools.setPrefInt("prefBuysku_201310_s_200", 1);
                    AxTools.setPrefInt("prefBuysku_201310_s_300", 1);
                    AxTools.setPrefInt("prefBuysku_201310_s_500", 1);
                    AxTools.setPrefInt("prefBuysku_201310_s_1000", 1);

                    Toast.makeText(HelpActivity.this, R.string.ShopStateInstalled,
                            Toast.LENGTH_LONG).show();
                } else {
                    AxTools.setPrefInt("prefBuysku_donate_2013_08", 0);
                    AxTools.setPrefInt("prefBuysku_201310_s_200", 0);
                    AxTools.setPrefInt("prefBuysku_201310_s_300", 0);
                    AxTools.setPrefInt("prefBuysku_201310_s_500", 0);
                    AxTools.setPrefInt("prefBuysku_201310_s_1000", 0);
                }
            } else {
                AxDebug.info(this, "onFinishQuery.supportBtn.ON.isAlreadyBuyInShop:" + isAlreadyBuy);
                if (isAlreadyBuy) {
                    AxTools.setPrefInt("prefBuy" + activeProduct, 1);
                    Toast.makeText(HelpActivity.this, R.string.ShopStateInstalled,
                            Toast.LENGTH_LONG).show();
                } else {
                    AxTools.setPrefInt("prefBuy" + activeProduct, 0);
                    String msg = String.format(
                            getString(R.string.ShopStateNotInstall),
                            getString(R.string.ShopInstallPremium));
                    Toast.makeText(HelpActivity.this, msg,
                            Toast.LENGTH_LONG).show();
                }
            }
            // Cleared here and nowhere else, so a later purchase can begin only after this
            // callback runs.
            isPurchaseInProgress = false;
            return false;
        }
    };


    /**
     * Ask user to select an upgrade scheme.
     */
    private void askUpgradeType() {
        // The dialog entries come from a comma-separated string resource; their order must match
        // the index-to-SKU switch below.
        String[] upgradeMenuList = getResources().getString(R.string.ShopUpgradeMenu).split(",");
        final MyDialogList myDialogList = new MyDialogList(this, null,
                3, upgradeMenuList, 2,
                new MyDialogList.ReadyListener() {
                    @Override
                    public void ready(MyDialogList button, int which) {
                        // -1 means the dialog closed with no choice, so nothing is bought.
                        if (which == -1) {
                            return;
                        }
                        // Index 0–4 selects a SKU; any other index leaves activeProduct at its
                        // previous value.
                        switch (which) {
                        case 0:
                            activeProduct = "sku_donate_2013_08";
                            break;
                        case 1:
                            activeProduct = "sku_201310_s_200";
                            break;
                        case 2:
                            activeProduct = "sku_201310_s_300";
                            break;
                        case 3:
                            activeProduct = "sku_201310_s_500";
                            break;
                        case 4:
                            activeProduct = "sku_201310_s_1000";
                            break;
                        default:
                            break;
                        }
                        // The purchase is handed to AxTools.runLater instead of starting inside
                        // the click handler, and the dialog is dismissed right after.
                        AxTools.runLater(new Runnable() {
                            @Override
                            public void run() {
                                buyProduct();
                            }
                        });
                        button.dismiss();
                    }
                }); // end of "ReadyListener"
        myDialogList.show();
    }

    /**
     * synchronized plus the isPurchaseInProgress check keep two purchase flows from starting
     * together when the button is tapped repeatedly.
     */
    private synchronized void buyProduct() {
        if (isPurchaseInProgress == false) {
            isPurchaseInProgress = true;
            try {
                isAlreadyBuy = false;
                isFinishQuery = false;
                isOnBuyProduct = true;
                MyTool.myShop.purchase(this, activeProduct, myShopCallback);
            } catch (Exception ex) {
                isFinishQuery = false;
                isAlreadyBuy = false;
                isOnBuyProduct = false;
            }
        }
    }

    /**
     * Starts the upgrade purchase if the device supports subscriptions.
     */
    private void doBuyUpgrade() {
        // Without subscription support the user only gets a toast, and no dialog is shown.
        if (!MyTool.myShop.isSupportSubscription()) {
            AxDebug.fix(this, "Subscriptions not supported on your device yet. Sorry!");
            Toast.makeText(HelpActivity.this, R.string.WordNotSupportDevice,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AxDebug.debug(this, "Launching purchase flow for buy upgrade");
        askUpgradeType();
    }

    private void doSetupSupport()
    {
        // The progress bar stays visible until onFinishQuery hides it or the refresh cannot start.
        progressBar = (ProgressBar) findViewById(R.id.xmlHelpProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        supportBtn.setVisibility(View.VISIBLE);
        supportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order: wait for the first query, then require a network,
                // then block while a purchase is running, then report an existing purchase; only
                // after all of these does a new purchase start.
                if (isFinishQuery) {
                    if (AxTools.isOnline(HelpActivity.this)) {
                        if (isOnBuyProduct) {
                            AxToast.toast(AxToast.MsgType.INFO, HelpActivity.this, R.string.MsgDoItLater);
                        } else {
                            if (isAlreadyBuy) {
                                AxToast.toast(AxToast.MsgType.INFO, HelpActivity.this, R.string.ShopStateInstalled);
                            } else {
                                doBuyUpgrade();
                            }
                        }
                    } else {
                        AxToast.toast(AxToast.MsgType.ERROR, HelpActivity.this, R.string.MsgNoInternet);
                    }
                } else {
                    AxToast.toast(AxToast.MsgType.INFO, HelpActivity.this, R.string.MsgDoItLater);
                }
            }
        });

        // The flags are reset before the refresh, because its callback sets them and may arrive
        // before this method returns.
        isAlreadyBuy = false;
        isFinishQuery = false;
        isOnBuyProduct = false;
        // refresh the purchase status; if it can't start, stop waiting for it
        if (!MyTool.myShop.refresh(this, false, myShopCallback)) {
            progressBar.setVisibility(View.INVISIBLE);
            // Marking the query as finished lets the button move past "do it later" and offer a
            // purchase even though no status was received.
            isFinishQuery = true;
            isAlreadyBuy = false;
            isOnBuyProduct = false;
        }
    }

    @Override
    public void finish()
    {
        // overridePendingTransition takes effect only right after finish(), so the exit animation
        // is chosen here. It mirrors the entry animation given in "extraAnimation", and other
        // values keep the default transition.
        super.finish();
        if(getIntent()!=null) {
            int animation = getIntent().getIntExtra("extraAnimation", 0);
            switch(animation) {
                case R.anim.slide_in_right:
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    break;
                case R.anim.zoom_enter:
                    overridePendingTransition(R.anim.zoom_not_move, R.anim.zoom_exit);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AxDebug.info(this, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        MyShop mShop = MyTool.myShop;
        // The result goes to the shop only once in-app billing is initialised and not still
        // setting up; otherwise the default handling applies.
        if (mShop != null && mShop.isInitIAB && !mShop.isSetupInProgress) {
            // Pass on the activity result to the MyShop for handling
            if (!mShop.isHandleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                AxDebug.debug(this, "onActivityResult handled by IABUtil.");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AxDebug.debug(this);
        // The default result is cancelled; nothing in this activity sets another result.
        setResult(RESULT_CANCELED);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        msgType = intent.getStringExtra("extraType");
        String messageData = intent.getStringExtra("extraKey");
        // A "%s" in the message text is filled with the app name.
        if(messageData != null && messageData.contains("%s")) {
            messageData = String.format(messageData,getResources().getString(R.string.app_name));
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.activity_help, null);
        setContentView(view);
        supportBtn = (Button) view.findViewById(R.id.xmlHelpSupportBtn);

        final ImageButton imgButton = (ImageButton) view.findViewById(R.id.xmlHelpCloseButton);
        imgButton.setClickable(true);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        MyTheme.setButton(supportBtn);

        // Each help type picks its own content view and button layout. The purchase type also
        // starts the purchase status query. Unknown types fall back to plain message text with
        // only the close button.
        if (msgType.equals("prefHelpMessageBuy")) {
            ((ScrollView) findViewById(R.id.xmlHelpScrollMessage)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.xmlHelpMessage)).setText(MyHtml.fromHtml(messageData));
            imgButton.setVisibility(View.VISIBLE);
            doSetupSupport();
        } else if (msgType.equals("prefHelpMessageAbout")) {
            ((ScrollView) findViewById(R.id.xmlHelpScrollAbout)).setVisibility(View.VISIBLE);
            TextView textView = ((TextView) findViewById(R.id.xmlHelpAbout));
            textView.setHorizontallyScrolling(true);
            textView.setMovementMethod(ScrollingMovementMethod.getInstance());
            textView.setText(MyHtml.fromHtml(messageData));
            imgButton.setVisibility(View.GONE);
            supportBtn.setText(R.string.BtnUnderstand);
            supportBtn.setVisibility(View.VISIBLE);
            supportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else if (msgType.equals("prefHelpMessageUnitTable")) {
            // The web pages hide the support button and keep the close button as the only way out.
            onShowWebText("UnitTable.html");
            supportBtn.setVisibility(View.GONE);
            imgButton.setVisibility(View.VISIBLE);
        } else if (msgType.equals("prefHelpMessageMiracles")) {
            onShowWebText("Miracles.html");
            supportBtn.setVisibility(View.GONE);
            imgButton.setVisibility(View.VISIBLE);
        } else if (msgType.equals("prefHelpMessageTeachings")) {
            onShowWebText("Teachings.html");
            supportBtn.setVisibility(View.GONE);
            imgButton.setVisibility(View.VISIBLE);
        } else if (msgType.equals("prefHelpMessageResurrection")) {
            onShowWebText("Rise.html");
            supportBtn.setVisibility(View.GONE);
            imgButton.setVisibility(View.VISIBLE);
        } else if (msgType.equals("prefHelpMessageParables")) {
            onShowWebText("Parables.html");
            supportBtn.setVisibility(View.GONE);
            imgButton.setVisibility(View.VISIBLE);
        } else {
            ((ScrollView) findViewById(R.id.xmlHelpScrollMessage)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.xmlHelpMessage)).setText(MyHtml.fromHtml(messageData));
            imgButton.setVisibility(View.VISIBLE);
            supportBtn.setVisibility(View.GONE);
        }
        supportBtn.setTag(0);
    }

    @Override
    protected void onDestroy()
    {
        // The WebView exists only for web pages. It is hidden, removed from its parent and emptied
        // before destroy(), and then the field is cleared.
        if (webView != null) {
            webView.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        // Disposes the shared shop whenever this activity is destroyed, whatever help type was
        // shown.
        MyShop mShop = MyTool.myShop;
        if (mShop != null) {
            mShop.dispose();
        }
        super.onDestroy();
    }

    private ScaleGestureDetector sgDetector;

    private void onShowWebText(final String fName) {

        // The WebView setup is passed to AxTools.runFollow instead of running inside onCreate.
        AxTools.runFollow(new Runnable() {
            @Override
            public void run() {
                onShowWebTextLoop(fName);
            }
        });
    }

    private void onShowWebTextLoop(String fName) {
        String DATA_SCHEME;

        // JavaScript, caching and built-in zoom are off. Pinch zoom is handled by the gesture
        // detector below, which changes only the font size.
        webView = (WebView) findViewById(R.id.xmlHelpWeb);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);

        // -1 means no size has been saved, so the WebView keeps its own default font size.
        int fontSize = AxTools.getPrefInt("prefHelpFontSize", -1);
        if (fontSize != -1) {
            webView.getSettings().setDefaultFontSize(fontSize);
        }
        webView.setLongClickable(false);

        webView.setWebViewClient(new MyWebViewClient());
        MyDBobj dbobj = MyDB.getDB().getDBobj(MyDB.getDefaultEditionCode());
        if(dbobj.isSimplifiedChinese()){
            DATA_SCHEME ="file:///android_asset/s_";
        }else if(dbobj.isTraditionalChinese()){
            DATA_SCHEME ="file:///android_asset/t_";
        } else {
            DATA_SCHEME ="file:///android_asset/e_";
        }
        webView.loadUrl(DATA_SCHEME + fName);

        // for zoom.
        sgDetector = new ScaleGestureDetector(this, new MyOnScaleGestureListener(
                new MyOnScaleGestureListener.CallBack() {
                    @Override
                    public void onChange(int data) {
                        // A positive value zooms in; zero or a negative value zooms out.
                        if(data > 0) {
                            onZoomIn();
                        } else {
                            onZoomOut();
                        }
                    }
                }));
        // The touch listener sends every event to the scale detector and returns false, so the
        // WebView still scrolls and handles link taps.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sgDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    private void onZoomIn() {
        // The bound is checked before the step is added. The new size is saved so the next page
        // opens at the same size.
        if(webView.getSettings().getDefaultFontSize() < MAX_PIXELS) {
            int fontSize = webView.getSettings().getDefaultFontSize() + INCREMENTAL;
            AxTools.setPrefInt("prefHelpFontSize", fontSize);
            webView.getSettings().setDefaultFontSize(fontSize);
        }
    }

    private void onZoomOut() {
        // For example, 18 drops to 12, and then further zoom-out does nothing because 12 is not
        // above the minimum.
        if(webView.getSettings().getDefaultFontSize() > MIN_PIXELS) {
            int fontSize = webView.getSettings().getDefaultFontSize() - INCREMENTAL;
            AxTools.setPrefInt("prefHelpFontSize", fontSize);
            webView.getSettings().setDefaultFontSize(fontSize);
        }
    }

    /**
     * Holds a copy of the reference to open, since the delayed mRunnable reads it after gotoBible
     * returns.
     */
    private MyEBCV mEbcv = new MyEBCV();

    private Handler mHandler = new Handler();

    /**
     * Opens the Bible at the stored reference, passing null as the last argument to
     * MainActivity.callBxBible.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.callBxBible(HelpActivity.this, mEbcv.edition, mEbcv.bookNbr, mEbcv.chapterNbr, mEbcv.verseNbr,null);
            return;
        }
    };

    private void gotoBible(MyEBCV ebcv){
        MyEBCV.copyEBCV(ebcv, mEbcv);
        // Any pending navigation is cancelled before a new one is posted 300 ms later, so quick
        // repeated taps open only the last reference.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 300);


    }
}
