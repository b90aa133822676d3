/*
 * Configures a WebView for the app's pages and layers touch behaviour on top. Setup applies the
 * theme background, UTF-8, JavaScript and DOM storage with no cache, and turns off zoom, wide
 * viewport, long-press and scrollbars. onTouchEvent counts drag moves, and when MyTool.isShowZoom
 * is 1, a drag of at least two moves makes ACTION_UP post a call to aZoomControl.showAndAutoHide.
 * A GestureDetector sees each event after WebView's own handling and turns flings into flingScroll
 * at 1.3 times the velocity. The chrome client forwards page-load progress to the enclosing
 * panel's progress bar.
 */
package org.cydelin.cnote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class MyWebView extends WebView {
    private static final String TAG = "MyWebView";
    public MyEBCV aBegEBCV = new MyEBCV(), aEndEBCV = new MyEBCV();
    public boolean aIsBlank = true;
    public String BookAbbr, BookName;

    private MyWebLayout aWebLayout;
    private Scroller aScroller;
    private GestureDetector aGestureDetector;
    /**
     * Counts ACTION_MOVE events in the current gesture, capped at 100, and is cleared on
     * ACTION_UP.
     */
    private int aNbrOfMoves = 0;
    private Runnable aRunnable;
    private Handler aHandler;
    /**
     * Fling velocity multiplier. Example: velocityY 2000 becomes flingScroll(..., -2600).
     */
    private static final float SCROLL_SPEED = 1.3f;
    private static Handler sProxyHandler;
    /**
     * Set from outside; a null value only stops ACTION_UP from posting the zoom runnable.
     */
    public MyZoomControl aZoomControl;

    public MyWebView(Context context) {
        super(context);
        initSetup();
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSetup();
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSetup();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initSetup() {
        aGestureDetector = new GestureDetector(this.getContext(), new MyGestureListener());
        aScroller = new Scroller(this.getContext());
        aHandler = new Handler();

        aRunnable = new Runnable() {
            public void run() {
                aZoomControl.showAndAutoHide();
            }
        };

        if (MyTheme.sIsWhiteTheme) setBackgroundColor(MyTheme.getColor(this.getContext(), R.color.webBackground));
        else setBackgroundColor(MyTheme.getColor(this.getContext(), R.color.black));
        getSettings().setDefaultTextEncodingName("utf-8");
        getSettings().setJavaScriptEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Needed for localStorage
        getSettings().setDomStorageEnabled(true);

        getSettings().setUseWideViewPort(false);
        getSettings().setLoadWithOverviewMode(false);   // true => 網頁被縮小

        getSettings().setBuiltInZoomControls(false);    // true => zoomController overlay, no display if setSupportZoom off
        getSettings().setSupportZoom(false);

        setWebChromeClient(new MyWebChromeClient());

        setLongClickable(false);    // Avoid showing the Copy/Cut popup window
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }

    // Replaces WebViewCore.sWebCoreHandler with a proxy that catches its exceptions
    private static void tweakWebCoreHandle() {
        if (sProxyHandler != null) return;

        try {
            final Class<?> webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            final Field webCoreHandlerField = webViewCoreClass.getDeclaredField("sWebCoreHandler");
            webCoreHandlerField.setAccessible(true);
            final Object webCoreHandlerObject = webCoreHandlerField.get(null);

            final Method getIMessengerMethod = Handler.class.getDeclaredMethod("getIMessenger");
            getIMessengerMethod.setAccessible(true);
            final Object iMessengerObject = getIMessengerMethod.invoke((Handler) webCoreHandlerObject);

            sProxyHandler = new WebCoreProxyHandler((Handler) webCoreHandlerObject);
            if (iMessengerObject != null) {
                final Field messengerField = Handler.class.getDeclaredField("mMessenger");
                messengerField.setAccessible(true);
                messengerField.set(sProxyHandler, iMessengerObject);
            }
            webCoreHandlerField.set(null, sProxyHandler);

        } catch (Throwable e) {
            AxDebug.fix(TAG, "WebCoreError "+e.getMessage());
        }

        if (sProxyHandler == null) sProxyHandler = new Handler();
    }

    // Forwards messages to the WebCore handler and restarts the app when it throws
    static class WebCoreProxyHandler extends Handler {
        final Handler target;

        public WebCoreProxyHandler(Handler target) {
            super(target.getLooper());
            this.target = target;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                target.handleMessage(msg);
            } catch (Throwable e) {
                AxDebug.fix(MyWebView.TAG, "WebCoreProxyError_Restart "+ e.getMessage());
                Intent aIntent = new Intent(MyApp.getAppContext(), MainActivity.class);
                aIntent.addFlags(AxTools.getTopActivityFlags());
                MyApp.getAppContext().startActivity(aIntent);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        // Show the zoom control after a move, according to the number of move events
        if (this.isClickable() && MyTool.isShowZoom == 1)  {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch cancels any pending zoom show and stops aScroller if it is still
                    // running.
                    aHandler.removeCallbacks(aRunnable);
                    if (!aScroller.isFinished()) aScroller.forceFinished(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    aNbrOfMoves = Math.min(100, ++aNbrOfMoves);
                    // Each move pushes the show back, so the controls appear only after the finger
                    // lifts.
                    aHandler.removeCallbacks(aRunnable);
                    break;
                case MotionEvent.ACTION_UP:
                    // Requiring two moves keeps a tap or small jitter from showing the controls;
                    // the call is posted 50 ms later.
                    if (aNbrOfMoves >= 2 && aZoomControl != null && !aZoomControl.isShown()) {
                        aHandler.postDelayed(aRunnable, 50);
                    }
                    aNbrOfMoves = 0 ;
                    break;
            }
        }

        // WebView handles the event first, and its result is returned; the gesture detector's
        // result is ignored.
        final boolean b = super.onTouchEvent(ev);

        aGestureDetector.onTouchEvent(ev);

        return b;
    }

    private class MyGestureListener implements GestureDetector.OnGestureListener {
        public boolean onDown(MotionEvent e) {
            return false;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocities are negated and scaled before being passed to flingScroll, while every
            // listener method returns false.
            MyWebView.this.flingScroll(-(int) (velocityX * SCROLL_SPEED), -(int) (velocityY * SCROLL_SPEED));
            return false;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        public void onLongPress(MotionEvent e) {

        }

        public void onShowPress(MotionEvent e) {

        }

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (aWebLayout != null) {
                // The layout's direct parent must be a MyWebPanel or this cast throws.
                MyWebPanel aPanel = (MyWebPanel) aWebLayout.getParent();
                aPanel.webProgressBar.setProgress(newProgress);
            }
        }

    }
}
