/*
 * Hosts two stacked web layouts with a draggable split line between them, and keeps split mode,
 * split position and focus in the static MyTool fields webIsSplit, webSplitHeight and
 * webIsFocusOnLayout1. initSetup inflates the panel, hides the progress bar, edit button and close
 * image, and attaches a touch listener to the split line. Touches above or below the line move
 * focus to that layout, while a drag that starts on the line moves a floating bar. On release,
 * determineLayoutSize turns the bar position into weights for the two layouts. setTwoPanels
 * switches modes through the same method, and webActivity must be set before any relayout because
 * the focus marker update calls it.
 */
package org.cydelin.cnote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.cydelin.bx.BxActivity;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class MyWebPanel extends RelativeLayout {
    private static final String TAG = "MyWebPanel";
    public BxActivity webActivity = null;
    public MyWebLayout webLayout1 = null, webLayout2 = null;
    private MySplitMoveBar splitMoveBar = null;
    public MyProgressBar webProgressBar = null;
    private MySplitLine webSplitLine = null;
    private ImageView webSplitImage = null;
    public Button webEditButton; 
    private RelativeLayout webLayoutGroups;

    /**
     * True from ACTION_DOWN on the line until ACTION_UP or ACTION_CANCEL; while set, the hit tests
     * are skipped so a drag that leaves the line keeps moving the bar.
     */
    private boolean isMovingBar = false;
    /**
     * splitLineHeight is 0 until determineLayoutSize gets past its size check. moveDiff is the
     * offset from raw touch y to the bar's top, fixed at ACTION_DOWN.
     */
    private int webViewHeight, webViewWidth, splitLineHeight, splitMoveBarHeight, moveDiff;

    /**
     * Both are reused on every relayout; width, height and weight are overwritten in place each
     * time.
     */
    private final LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private final LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    public MyWebPanel(Context context) {
        super(context);
        initSetup(context);
    }

    public MyWebPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSetup(context);
    }

    public MyWebPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSetup(context);
    }

    public void addWebView(MyWebLayout aLayout, MyWebView aView) {
        aLayout.addWebView(aView);
    }

    public void onPauseRemoveWebView(MyWebLayout aLayout, MyWebView aView) {
        aLayout.onPauseRemoveWebView(aView);
    }

    public void onResumeAddWebView(MyWebLayout aLayout, MyWebView aView) {
        aLayout.onResumeAddWebView(aView);
    }

    // Swaps the web frames and scale detectors of the two layouts
    public static void exchangeWebLayout(BxActivity aActivity, MyWebLayout aLayoutA, MyWebLayout aLayoutB) {
        // Frames and detectors are captured first because the layouts' fields are read again after
        // the frames move.
        final MyWebFrame aFrameA = aLayoutA.aWebFrame, aFrameB = aLayoutB.aWebFrame;
        final ScaleGestureDetector aScoreA = aLayoutA.sgDetector, aScoreB = aLayoutB.sgDetector;

        aLayoutA.removeWebFrame(aFrameA);
        aLayoutB.removeWebFrame(aLayoutB.aWebFrame);

        aLayoutA.addWebFrame(aFrameB);
        // Each moved frame takes its new layout's tag, and the scale detector travels with it.
        aLayoutA.aWebFrame.setTag(aLayoutA.getTag());
        aLayoutA.sgDetector = aScoreB;

        aLayoutB.addWebFrame(aFrameA);
        aLayoutB.aWebFrame.setTag(aLayoutB.getTag());
        aLayoutB.sgDetector = aScoreA;
    }

    private void initSetup(Context aContext) {
        MyTool.setLayoutToView(aContext, this, R.layout.activity_bible_panel);

        webLayoutGroups = (RelativeLayout) this.findViewById(R.id.webLayoutsGroup);
        webLayout1 = (MyWebLayout) this.findViewById(R.id.webLayout1);
        webLayout2 = (MyWebLayout) this.findViewById(R.id.webLayout2);

        webProgressBar = (MyProgressBar) findViewById(R.id.webProgressBar);
        webProgressBar.setVisibility(GONE);

        splitMoveBar = (MySplitMoveBar) findViewById(R.id.webSplitMoveBar);

        webEditButton = (Button) findViewById(R.id.webEditButton);
        webEditButton.setVisibility(GONE);

        webSplitImage = (ImageView) findViewById(R.id.webSplitImage);
        webSplitImage.setVisibility(GONE);

        webSplitLine = (MySplitLine) findViewById(R.id.webSplitLine);

        webSplitLine.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                float y = event.getRawY();
                if (!isMovingBar) {
                    if (webSplitLine.getVisibility()!= VISIBLE) return false;

                    int [] n0 = new int[2], n1 = new int[2];
                    webLayout1.getLocationOnScreen(n0); webLayout2.getLocationOnScreen(n1);
                    // b0 and b1 add each layout's getBottom to its screen top.
                    int b0 = n0[1] + webLayout1.getBottom(), b1 = n1[1] + webLayout2.getBottom();
                    if (y >= n0[1] && y <= b0) {   // Touch on webLayout1
                        MyTool.webIsFocusOnLayout1 = true;
                        setWebActiveFrameVisibility();
                    } else if (y >= b0 + splitLineHeight && y <= b1) {     // Touch on webLayout2
                        MyTool.webIsFocusOnLayout1 = false;
                        setWebActiveFrameVisibility();
                    }
                    // A touch inside either layout still returns false after setting focus, so the
                    // event goes on to other handlers.
                    if (y < b0 || y > (b0 + splitLineHeight)) return false; // Only touches on the split line move it
                }

                boolean eventConsumed = true;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        webViewWidth = webLayoutGroups.getMeasuredWidth(); webViewHeight = webLayoutGroups.getMeasuredHeight();
                        int [] splitLocation = new int[2]; webSplitLine.getLocationOnScreen(splitLocation);

                        // Example: splitLineHeight 20 gives a bar 5 tall, and with the line at
                        // screen y 600, moveDiff is 610. A touch at 612 then puts the bar top at
                        // 2. Unlike MOVE and UP, this first position is not clamped.
                        splitMoveBarHeight = splitLineHeight / 4; moveDiff = splitLocation[1] + splitMoveBarHeight * 2;
                        int topForMoveBar = (int)(y - moveDiff);

                        AxDebug.info(TAG, splitLocation[0] + "," + splitLocation[1] + "," + y + "," + webSplitLine.getTop() + "," + webSplitLine.getBottom() + "," + webViewHeight);

                        splitMoveBar.setImageBounds(webSplitLine.getWidth(), splitMoveBarHeight);
                        splitMoveBar.setPos(0, topForMoveBar);
                        splitMoveBar.bringToFront();
                        splitMoveBar.setVisibility(VISIBLE);

                        isMovingBar = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Keep the moving bar between 1/4 and 3/4 of the height
                        topForMoveBar = Math.min(Math.max((int)(y - moveDiff), webViewHeight/4), webViewHeight*3/4);
                        splitMoveBar.setPos(0, topForMoveBar);
                        break;
                    case MotionEvent.ACTION_UP:
                        topForMoveBar = Math.min(Math.max((int)(y - moveDiff), webViewHeight/4), webViewHeight*3/4);
                        splitMoveBar.setVisibility(GONE);
                        // The clamped value is nonzero for any height of at least 4, so
                        // determineLayoutSize takes the explicit-height branch and stores it.
                        determineLayoutSize(topForMoveBar);
                        isMovingBar = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        splitMoveBar.setVisibility(GONE);
                        isMovingBar = false;
                        break;
                    default:
                        eventConsumed = false;
                        break;
                }
                return eventConsumed;
            }
        });
    }

    public void determineLayoutSize(int height) { 
        webViewHeight = webLayoutGroups.getMeasuredHeight(); webViewWidth = webLayoutGroups.getMeasuredWidth();
        AxDebug.info(TAG, "*** Determine layoutSize *** " + height + ",w:"+ webViewWidth + ",h:"+ webViewHeight);

        // Before the first measure pass nothing is laid out, although a webIsSplit value already
        // set by setTwoPanels is kept.
        if (webViewWidth == 0 || webViewHeight == 0) return;

        splitLineHeight = Math.max(2, webLayout1.aWebFrame.getPaddingBottom()) * 4;

        int top;
        if (height == 0 ) {
            if (MyTool.webIsSplit) {
                // The first split starts at half the height, e.g. 1200 gives 600. Later calls
                // reuse the stored value, clamped to the middle half.
                if (MyTool.webSplitHeight == 0) MyTool.webSplitHeight = webViewHeight / 2;
                top = Math.min(Math.max(MyTool.webSplitHeight, webViewHeight/4), webViewHeight*3/4);
            } else top = webViewHeight;
        } else {
            top = Math.min(Math.max(height, webViewHeight/4), webViewHeight*3/4);
            MyTool.webSplitHeight = top;
        }

        // Example: height 1000 and top 300 give layout1 weight 700 and layout2 weight 300.
        float w1 = webViewHeight - top, w2 = top;
        lp1.width = webViewWidth; lp1.height = ViewGroup.LayoutParams.MATCH_PARENT; lp1.weight = w1;
        webLayout1.setLayoutParams(lp1);

        lp2.width = webViewWidth; lp2.height = ViewGroup.LayoutParams.MATCH_PARENT; lp2.weight = w2;
        webLayout2.setLayoutParams(lp2);

        setWebActiveFrameVisibility();

        if (MyTool.webIsSplit) {
            top = top - splitLineHeight / 2;
            webSplitLine.setImageBounds(0, top, webViewWidth, top + splitLineHeight);
            webSplitLine.bringToFront();

            webLayout1.setVisibility(VISIBLE);
            webLayout2.setVisibility(VISIBLE);
            webSplitLine.setVisibility(VISIBLE);

            setSplitLineClose(top);
        } else {
            AxDebug.info(TAG, "Exchange Layout Pointer. Focus on layout1:" + MyTool.webIsFocusOnLayout1);
            // The focused frame is swapped into layout1, the only layout left visible, and the
            // flag is reset to match.
            if (!MyTool.webIsFocusOnLayout1) { // Move the focused frame into layout1
                MyTool.webIsFocusOnLayout1 = true;
                exchangeWebLayout(webActivity, webLayout1, webLayout2);
            }
            webLayout1.setVisibility(VISIBLE);
            webLayout2.setVisibility(GONE);
            webSplitLine.setVisibility(GONE);
            webSplitImage.setVisibility(GONE);
        }
    }

    private void setSplitLineClose(int top) {
        // When this check fails the close image is left in whatever state it had.
        if (!MyLicense.isAllowToRun(null, true, false, false)) return;

        int w = AxTools.dp2px(32.0F), h = w;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        // Centres a 32 dp square on the line. Example: width 1080 and a 64 px icon give leftMargin
        // 508, and top 590 with a 20 px line gives topMargin 600 - 32 = 568.
        lp.leftMargin = (webViewWidth - w) / 2;
        lp.topMargin = top + splitLineHeight / 2 - h / 2;
        webSplitImage.setLayoutParams(lp);
        webSplitImage.requestLayout();
        webSplitImage.bringToFront();
        webSplitImage.setVisibility(VISIBLE);
    }

    /**
     * Only the focused layout shows its active-frame marker in split mode, and neither does in
     * single mode. Calling this with webActivity still null throws.
     */
    private void setWebActiveFrameVisibility() {
        if (MyTool.webIsSplit) {
            if (MyTool.webIsFocusOnLayout1) {
                webLayout1.aActiveFrame.setVisibility(VISIBLE);
                webLayout2.aActiveFrame.setVisibility(GONE);
            } else {
                webLayout1.aActiveFrame.setVisibility(GONE);
                webLayout2.aActiveFrame.setVisibility(VISIBLE);
            }
        } else {
            webLayout1.aActiveFrame.setVisibility(GONE);
            webLayout2.aActiveFrame.setVisibility(GONE);
        }
        webActivity.setTitleWithBookName();
    }

    public void setTwoPanels(boolean isSplit) {
        AxDebug.info(TAG, "Set 2 Panels:" + isSplit);
        MyTool.webIsSplit = isSplit;

        // Passing 0 makes determineLayoutSize reuse the stored split height rather than a drag
        // position.
        determineLayoutSize(0);
    }

}
