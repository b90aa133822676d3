package org.cydelin.cnote;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;

import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBaseJobIntentService;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyUniqueID;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

/**
 * Deprecation warnings are suppressed for the whole class, which uses setAudioStreamType,
 * Service.onStart and the no-argument Handler constructor; the service itself is registered as the
 * click, seek-bar, completion and error listener, so every event below lands on this one instance.
 */
@SuppressWarnings("deprecation")
public class ListenPlayerService extends MyBaseJobIntentService
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener
{
    private static final String TAG = ListenPlayerService.class.getSimpleName();

    /**
     * Upper bound tested before the font grows by 4, so it limits the step and is not a hard cap:
     * a size of 94 still passes the check and becomes 98.
     */
    private static final int MAX_PIXELS = 96;
    /**
     * Lower bound tested before the font shrinks by 4; for example 14 passes and becomes 10.
     */
    private static final int MIN_PIXELS = 12;
    private static final int NOTIFICATION_ID = 90;

    /**
     * The views belong to the activity, so weak references keep the service from holding them
     * alive; get() may return null once the screen is gone.
     */
    private WeakReference<AxImageView> btnPlay;
    private WeakReference<AxImageView> btnAutoScroll;
    private WeakReference<AxImageView> btnRepeat;
    private WeakReference<AxImageView> btnShuffle;
    private WeakReference<AxImageView> btnNotify;
    /**
     * A value of -1 means no chapter is selected, and the play button then starts from index 0; it
     * is otherwise updated after each playSong call.
     */
    public static int     currentSongIndex     = -1;
    /**
     * Set by playSong from the "songPath" entry of the list; it is both the file that is played
     * and the path printed in error logs.
     */
    public static String  currentSongPath      = "";
    /**
     * Set true at the start of handleWork and set false by clearPlayer, or by playSong when the
     * index is out of range; playSong, the progress timer, seeking and clicks all do nothing while
     * it is false.
     */
    public static boolean isStartSuccess;       //--- 是否初始化成功
    /**
     * Replaced with a new instance by createPlayer for every chapter, and released by clearPlayer
     * and onDestroy.
     */
    public  static MediaPlayer player;
    /**
     * True from just before prepareAsync until onPrepared runs, and reset to true whenever the
     * player is released; while it is true, calls such as isPlaying and getDuration are skipped.
     * It starts true so that a player that was never prepared is not queried.
     */
    private static boolean isPreparing         = true;
    public  static String  notificationDefaultSongName = "";

    //--- songPlayActivity UI
    private WeakReference<Activity> songActivity;
    /**
     * Views of the play page, filled by bindUI; only the current-duration label is also set
     * earlier, in onCreate.
     */
    private WeakReference<TextView> songTitleLabel;
    private WeakReference<WebView> songWebView;
    private WeakReference<TextView> songCurrentDurationLabel;
    private WeakReference<TextView> songTotalDurationLabel;
    private WeakReference<SeekBar>  songProgressBar;

    // Handler to update UI timer, progress bar etc,.
    private final Handler progressBarHandler = new Handler();
    //---
    private ListenPlayerUtilities utils;
    /**
     * Shuffle and repeat are never both true after a setBtn call, because enabling either one
     * clears the other.
     */
    private boolean   isEnableShuffle       = false;
    private boolean   isEnableRepeat        = false;
    private boolean   isEnableAutoScroll    = false;
    private boolean   isEnableNotifyStatusBar = false;
    /**
     * Cached result of bindUI; updateSongUI and the update task call bindUI again while this is
     * false.
     */
    private boolean   isBindSuccess         = false;
    /**
     * Color resource for an icon that is switched on, set in onCreate; an icon that is switched
     * off is painted white.
     */
    private int       mHighlightColorID     = 0;

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Copies the page's static views into weak references, reloads the three toggles from
     * preferences, repaints their icons without toasts, and registers this service as listener for
     * every control. Any exception, such as a button that is not on screen making get() return
     * null, is caught and turns into false, and the fields assigned before the failure stay as
     * they were set. playSong calls this for every chapter, so listeners are registered again each
     * time.
     */
    private boolean bindUI() {
        boolean isOK = true;

        try {
            songActivity = new WeakReference<>( ListenPage2Play.pActivity );
            songTitleLabel = new WeakReference<>( ListenPage2Play.pSongTitle );
            songWebView = new WeakReference<>( ListenPage2Play.pWebView );
            songCurrentDurationLabel = new WeakReference<>( ListenPage2Play.pSongCurrentDurationLabel );
            songTotalDurationLabel = new WeakReference<>( ListenPage2Play.pSongTotalDurationLabel );
            btnPlay = new WeakReference<>( ListenPage2Play.pBtnPlay );
            // These buttons only need a click listener, so their references stay local.
            WeakReference<AxImageView> btnForward = new WeakReference<>( ListenPage2Play.pBtnForward );
            WeakReference<AxImageView> btnBackward = new WeakReference<>( ListenPage2Play.pBtnBackward );
            WeakReference<AxImageView> btnNext = new WeakReference<>( ListenPage2Play.pBtnNext );
            WeakReference<AxImageView> btnPrevious = new WeakReference<>( ListenPage2Play.pBtnPrevious );
            btnRepeat = new WeakReference<>( ListenPage2Play.pBtnRepeat );
            btnShuffle = new WeakReference<>( ListenPage2Play.pBtnShuffle );
            WeakReference<AxImageView> btnFontLarger = new WeakReference<>( ListenPage2Play.pBtnFontLarger );
            WeakReference<AxImageView> btnFontSmaller = new WeakReference<>( ListenPage2Play.pBtnFontSmaller );
            WeakReference<AxImageView> btnVolLarger = new WeakReference<>( ListenPage2Play.pBtnVolLarger );
            WeakReference<AxImageView> btnVolSmaller = new WeakReference<>( ListenPage2Play.pBtnVolSmaller );
            btnNotify = new WeakReference<>( ListenPage2Play.pBtnNotify );
            btnAutoScroll = new WeakReference<>( ListenPage2Play.pBtnAutoScroll );
            songProgressBar = new WeakReference<>( ListenPage2Play.pSongProgressBar );

            //--- Get Preference（在Preference中記錄Repeat及Shuffle）
            //---     Repeat模式與Shuffle模式擇一使用
            isEnableAutoScroll = AxTools.getPrefBoolean("prefListenAutoScroll", true);
            isEnableRepeat     = AxTools.getPrefBoolean("prefListenRepeat", false);
            Log.i(TAG, "(bindUI) Enable:" + (isEnableRepeat?"Y":"N"));
            isEnableShuffle    = AxTools.getPrefBoolean("prefListenShuffle",false);

            // Passing false suppresses toasts, but each call still writes its preference back.
            // Order matters when both stored flags are true: setBtnRepeat(true) clears
            // isEnableShuffle, so setBtnShuffle then receives false and repeat wins.
            setBtnAutoScroll( isEnableAutoScroll, false );
            setBtnRepeat( isEnableRepeat, false );
            setBtnShuffle( isEnableShuffle, false );

            //--- Listening to button event
            btnPlay.get().setOnClickListener(this);
            btnForward.get().setOnClickListener(this);
            btnBackward.get().setOnClickListener(this);
            btnNext.get().setOnClickListener(this);
            btnPrevious.get().setOnClickListener(this);
            btnRepeat.get().setOnClickListener(this);
            btnShuffle.get().setOnClickListener(this);
            btnFontLarger.get().setOnClickListener(this);
            btnFontSmaller.get().setOnClickListener(this);
            btnVolLarger.get().setOnClickListener(this);
            btnVolSmaller.get().setOnClickListener(this);
            btnNotify.get().setOnClickListener(this);
            btnAutoScroll.get().setOnClickListener(this);

            //--- Listening progress bar click
            if( songProgressBar.get() != null ) {
                // Without this listener, onStopTrackingTouch would never seek the player.
                songProgressBar.get().setOnSeekBarChangeListener(this); // Important
            } else {
                Log.e(TAG,"songProgressBar is NULL");
            }
        } catch (Exception e) {
            // The exception is swallowed; callers only see false and may call again later.
            isOK = false;
        }

        return isOK;
    }

    /***
     * -------------------------------------------------------------------------------------- onCreate
     */
    @Override public void onCreate() {
        super.onCreate();

        //------------------------------------------------------------------------------------- foreground
        int myPermission = ContextCompat.checkSelfPermission (this, Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK);
        // A missing permission is only logged; the service goes on to the foreground call anyway.
        if (myPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e("#", "No permission to run");
        }

        // The same number 4014 also selects the channel and the notification manager in
        // showNotification and hideNotification.
        MyUniqueID.runInForegroundInService (this, 4014);

        // Initialisation runs before the preference reads below and before ListenPlayerUtilities
        // is created.
        AxTools.init(this);
        utils = new ListenPlayerUtilities();

        // Assigned here ahead of any bindUI call, and reassigned by bindUI.
        songCurrentDurationLabel = new WeakReference<>( ListenPage2Play.pSongCurrentDurationLabel );
        mHighlightColorID = R.color.button_check_on;

        //--- Get Preference（在Preference中記錄Repeat及Shuffle）
        //---     Repeat模式與Shuffle模式擇一使用
        isEnableAutoScroll = AxTools.getPrefBoolean("prefListenAutoScroll", true);
        // Toggle states are loaded here as well, so onCompletion has repeat and shuffle even if
        // bindUI never succeeds.
        isEnableRepeat     = AxTools.getPrefBoolean("prefListenRepeat", false);
        AxDebug.error(this,"PlayerService EnableRepeat:"+(isEnableRepeat?"Y":"N"));
        isEnableShuffle    = AxTools.getPrefBoolean("prefListenShuffle",false);
    } //... end of onCreate

    /**
     * On Bind
     */
    @Override public IBinder onBind(Intent intent) {

        // Returns the LocalBinder, whose getService gives a bound client in the same process this
        // service instance.
        return mBinder;
    } //... end of onBind

    public class LocalBinder extends Binder {
        ListenPlayerService getService() {

            // Return this instance of LocalService so clients can call public methods
            return ListenPlayerService.this;
        }
    } //... end of LocalBinder

    //region ============================================================================== Notification
    /**
     * Show Notification
     * @param context Context
     */
    public static void showNotification(Context context) {

        // The value -1 tells the private overload to use currentSongIndex.
        showNotification(context, -1);
    }

    /**
     * Show Notification
     * @param context   Context
     * @param songIndex Song Index
     */
    private static void showNotification(Context context, int songIndex) {

        // On Android 8.0 and later this returns before anything is posted, so the rest of the
        // method only runs on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }

        //---
        if( songIndex == -1 ) {
            // When the caller passes -1, the current index is used instead.
            songIndex = currentSongIndex;
        }
        //--- 資料不存在
        if( invalidIndex( context, songIndex ) ) {
            // An index at or past the end of the list, or an empty list, removes any notification
            // already shown instead of posting a new one.
            hideNotification( context );
            return;
        }

        //--- Notification
        // 1.建立使用者在點下Notification時要開啟的頁面
        CharSequence songTitle = (CharSequence) ListenSongsProvider.getSongsTitleAndPathList(context).get(songIndex).get("songTitle");

        Intent notificationIntent = new Intent( context, ListenActivity.class );
        // Combines AxTools' top-activity flags with NO_HISTORY, so the page opened from the
        // notification is not kept on the back stack.
        notificationIntent.addFlags( AxTools.getTopActivityFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY );
        // ListenActivity receives the chapter title under "extraKey" together with this type
        // value.
        notificationIntent.putExtra( "extraType", 3 );
        notificationIntent.putExtra( "extraKey", songTitle );

        AxDebug.warn(TAG, "Popup showNotification:");
        // 2.建立系統用的通知管理處理物件
        NotificationManager nm = MyUniqueID.setOreoNotificationMgr(context, 4014);

        // 3.建立Notification物件
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, MyUniqueID.getChannelId(4014));
        nb.setSmallIcon(R.drawable.app_listen_icon);          //設定狀態列裡的小圖示圖形
        // The large icon is decoded from a resource each time a notification is posted.
        nb.setLargeIcon (BitmapFactory.decodeResource (context.getResources(), R.drawable.app_icon_96));  // 通知裡圖示的部分
        nb.setWhen(System.currentTimeMillis());
        // setSound(null) keeps posting and re-posting silent.
        nb.setSound(null);
        // Auto-cancel together with setOngoing(false) lets the user dismiss the notification by
        // tapping or swiping it.
        nb.setAutoCancel(true);
        nb.setContentTitle(context.getString(R.string.MainBtnListen));
        nb.setContentText(songTitle);
        nb.setOngoing(false);
        nb.setGroup(MyUniqueID.getChannelName(context, 4014));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Add the intent to the top of the stack
            TaskStackBuilder stackBuilder = TaskStackBuilder.create (context);
            //    the page before ListenActivity, which will be MainActivity
            stackBuilder.addParentStack(MainActivity.class);
            //    the page of ListenActivity
            stackBuilder.addNextIntent(notificationIntent);

            //    wrap the task stack into a PendingIntent
            PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nb.setContentIntent(resultPendingIntent);

        } else {
            Intent notificationIntent2 = notificationIntent;
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
            // request code, so a tap always opens the latest title.
            PendingIntent contentIntent = PendingIntent.getActivity (context, 3, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nb.setContentIntent (contentIntent);
        }

        // 4.顯示Notification
        nm.notify(5020, nb.build());
    }

    /**
     * 隱藏Notification
     * @param context Context
     */
    public static void hideNotification(Context context) {

        AxDebug.error(TAG,"hideNotification");
        // Cancels id 5020, the same id that showNotification passes to notify.
        MyUniqueID.setOreoNotificationMgr(context, 4014).cancel (5020);
    }

    /**
     * 取消Notification
     * @param context Activity Context
     */
    private void cancelNotification( Context context ) {

        // Besides removing the notification, the flag and the icon color are reset so the next tap
        // on the notify button enables it again.
        hideNotification( context );
        isEnableNotifyStatusBar = false;

        AxImageView oBtnNotify = btnNotify.get();
        if( oBtnNotify != null ) {
            oBtnNotify.setIconColor( MyTheme.getColor( this, R.color.white ) );
        }
    } //... end of cancelNotification

    /**
     * Init Notification
     * @param iSongIndex 目前的音樂的索引
     */
    private void initNotification( int iSongIndex ) {

        //--- Notification
        showNotification(this, iSongIndex);

        // The icon is highlighted and the flag set even when showNotification returned without
        // posting, for example on Android 8.0 and later.
        AxImageView oBtnNotify = btnNotify.get();
        if( oBtnNotify != null ) {
            oBtnNotify.setIconColor( MyTheme.getColor( this, mHighlightColorID ) );
        }
        isEnableNotifyStatusBar = true;

    }
    //endregion ==============================================================================
    
    //region ============================================================================== Player
    /**
     * 處理清除播放相關資料
     */
    public static void clearPlayer() {

        // The shared state is cleared before the player is touched, so it is reset even if the
        // player calls below throw.
        currentSongIndex = -1;
        currentSongPath  = "";
        isStartSuccess   = false;

        try {
            // stop is only attempted on a player that has finished preparing and is playing.
            if( player != null && !isPreparing ) {
                if( player.isPlaying() ) {
                    player.stop();
                }
            }


            //--- 停留在idle state
            player.reset();

            //--- 停留在end state
            player.release();
            // If player is null, reset throws and the catch absorbs it, so clearPlayer also
            // completes when no player exists.
            player = null;
        } catch (Exception e) {
            //--- ignore for force
        }

        // Marks the next player as not ready, so the timer and click handlers leave it alone until
        // a later onPrepared clears the flag.
        isPreparing = true;
    }

    /**
     * 產生Player物件，並且記錄物件位置
     *
     * @param context 來源context（通常為activity）
     */
    private void createPlayer( Context context ) {

        // The previous player is released first, so at most one MediaPlayer is held through the
        // static field.
        if( player!= null ) {
            player.reset();
            player.release();
            player = null;
        }

        //--- 產生Player
        player = new MediaPlayer();
        // Android 8.0 and later take AudioAttributes for music and media use; older versions get
        // the music stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //--- 從8開始使用新的Audio Attribute
            player.setAudioAttributes( new AudioAttributes
                    .Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            );
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

    }
    //endregion ==============================================================================
    /**
     * 檢查索引值是否過界
     *
     * @param context Context
     * @param iIndex 目前的音樂的索引
     * @return 是否過界
     */
    private static boolean invalidIndex(Context context, int iIndex ) {

        // Only the upper end and emptiness are checked: with three items, index 3 gives true and
        // index 2 gives false, and with an empty list every index gives true. The list is fetched
        // twice here.
        return iIndex >= ListenSongsProvider.getSongsTitleAndPathList(context).size() || ListenSongsProvider.getSongsTitleAndPathList(context).size() == 0;
    }

    //region ============================================================================== UI
    /**
     * 設定章節聖經內容網頁
     *
     * @param sSongFilePath 章節聖經HTML檔案路徑
     */
    private void setBibleHtml( String sSongFilePath ) {

        Log.i(TAG, "load Bible Html:" + sSongFilePath);

        //--- Convert Song Path
        //  從字串中最後一個斜線後至最後一個"."之前的字串
        String[] arFileInfo = sSongFilePath.substring(sSongFilePath.lastIndexOf("/") + 1, sSongFilePath.lastIndexOf(".")).split("_");

        MyEBCV vCurrentEBCV = new MyEBCV();
        String sVerseList = "";

        //--- Get Edition From Preference
        String sEdition = "";
        // An app language of "CN" selects the "sc" edition; every other value selects "tc".
        String sAppLang = MyBasePref.getString( this, R.string.gxKeyLang, "");
        if( sAppLang.equalsIgnoreCase("CN") ) {
            // 簡體中文
            sEdition = "sc";
        } else {
            // 傳統中文
            sEdition = "tc";
        }
        // 檢查是否有指定的聖經內容
        if(!MyDB.isReadyToUseEditionCodeOrSystemFile( sEdition ) ) {
            // 改為傳統
            sEdition = "tc";
        }

        // By this point the edition is "tc" whenever the edition chosen above has no data ready in
        // MyDB.
        vCurrentEBCV.edition = sEdition;
        vCurrentEBCV.bookNbr = Integer.parseInt( arFileInfo[1] );
        vCurrentEBCV.chapterNbr = Integer.parseInt( arFileInfo[2] );
        // Reading starts at verse 1, so the records cover the chapter from its start.
        vCurrentEBCV.verseNbr = 1;

        int records = MyEBCV.getRecordsTillEndOfChapter( vCurrentEBCV ) + 1;

        // Each record becomes one paragraph with a grey superscript "chapter:verse" prefix, such
        // as "3:16", followed by the verse text.
        List<ContentValues> vChapterList = MyDB.getDB().getScriptureRecords(vCurrentEBCV, records);
        for ( ContentValues v1:vChapterList ) {

            String sVerseContent = MyDB.getRecordContent( v1 );

            sVerseList += "<p><font color=\"#666362\"><sup>"+ v1.getAsInteger("ChapterNbr").intValue() +":"+ v1.getAsInteger("VerseNbr").intValue() + "</font></sup> " + sVerseContent + "</p>";
        }

        String sWebViewHtml = "<html><body>" + sVerseList + "</body></html>";

        //--- Scaling, Scrollbar, Move In
        Animation newAnim = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);

        // The WebView is used without a null check, so if the page is gone this throws to the
        // caller.
        WebView oWebView = songWebView.get();
        oWebView.setLongClickable( false );
        oWebView.getSettings().setBuiltInZoomControls( false );
        oWebView.getSettings().setDefaultTextEncodingName("utf-8");
        // The preference value is used when set; otherwise the size comes from the font_size_web
        // dimension.
        oWebView.getSettings().setDefaultFontSize( getFontSize("prefListenWebFontSize") );
        oWebView.startAnimation(newAnim);
        // With a null base URL the HTML is loaded as inline data.
        oWebView.loadDataWithBaseURL(null, sWebViewHtml, "text/html", "UTF-8", null);
        oWebView.setVisibility( View.VISIBLE );

    } //... end of setBibleHtml

    /**
     * 設定AutoScroll按鈕狀態
     *
     * @param bEnabled    是否致能
     * @param bShowNotice 是否要發出通知
     */
    private void setBtnAutoScroll(Boolean bEnabled, boolean bShowNotice) {

        // Updates the field, shows a toast only when asked, repaints the icon and always stores
        // the new value in the preference.
        if( bEnabled) {
            isEnableAutoScroll = true;
            if( bShowNotice )
                AxToast.toast( AxToast.MsgType.ENABLE, songActivity.get(), R.string.ListenAutoRollEnabled );

            btnAutoScroll.get().setIconColor( MyTheme.getColor( this, mHighlightColorID ) );
        } else {
            isEnableAutoScroll = false;
            if( bShowNotice ) {
                AxToast.toast( AxToast.MsgType.DISABLE, songActivity.get(), R.string.ListenAutoRollDisabled );
            }
            btnAutoScroll.get().setIconColor( MyTheme.getColor( this, R.color.white ) );
        }

        //--- Preference
        AxTools.setPrefBoolean("prefListenAutoScroll", isEnableAutoScroll);
    }

    /**
     * 設定Repeat按鈕狀態
     *
     * @param bEnabled    是否致能
     * @param bShowNotice 是否要發出通知
     */
    private void setBtnRepeat( Boolean bEnabled, boolean bShowNotice ) {

        // Enabling repeat also switches shuffle off in the field, the preference and the icon;
        // disabling repeat leaves shuffle untouched.
        if( bEnabled ) {
            //--- Repeat模式時，關閉Shuffle功能
            isEnableRepeat  = true;
            isEnableShuffle = false;
            //--- Preference
            AxTools.setPrefBoolean("prefListenShuffle", false);

            if( bShowNotice )
                AxToast.toast( AxToast.MsgType.ENABLE, songActivity.get(), R.string.ListenRepeatEnabled );
            btnRepeat.get().setIconColor( MyTheme.getColor( this, mHighlightColorID ) );
            btnShuffle.get().setIconColor( MyTheme.getColor( this, R.color.white ) );
        } else {
            isEnableRepeat = false;

            if( bShowNotice ) {
                AxToast.toast( AxToast.MsgType.DISABLE, songActivity.get(), R.string.ListenRepeatDisabled );
            }
            btnRepeat.get().setIconColor( MyTheme.getColor( this, R.color.white ) );
        }

        //--- Preference
        AxTools.setPrefBoolean("prefListenRepeat", isEnableRepeat);
    }

    /**
     * 設定Shuffle按鈕狀態
     *
     * @param bEnabled    是否致能
     * @param bShowNotice 是否要發出通知
     */
    private void setBtnShuffle( Boolean bEnabled, boolean bShowNotice ) {

        // Enabling shuffle also switches repeat off in the field, the preference and the icon;
        // disabling shuffle leaves repeat untouched.
        if( bEnabled ) {
            //--- Shuffle模式時，關閉Repeat功能
            isEnableShuffle = true;
            isEnableRepeat  = false;
            //--- Preference
            AxTools.setPrefBoolean("prefListenRepeat", false);

            if( bShowNotice ) {
                AxToast.toast( AxToast.MsgType.ENABLE, songActivity.get(), R.string.ListenShuffleEnabled );
            }
            btnRepeat.get().setIconColor( MyTheme.getColor( this, R.color.white ) );
            btnShuffle.get().setIconColor( MyTheme.getColor( this, mHighlightColorID ) );
        } else {
            isEnableShuffle = false;
            if( bShowNotice ) {
                AxToast.toast( AxToast.MsgType.DISABLE, songActivity.get(), R.string.ListenShuffleDisabled );
            }
            btnShuffle.get().setIconColor( MyTheme.getColor( this, R.color.white ) );
        }

        //--- Preference
        AxTools.setPrefBoolean("prefListenShuffle", isEnableShuffle);
    }

    /**
     * 讀取字型大小
     *
     * @param key Preference名稱
     * @return 字型大小
     */
    private int getFontSize( String key ) {
        int iFontSize = AxTools.getPrefInt(key, 0);
        // A stored 0 means no size was saved, so the resource default is used.
        if( iFontSize == 0 ) {
            iFontSize = getFontSizeFromResource();
        }
        return iFontSize;
    }

    /**
     * 讀取系統資源取得字型大小
     *
     * @return 字型大小
     */
    private int getFontSizeFromResource() {

        // getDimension returns pixels for the current display, and the cast drops the fraction.
        return (int) this.getResources().getDimension(R.dimen.font_size_web);
    }

    //endregion ==============================================================================
    /**
     * 設定目前播放章節標題與內容
     *
     * @param context UI Thread context
     * @param iSongIndex 目前的音樂的索引
     */
    private void updateSongUI( Context context, int iSongIndex ) {

        // The UI is bound lazily, because the play page may not have existed when the service
        // started.
        if( !isBindSuccess ) {
            isBindSuccess = bindUI();
        }

        //--- 需要確認再次檢查
        if( !isBindSuccess )
            return;

        // An out-of-range index or a vanished title label leaves the UI as it is.
        if( invalidIndex( context, iSongIndex ) ) {
            return;
        } else if( songTitleLabel.get() == null )
            return;

        //- 設定目前播放章節標題與內容
        CharSequence songTitle = (CharSequence) ListenSongsProvider.getSongsTitleAndPathList(context).get(iSongIndex).get("songTitle");
        //- 設定標題
        songTitleLabel.get().setText(songTitle);
        //--- 設定章節主要內容
        setBibleHtml( ListenSongsProvider.getSongsTitleAndPathList(context).get(iSongIndex).get("songPath") );

        //--- 需要在設定完UI後檢查。有需要再顯示。
        if (!isPreparing && player.isPlaying() ) {
            // The play/pause icon is chosen after the content is set, from the player's real
            // state; a player that is still preparing shows the play icon.
            btnPlay.get().setToggleImage(R.drawable.ic_media_pause);
        } else {
            btnPlay.get().setToggleImage(R.drawable.ic_media_play);
        }
    } //... end of updateSongUI

    //endregion ============================================================================== UI

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // empty for override event
    }

    /**
     * When user starts moving the progress handler
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        progressBarHandler.removeCallbacks(mUpdateTimeTask);
    }
    /**
     * When user stops moving the progress handler
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        progressBarHandler.removeCallbacks(mUpdateTimeTask);

        // Callbacks were already removed above, so a seek the guards reject leaves the update loop
        // stopped until updateProgressBar runs again.
        if( !isStartSuccess) {
            return;
        }

        if( player == null || isPreparing) {
            return;
        }

        int totalDuration = player.getDuration();
        // Converts the bar position into a millisecond position against the file's total duration;
        // onPrepared sets the bar's maximum to 100.
        int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

        // forward or backward to certain seconds
        player.seekTo(currentPosition); //移到目前指定位置

        // update timer progress again
        updateProgressBar();
    }

    /**
     * 將進度列設定為有效，並且請求100ms後再回報進度
     */
    private void updateProgressBar() {

        // The first refresh runs 100 ms after the call; after that the task reposts itself every
        // 1000 ms.
        if( !isStartSuccess ) {
            return;
        }
        progressBarHandler.postDelayed( mUpdateTimeTask, 100);
    }

    /**
     * Runnable updating time labels, progress bar and auto scroll
     */
    private final Runnable mUpdateTimeTask = new Runnable() {

        // Returning without reposting ends the loop; it only restarts through updateProgressBar,
        // from onPrepared or after a seek.
        @Override
        public void run() {

            if( !isStartSuccess || player == null || isPreparing) {
                return;
            }

            try {
                //--- Displaying Total duration time
                long totalDuration = player.getDuration();
                //--- Displaying time completed playing
                long currentDuration = player.getCurrentPosition();

                //--- 重新嘗試bind UI
                if( !isBindSuccess ) {
                    // Binding is retried here in case the page appeared after playback began.
                    isBindSuccess = bindUI();
                }

                //--- 需要確認再次檢查
                if( !isBindSuccess || songTotalDurationLabel.get() == null) {
                    // Returning here also skips the repost, so the loop stops while the page is
                    // unbound.
                    return;
                }

                songTotalDurationLabel.get().setText( ""+utils.milliSecondsToTimer(totalDuration) );
                songCurrentDurationLabel.get().setText( ""+utils.milliSecondsToTimer(currentDuration) );

                // Updating progress bar
                int progress = utils.getProgressPercentage(currentDuration, totalDuration);
                songProgressBar.get().setProgress(progress);

                //--- 設定章節主要內容自動捲動
                if( isEnableAutoScroll ) {
                    WebView oWebView = songWebView.get();
                    int iHeight = oWebView.getHeight()/2;
                    // Scroll target: with a view height of 800 (iHeight 400), content height 2000
                    // at scale 1.0 and progress 50, (2000 - 400 + 400) * 50 / 100 - 400 gives 600.
                    // At progress 0 the result is -400.
                    int iScroll = ((int) (oWebView.getContentHeight() * oWebView.getScale()) - iHeight + iHeight) * progress / 100 - iHeight;
                    songWebView.get().scrollTo(0, iScroll);
                }

                //--- Running this thread after 1 second
                progressBarHandler.postDelayed( this, 1000);

            } catch (IllegalStateException e) {
                // Both catch blocks skip the postDelayed above, so any exception ends the update
                // loop until updateProgressBar is called again.
                e.printStackTrace();
            //--- NullPointerException
            } catch ( Exception ex ) {
                AxDebug.fix(TAG,"UpdateDuration="+ex.getMessage());
            }

        } //... end of run
    }; //... end of variable mUpdateTimeTask

    //region ============================================================================== Callback
    /**
     * On Start Command
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread, so handleWork and the playSong calls inside it run there too.
        AxDebug.error(this,intent==null?"NULL intent":"WITH intent");
        super.onStart(intent, startId);
        handleWork( intent );

        // On Android 8.0 and later the service asks to stop itself right after handling the
        // intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopSelf();
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }

    /**
     * On Destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The song index and path are reset even though the player is handled below.
        currentSongIndex = -1;
        currentSongPath = "";

        //--- Handler
        progressBarHandler.removeCallbacks(mUpdateTimeTask);

        Log.i(TAG,"Player Service Stopped");

        //--- 停止播放
        if( player != null ) {
            try {
                // stop is only called on a prepared, playing player; release runs in every case,
                // and any exception is logged and ignored.
                if( !isPreparing && player.isPlaying() )
                    player.stop();

                //--- 停留在end state
                player.release();
            } catch ( Exception e ) {
                AxDebug.fix(this,"Media Player Release error");
            }
            // player is set to null and isPreparing to true here, even when release threw.
            player = null;
            isPreparing = true;
         }

    }

    @Override
    public void onCompletion(MediaPlayer oPlayer) {

        // A completion that arrives after clearPlayer, or with an empty list, starts nothing.
        if (!isStartSuccess || oPlayer == null) {
            return;
        } else if( ListenSongsProvider.getSongsTitleAndPathList(this).size() == 0) {
            return;
        }

        // check for repeat is ON or OFF
        if (isEnableRepeat) {
            // repeat is on play same song again
            playSong(currentSongIndex);
        } else if (isEnableShuffle) {
            // shuffle is on - play a random song
            Random rand = new Random();
            // Picks a uniform index in [0, size), which may be the chapter that just finished.
            currentSongIndex = rand.nextInt(ListenSongsProvider.getSongsTitleAndPathList(this).size());
            playSong(currentSongIndex);
        } else {
            // no repeat or shuffle ON - play next song
            if (currentSongIndex < ListenSongsProvider.getSongsTitleAndPathList(this).size() - 1) {
                // The prepared callback receives its own index, so updating currentSongIndex after
                // the call still leaves the player and the field in step; with five items, index 4
                // wraps to 0.
                playSong(currentSongIndex + 1);
                currentSongIndex = currentSongIndex + 1;
            } else {
                // play first song
                playSong(0);
                currentSongIndex = 0;
            }
        }
    }

    /**
     * Listening to button click event
     *
     * @param view 來源view
     */
    @Override
    public void onClick(View view) {
        //---
        if( ListenSongsProvider.getSongsTitleAndPathList(view.getContext()).size() == 0 ) {
            // With no files, every button only shows an error toast.
            AxToast.toast( AxToast.MsgType.ERROR, songActivity.get(), R.string.ListenNoPlayFile);
            return;
        } else if( !isStartSuccess || btnPlay.get() == null ) {
            // Clicks are ignored before handleWork has run or once the page's play button is gone.
            return;
        } else if( player != null && !isPreparing ) {
            int iDuration=0;
            try {
                iDuration = player.getDuration();
            } catch (Exception ex) {
                //--- 不處理
            }

            // When a ready player reports a duration of 0 or less, or of one hour (3600000 ms) or
            // more, every button is ignored. If getDuration throws, iDuration stays 0 and the
            // click is ignored as well.
            if( iDuration == -1 || iDuration <=0 || iDuration >= 3600000) {
                AxDebug.error(TAG, "File Duration=" + iDuration);
                return;
            }
        }
        switch (view.getId()) {
            //--- Play or Pause
            case R.id.xmlPagePlayPlay:

                // With nothing selected, play starts the first chapter.
                if (currentSongIndex == -1) {
                    // not playing any song, starts 1st song
                    if (ListenSongsProvider.getSongsTitleAndPathList(this).size() > 0) {
                        //--- Start playing chapter
                        playSong(0);
                        currentSongIndex = 0;
                    }
                } else if( player != null && !isPreparing){
                    if (player.isPlaying()) {
                        player.pause();
                        // Changing button image to play button
                        btnPlay.get().setToggleImage(R.drawable.ic_media_play);
                    } else {
                        player.start();
                        //- Changing button image to pause button
                        btnPlay.get().setToggleImage(R.drawable.ic_media_pause);

                        //--- Notification
                        initNotification(currentSongIndex);
                    }
                }
                break;
            //--- Play Next
            case R.id.xmlPagePlayNext:
                // check if next song is there or not
                if (currentSongIndex < (ListenSongsProvider.getSongsTitleAndPathList(view.getContext()).size() - 1)) {
                    //--- Start playing next chapter
                    playSong(currentSongIndex + 1);
                    currentSongIndex += 1;
                } else {
                    //--- Start playing the first chapter
                    playSong(0);
                    currentSongIndex = 0;
                }
                break;
            //--- Play Previous
            case R.id.xmlPagePlayPrevious:
                // Previous wraps around: index 0 goes to the last item.
                if (currentSongIndex > 0) {
                    //--- Start playing previous chapter
                    playSong(currentSongIndex - 1);
                    currentSongIndex -= 1;
                } else {
                    //--- Start playing the last chapter
                    playSong(ListenSongsProvider.getSongsTitleAndPathList(view.getContext()).size() - 1);
                    currentSongIndex = ListenSongsProvider.getSongsTitleAndPathList(view.getContext()).size() - 1;
                }
                break;
            //--- 設定章節主內容網頁自動捲動
            case R.id.xmlPagePlayAutoScroll:
                // Each toggle flips the current state and shows a toast, because it was requested
                // by the user.
                setBtnAutoScroll( !isEnableAutoScroll, true );
                break;
            //--- Change Repeat button Status
            case R.id.xmlPagePlayRepeat:
                setBtnRepeat( !isEnableRepeat, true );
                break;
            //--- Change Shuffle button Status
            case R.id.xmlPagePlayShuffle:
                setBtnShuffle( !isEnableShuffle, true );
                break;
            // Increase the font size
            case R.id.xmlPagePlayFontLarger:
                // Each step grows the font by 4 and stores it, so setBibleHtml uses the new size
                // for the next chapter.
                WebView oWebView1 = songWebView.get();
                int iFontSize = oWebView1.getSettings().getDefaultFontSize();
                if( iFontSize < MAX_PIXELS ) {
                    oWebView1.getSettings().setDefaultFontSize(iFontSize+4);
                    AxTools.setPrefInt("prefListenWebFontSize", iFontSize+4);
                }
                break;
            // Decrease the font size
            case R.id.xmlPagePlayFontSmaller:
                // Each step shrinks the font by 4 and stores it in the same preference.
                WebView oWebView2 = songWebView.get();
                int iFontSize2 = oWebView2.getSettings().getDefaultFontSize();
                if( iFontSize2 > MIN_PIXELS ) {
                    oWebView2.getSettings().setDefaultFontSize(iFontSize2-4);
                    AxTools.setPrefInt("prefListenWebFontSize", iFontSize2-4);
                }
                break;
            // Forward 5 seconds
            case R.id.xmlPagePlayForward:
                // get current song position
                if( player != null && !isPreparing) {
                    // Forward adds 5000 ms, clamped to the duration: at 58000 of 60000 it seeks to
                    // 60000.
                    int currentPosition = player.getCurrentPosition();
                    // check if seekForward time is lesser than song duration
                    if (currentPosition + 5000 <= player.getDuration()) {  //多5s
                        // forward song
                        player.seekTo(currentPosition + 5000);
                    } else {
                        // forward to end position
                        player.seekTo(player.getDuration());
                    }
                }
                break;
            // Backward 5 seconds
            case R.id.xmlPagePlayReverse:
                // get current song position
                if(player!=null && !isPreparing) {
                    // Backward subtracts 5000 ms, clamped at 0: at 3000 it seeks to 0.
                    int currentPosition = player.getCurrentPosition();
                    // check if seek_to time is greater than 0 sec
                    if (currentPosition - 5000 >= 0) {
                        // backward song
                        player.seekTo(currentPosition - 5000);
                    } else {
                        // backward to starting position
                        player.seekTo(0);
                    }
                }
                break;
            // Volume goes through AudioManager on the music stream and shows the system volume UI,
            // so it changes device volume, not player volume.
            case R.id.xmlPagePlayVolLarger:
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case R.id.xmlPagePlayVolSmaller:
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            // The notification can only be enabled once some chapter has been selected (index 0 or
            // higher).
            case R.id.xmlPagePlayNotify:
                if( isEnableNotifyStatusBar ) {
                    AxToast.toast( AxToast.MsgType.DISABLE, songActivity.get(), R.string.ListenNotifyDisabled );
                    cancelNotification(this);
                } else {
                    if( currentSongIndex >= 0 ) {
                        AxToast.toast( AxToast.MsgType.ENABLE, songActivity.get(), R.string.ListenNotifyEnabled);
                        initNotification(currentSongIndex);
                    } else {
                        AxToast.toast( AxToast.MsgType.ERROR, songActivity.get(), R.string.ListenNotifyError);
                    }
                }
                break;
            default:
                break;
        } //... end of switch
    }

    /**
     * Function to play a song
     * @param songIndex - index of song
     */
    private void playSong(int songIndex) {

        // playSong only runs after handleWork has set isStartSuccess.
        if( !isStartSuccess ) {
            Log.e(TAG,"No playSong as init failure");
            return;
        }

        //--- 檢查Index是否過界
        if( invalidIndex( this, songIndex ) ) {
            // An index past the end marks the service as not started, which stops later clicks,
            // seeks and timer runs until handleWork runs again.
            isStartSuccess = false;
            return;
        }

        //--- Let them load UI first
        if( !bindUI() ) {
            Log.e(TAG,"Cannot bind UI");
            return;
        }

        try {
            // Any previous player is released here, so a chapter that was playing stops before the
            // new one prepares.
            createPlayer( this );

            currentSongPath = ListenSongsProvider.getSongsTitleAndPathList(this).get(songIndex).get("songPath");

            //--- 當playback到結束的時候
            player.setOnErrorListener(this);
            // The service receives completion and error callbacks, which drive repeat, shuffle,
            // advance and replay.
            player.setOnCompletionListener(this);

            // The service is kept in a local variable because inside the anonymous listener "this"
            // is the listener, not the service.
            ListenPlayerService service = this;

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer preparedPlayer) {

                    // The flag is cleared before start, so that updateSongUI and the timer, which
                    // check it, may query the player.
                    isPreparing = false;
                    player.start();

                    updateSongUI(service, songIndex);
                    // The progress bar is only initialised when the page's bar still exists;
                    // otherwise the case is just logged.
                    if (songProgressBar == null) {
                        Log.e(TAG,"songProgressBar is NULL");
                    } else if (songProgressBar.get() == null) {
                        Log.e(TAG,"songProgressBar.get() is NULL");
                    } else {
                        //--- Init Progress Bar
                        songProgressBar.get().setProgress(0);
                        // A maximum of 100 makes the bar a percentage, which matches
                        // getProgressPercentage and the "/ 100" in the scroll formula.
                        songProgressBar.get().setMax(100);
                    }
                    //--- Updating progress bar
                    updateProgressBar();

                    //--- Notification
                    initNotification(songIndex);
                    Log.i(TAG, "isPreparing END");
                }
            });

            // The stored path is opened as a local file through a file Uri.
            File file = new File(currentSongPath);

            try {
                // isPreparing is set before preparation starts; prepareAsync returns at once, and
                // onPrepared runs later.
                isPreparing = true;
                player.setDataSource(this, Uri.fromFile(file));
                player.prepareAsync();
            } catch (IOException e) {
                // An IOException from setDataSource is only printed, so the player stays
                // unprepared and isPreparing stays true.
                e.printStackTrace();
            }

        } catch (Exception ee) {
            // ignored
        }

    } //... end of playSong
    /**
     * Logs the error code with the current path. If a chapter is selected and the player was
     * already prepared, that chapter is started again and true is returned; otherwise false is
     * returned, which makes MediaPlayer call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer oPlayer, int what, int extra) {

        if( what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ) {
            AxDebug.fix(TAG,"What:ServerDied"+extra+" "+currentSongPath);
        } else if ( what == MediaPlayer.MEDIA_ERROR_UNKNOWN ) {
            AxDebug.fix(TAG,"What:Unknown"+extra+" "+currentSongPath);
        } else {
            AxDebug.fix(TAG, "What:"+what+" Extra:"+extra+" "+currentSongPath);
        }

        // Errors during preparation are not retried, so a file that fails to prepare is not
        // replayed in a loop.
        if( currentSongIndex != -1 && !isPreparing) {
            try {
                //--- Play the current song again
                playSong( currentSongIndex );
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * On HandleWork
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // Runs the same handleWork as onStartCommand, between two log lines.
        AxDebug.error( TAG,"OnHandleWork Start" );
        this.handleWork( intent );
        AxDebug.error( TAG,"OnHandleWork Stop" );
    }
    //endregion ==============================================================================

    /***
     * -------------------------------------------------------------------------------------- handleWork
     */
    private void handleWork( Intent intent ) {
        try {
            // Set first, because playSong refuses to run while it is false.
            isStartSuccess = true;

            // Binding is attempted on every request, so a page opened since the last request is
            // picked up.
            isBindSuccess = bindUI();

            // A null intent creates a player and then clears it, which leaves no player, index -1
            // and isStartSuccess false.
            if (intent == null) {
                createPlayer( this );
                clearPlayer();
                return;
            }

            // A missing extra gives -1.
            int iReceiveIndex = intent.getIntExtra("songIndex", -1 );

            //--- 檢查Index是否過界
            if (invalidIndex(this, iReceiveIndex)) {
                // An index past the end, or an empty list, stops playback and resets all shared
                // state.
                clearPlayer();
            } else if (iReceiveIndex != currentSongIndex) {
                //--- 播放iIndex的章節聖經內容
                playSong(iReceiveIndex);

                //--- Notification
                initNotification(iReceiveIndex);

                // The index is stored only after playSong and initNotification, which both take
                // the index as an argument.
                currentSongIndex = iReceiveIndex;
            } else if (currentSongIndex != -1) {
                //--- 僅更新UI
                updateSongUI(this, currentSongIndex);
            }
        } catch ( Exception e ) {
            // Any failure in this method clears the player and the shared state.
            clearPlayer();
            Log.e(TAG,"isStartFail:"+e.getMessage());
            e.printStackTrace();
        }

    } //... end of handleWork

} //... end of ListenPlayerService
