/*
 * Builds the music play page. It inflates the play layout, stores its widgets and the activity in
 * public static fields so they can be reached without an instance, and colours the auto-scroll,
 * repeat and shuffle buttons from saved preferences. If the activity's player service is bound, it
 * is then asked to handle the current song index. The widget fields are filled before that request
 * is sent. onRefresh blanks the widgets while the player service reports no successful start.
 */
package org.cydelin.cnote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.cydelin.myclass.MyScrollView;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

/**
 * Process music play
 */

public class ListenPage2Play extends ListenPageBaseView implements ListenPageBaseInferface, View.OnClickListener
{
    private static final String TAG = ListenPage2Play.class.getSimpleName();
    /**
     * Colour resource for a checked toggle button. doTabPlayInitView passes the same id to
     * MyTheme.getColor directly.
     */
    private final int mHighlightColorID;
    private final View mContainer;
    /**
     * Lint warns about an Activity held in a static field. The annotation suppresses that warning
     * for pActivity, which doTabPlayInitView assigns.
     */
    @SuppressLint("StaticFieldLeak")
    public static Activity pActivity;
    public static boolean isInitOn = false;
    /**
     * Intent extra key for the song index sent to the player service. ListenPage3File uses the
     * same key.
     */
    public static final String INTENT_EXTRA_INDEX = "songIndex";
    public static WebView pWebView = null;
    public static AxImageView pBtnPlay, pBtnForward, pBtnBackward;
    public static AxImageView pBtnNext, pBtnPrevious, pBtnShuffle, pBtnRepeat, pBtnNotify, pBtnAutoScroll;
    public static AxImageView pBtnFontLarger, pBtnFontSmaller, pBtnVolLarger, pBtnVolSmaller;
    public static SeekBar pSongProgressBar;
    public static TextView pSongTitle, pSongCurrentDurationLabel, pSongTotalDurationLabel;
    private ListenActivity mListenActivity;

    /**
     * mListenActivity is assigned before doTabPlay runs because doTabPlay reads
     * mListenActivity.service. Reversing the two lines would make that read throw a
     * NullPointerException.
     */
    public ListenPage2Play(final ListenActivity activity, View container)
    {
        super(activity,container);
        mListenActivity = activity;
        mContainer = container;
        mHighlightColorID = R.color.button_check_on;

        // Stored in the base class field that getLayout returns.
        layout = doTabPlay(container);

        // When user change to this page, the indicator at Notification Bar should be removed
        ListenPlayerService.hideNotification(activity);
    }


    private ViewGroup doTabPlay(View v) {
        // Inflated with no parent. The cast requires the layout's root to be a RelativeLayout,
        // otherwise a ClassCastException is thrown.
        ViewGroup vg = (RelativeLayout)LayoutInflater.from(v.getContext()).inflate(R.layout.listen_page2_play_view,null);
        // On a null inflate result, an error toast is shown and the process exits.
        if (vg == null)
        {
            AxToast.toast(AxToast.MsgType.ERROR,activity,"Device Memory Error; Please release memory and restart the app");
            System.exit(0);
        }else {
            AxImageView photo = vg.findViewById(R.id.xmlPagePlayPhoto);
            // Any failure to set the photo icon is swallowed so the rest of the page still builds.
            try {
                photo.setToggleImage(R.drawable.player_icon);
            } catch (Exception ignore) {
            }
        }
        doTabPlayInitView(vg);

        // Play current file
        if (mListenActivity.service != null) {
            Intent serviceIntent = new Intent(activity, ListenPlayerService.class);
            serviceIntent.putExtra(INTENT_EXTRA_INDEX, ListenPlayerService.currentSongIndex);
            mListenActivity.service.onHandleWork(serviceIntent);
        }
        return vg;
    }

    private void doTabPlayInitView(View v) {
        // Refreshed each time a play page is built, so the static field always points at the most
        // recently built page's activity.
        pActivity = this.activity;
        pWebView = v.findViewById(R.id.xmlPagePlayWebView);

        pBtnPlay = v.findViewById(R.id.xmlPagePlayPlay);
        if (pBtnPlay == null) {
            Log.e(TAG, "cannot find PLAY");
        }
        pBtnForward = v.findViewById(R.id.xmlPagePlayForward);
        pBtnBackward = v.findViewById(R.id.xmlPagePlayReverse);
        pBtnNext = v.findViewById(R.id.xmlPagePlayNext);
        pBtnPrevious = v.findViewById(R.id.xmlPagePlayPrevious);
        pBtnShuffle = v.findViewById(R.id.xmlPagePlayShuffle);
        pBtnFontLarger = v.findViewById(R.id.xmlPagePlayFontLarger);
        pBtnFontSmaller = v.findViewById(R.id.xmlPagePlayFontSmaller);
        pBtnVolLarger = v.findViewById(R.id.xmlPagePlayVolLarger);
        pBtnVolSmaller = v.findViewById(R.id.xmlPagePlayVolSmaller);
        pBtnRepeat = v.findViewById(R.id.xmlPagePlayRepeat);
        pBtnNotify = v.findViewById(R.id.xmlPagePlayNotify);
        pBtnAutoScroll = v.findViewById(R.id.xmlPagePlayAutoScroll);
        pSongProgressBar = v.findViewById(R.id.song_playing_progressbar);
        // Lets a drag on the seek bar stay with the seek bar instead of becoming a page swipe (see
        // cancelTouch).
        pSongProgressBar.setOnTouchListener(cancelTouch);

        pSongTitle = v.findViewById(R.id.song_title_txt);
        pSongCurrentDurationLabel = v.findViewById(R.id.current_time_txt);
        pSongTotalDurationLabel = v.findViewById(R.id.total_time_txt);

        pBtnPlay.setOnClickListener(this);
        pBtnForward.setOnClickListener(this);
        pBtnBackward.setOnClickListener(this);
        pBtnNext.setOnClickListener(this);
        pBtnPrevious.setOnClickListener(this);
        pBtnShuffle.setOnClickListener(this);
        pBtnRepeat.setOnClickListener(this);
        pBtnNotify.setOnClickListener(this);
        pBtnAutoScroll.setOnClickListener(this);


        // Auto-scroll defaults to on when the preference is unset. Repeat and shuffle default to
        // off. Checked buttons get the button_check_on colour and unchecked ones white.
        boolean onOff = AxTools.getPrefBoolean("prefListenAutoScroll", true);
        if (onOff) {
            pBtnAutoScroll.setIconColor(MyTheme.getColor(activity,R.color.button_check_on));
        } else {
            pBtnAutoScroll.setIconColor(MyTheme.getColor(activity,R.color.white));
        }
        onOff = AxTools.getPrefBoolean("prefListenRepeat", false);
        String status = onOff ? "Y" : "N";

        Log.i(TAG, "Enable:"+status);

        if (AxTools.getPrefBoolean("prefListenRepeat", false)) {
            pBtnRepeat.setIconColor(MyTheme.getColor(activity,R.color.button_check_on));
        } else {
            pBtnRepeat.setIconColor(MyTheme.getColor(activity,R.color.white));
        }
        onOff = AxTools.getPrefBoolean("prefListenShuffle", false);
        if (onOff) {
            pBtnShuffle.setIconColor(MyTheme.getColor(activity,R.color.button_check_on));
        } else {
            pBtnShuffle.setIconColor(MyTheme.getColor(activity,R.color.white));
        }
        // Applies MyScrollView's scroll animation to the horizontal button strip.
        HorizontalScrollView sv = v.findViewById(R.id.xmlPagePlayScrollView);
        MyScrollView.scrollAnimation(sv);
    }

    // Cancel to allow other touch event
    private final View.OnTouchListener cancelTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            ((ViewPager)mContainer).requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };



    @Override
    public void onClick(View v) {
    }

    /** When the page has been changed **/
    public void onRefresh()
    {
        // Runs when the page changes. Until the service reports a successful start, the web view
        // is hidden, the title and time labels are cleared, progress is set to 0 and the play
        // button shows the play icon. Relies on doTabPlayInitView having filled the static fields.
        if (!ListenPlayerService.isStartSuccess) {
            pWebView.setVisibility(View.GONE);

            pSongTitle.setText("");
            pSongCurrentDurationLabel.setText("");
            pSongTotalDurationLabel.setText("");
            pSongProgressBar.setProgress(0);
            pBtnPlay.setToggleImage(R.drawable.ic_media_play);
        }
    }
}
