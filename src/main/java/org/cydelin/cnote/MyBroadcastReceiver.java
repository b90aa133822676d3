package org.cydelin.cnote;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.cydelin.calendar.TimeZoneUtils;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyTime;
import org.cydelin.myclass.MyUniqueID;
import org.cydelin.share.AxAlarm;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;
import org.cydelin.wx.Wx21AppWidgetProvider;
import org.cydelin.wx.Wx23AppWidgetProvider;
import org.cydelin.wx.Wx41AppWidgetProvider;
import org.cydelin.wx.Wx44AppWidgetProvider;
import org.cydelin.wx.Wx55AppWidgetProvider;
import org.cydelin.wx.WxAppWidgetProvider;
import org.cydelin.wx.WxDayProvider;

public class MyBroadcastReceiver extends BroadcastReceiver {
    private static final String URI_SCHEME = "MyBroadcastReceiver";
    private static final String TAG = URI_SCHEME;
    private static final int REQUEST_ALARM_VERSE = 1;
    private static final int REQUEST_UPDATE_WIDGET_CALENDAR = 2;
    private static final int REQUEST_UPDATE_WIDGET_BIBLE = 3;
    private static final int REQUEST_CHECK_NEWS = 4;
    private static final int REQUEST_ALARM_LISTEN = 5;
    public static final int REQUEST_SYNC_OK = 6;
    public static final int REQUEST_SYNC_RESULT = 7;

    private static boolean lastScreenState = true;
    private static boolean screenIsOn = true;
    private static boolean isStopUpdateWidget = false;

    private static BroadcastReceiver mReceiver = null;
    private AsyncCheckNews asyncCheckNews;

    private static Context changeContext (Context context) {
        return context.getApplicationContext();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        MyApp.init(context);

        if (intent == null) {
            AxDebug.warn(this, "onReceive....null");
            return;
        }

        int receiveIntValue = intent.getIntExtra("extraBroadcastStatus", -1);

        String ievent = intent.getAction();

        AxDebug.debug(this, "onReceiveEntry." + ievent);

        if (ievent != null) {
            switch (ievent) {
                case Intent.ACTION_SCREEN_ON:
                    AxDebug.debug(this, "*** onReceive:ScreenIsOn");
                    screenIsOn = true;
                    isStopUpdateWidget = false;
                    setRegularAlarm(context, REQUEST_UPDATE_WIDGET_CALENDAR, true);
                    updateAllWidget(context);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    AxDebug.debug(this, "*** onReceive:ScreenIsOff");
                    screenIsOn = false;
                    isStopUpdateWidget = true;
                    setRegularAlarm(context, REQUEST_UPDATE_WIDGET_CALENDAR, false);
                    break;
                case Intent.ACTION_PACKAGE_ADDED:
                case Intent.ACTION_PACKAGE_FIRST_LAUNCH:
                case Intent.ACTION_BOOT_COMPLETED:
                    AxDebug.debug(this, "*** onReceive:Boot or Added: Call AppWidget");
                    setReceiverOn(context);
                    updateAllWidget(context);
                    setDailyAlarmVerse(context);
                    setDailyAlarmListen(context);
                    break;
                case Intent.ACTION_SHUTDOWN:
                case Intent.ACTION_PACKAGE_REMOVED:
                    AxDebug.debug(this, "*** onReceive:ShutDown or Removed ");
                    setReceiverOff(context);
                    break;
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_TIME_TICK:
                    AxDebug.debug(this, "*** onReceive:TimeChanged");
                    TimeZoneUtils.reloadTimeZone();
                    break;
                case Intent.ACTION_TIMEZONE_CHANGED:
                    AxDebug.debug(this, "*** onReceive:TimeChanged");
                    TimeZoneUtils.reloadTimeZone();
                    setDailyAlarmVerse(context);
                    setDailyAlarmListen(context);
                    break;
                case "AxAlarm_1":
                    AxDebug.debug(this, "*** onDailyGoldSentence");

                    doDailyGoldSentence(context);
                    setDailyAlarmVerse(context);
                    break;
                case "AxAlarm_5":
                    AxDebug.debug(this, "*** onDailyListen Alarm");

                    doDailyListen(context);
                    setDailyAlarmListen(context);
                    break;
                case "AxAlarm_DateChange":
                    AxDebug.debug(this, "*** onDateChange");
                    WxAppWidgetProvider.runFullRefresh(context, "CydelinVerse", Wx21AppWidgetProvider.class);
                    WxAppWidgetProvider.runFullRefresh(context, "CydelinVerse", Wx41AppWidgetProvider.class);
                    break;
                default:
                    // regular alarms carry their request id as extra
                    if (receiveIntValue == REQUEST_ALARM_VERSE) {
                        AxDebug.debug(TAG, "*** onReceive:AlarmVerse");
                        doDailyGoldSentence(context);

                    } else if (receiveIntValue == REQUEST_UPDATE_WIDGET_CALENDAR) { // update for time and date,etc...
                        if (isStopUpdateWidget) { // skip update widget while screen is off
                            AxDebug.debug(TAG, "*** onReceive:UpdateWidget IsStop:On");
                        } else {
                            AxDebug.debug(TAG, "*** onReceive:UpdateWidget IsStop:Off");
                            int appWidgetId = (lastScreenState == screenIsOn ? 548 : 547);

                            WxAppWidgetProvider.broadcastUpdateAppWidget(context, appWidgetId, "ArkistVerse44", Wx44AppWidgetProvider.class);
                            WxAppWidgetProvider.broadcastUpdateAppWidget(context, appWidgetId, "ArkistVerse55", Wx55AppWidgetProvider.class);
                        }

                    } else if (receiveIntValue == REQUEST_UPDATE_WIDGET_BIBLE) { // upgrade for Bible content
                        AxDebug.debug(TAG, "*** onReceive:UpdateWidgetBible");
                        WxAppWidgetProvider.runFullRefresh(context, "CydelinVerse", Wx21AppWidgetProvider.class);
                        WxAppWidgetProvider.runFullRefresh(context, "CydelinVerse", Wx41AppWidgetProvider.class);

                    } else if (receiveIntValue == REQUEST_CHECK_NEWS) {
                        AxDebug.debug(TAG, "*** onReceive:CheckNews");
                        doAppNews(context);

                    } else if (receiveIntValue == REQUEST_ALARM_LISTEN) {
                        AxDebug.debug(TAG, "*** onReceive:AlarmListen");
                        doDailyListen(context);

                    } else {
                        AxDebug.debug(TAG, "*** onReceive:???");

                    }
                    break;
            }
        }
        lastScreenState = screenIsOn;
    }

    private void doAppNews (Context context) {
        context = changeContext(context);
        AxDebug.debug(TAG, "doAppNews");
        if (!AxTools.isOnline(context)) return;
        if (asyncCheckNews == null) {
            asyncCheckNews = new AsyncCheckNews(context);
            asyncCheckNews.execute();
        }
    }

    private void doDailyGoldSentence (Context context) {
        context = changeContext(context);
        AxTools.setPrefStr("prefAlarmDailyCall", "Y");
        String key = "prefAlarmContent" + String.format("%02d", Calendar.getInstance().get(Calendar.DATE));
        String mess = AxTools.getPrefStr(key, "");

        String msg;
        if (mess.equals("")) {
            msg = context.getResources().getString(R.string.MsgReminderVerse);
        } else {
            msg = context.getResources().getString(R.string.WordReminderVerse) + ":" + mess;
        }
        sendNotification(context, msg , REQUEST_ALARM_VERSE, REQUEST_ALARM_VERSE);
    }

    private void doDailyListen (Context context) {
        context = changeContext(context);
        String msg = context.getString(R.string.MsgReminderListen);
        sendNotification(context, msg , 4, 4);
    }

    public static MyEBCV getTodayGoldenEBCV() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DATE);
        String key = String.format("%02d", day);
        String scr = AxTools.getPrefStr("prefAlarmContent" + key, "");
        MyEBCV ebcv = new MyEBCV();

        ebcv.edition = MyDB.getDefaultEditionCode();

        if (scr.equals("")) {
            doGenVerse();

            scr = AxTools.getPrefStr("prefAlarmContent" + key, "");
            if (scr.equals("")) {
                ebcv.bookNbr = 1;
                ebcv.chapterNbr = 1;
                ebcv.verseNbr = 1;
                return ebcv;
            }
        }
        int endPtr = scr.lastIndexOf("]");
        if (endPtr == -1) endPtr = scr.length();

        int colonPtr = scr.lastIndexOf(":", endPtr);
        if (colonPtr == -1) colonPtr = endPtr;

        int startPtr = scr.lastIndexOf(" ", colonPtr);
        if (startPtr == -1) startPtr = 0;

        ebcv.bookNbr = AxTools.getPrefInt("prefAlarmBookNbr" + key, 1);

        try {
            ebcv.chapterNbr = Integer.parseInt(scr.substring(startPtr + 1, colonPtr));
            if (ebcv.verseNbr < 0) ebcv.chapterNbr = 1;
        } catch (Exception e) {
            ebcv.chapterNbr = 1;
        }

        try {
            ebcv.verseNbr = Integer.parseInt(scr.substring(colonPtr + 1, endPtr));
            if (ebcv.verseNbr < 0) ebcv.verseNbr = 1;
        } catch (Exception e) {
            ebcv.verseNbr = 1;
        }

        return ebcv;
    }

    public static String getTodayGoldenSentence(boolean isLarge, boolean isPlay) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DATE);
        String key = String.format("%02d", day);
        String s = AxTools.getPrefStr("prefAlarmContent" + key, "");
        if (s.equals("")) {
            doGenerateRandomVerse(isLarge, isPlay);
            s = AxTools.getPrefStr("prefAlarmContent" + key, "");
        }
        return s;
    }

    public static String getTodayGoldenTitle() {
        String key = String.format("%02d", Calendar.getInstance().get(Calendar.DATE));
        return AxTools.getPrefStr("prefAlarmTitle" + key, "");
    }

    public static void doGenerateRandomVerse(boolean isLarge, boolean isPlay) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Calendar today = Calendar.getInstance();

        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        String sToday = sdf.format(today.getTime());
        String lastGenVerse = AxTools.getPrefStr("prefLastGenVerseDate", "");

        Calendar lastgen = Calendar.getInstance();
        lastgen.set(Calendar.HOUR_OF_DAY, 0);
        lastgen.set(Calendar.MINUTE, 0);
        lastgen.set(Calendar.SECOND, 0);
        lastgen.set(Calendar.MILLISECOND, 0);

        if (!lastGenVerse.equals("")) {
            lastgen.set(Calendar.YEAR, Integer.valueOf(lastGenVerse.substring(0, 4)));
            lastgen.set(Calendar.MONTH, Integer.valueOf(lastGenVerse.substring(4, 6)) - 1);
            lastgen.set(Calendar.DAY_OF_MONTH, Integer.valueOf(lastGenVerse.substring(6)));
        }

        if ((isPlay) || (lastGenVerse.equals("")) || (today.getTimeInMillis() - lastgen.getTimeInMillis()) > 12 * 24 * 60 * 60 * 1000) {
            AxTools.setPrefStr("prefLastGenVerseDate", sToday);
            doGenVerse();
        }
    }

    private static void doGenVerse() {

        String ref = MyDB.getDefaultEditionCode();
        String vse = MyDB.getFreeEditionCodeWithSameLang(ref);
        boolean isSame = ref.equalsIgnoreCase(vse);

        MyDB myDB = MyDB.getDB();
        List<ContentValues> list = myDB.getRandomVerse(vse);
        int x = 0;
        AxDebug.debug(TAG, "doGenVerse:" + ref + "," + list.size());
        for (ContentValues cv :  list) {
            x += 1;
            String scr = MyDB.getRecordContent(cv);

            if (!isSame) {
                MyEBCV n2= new MyEBCV();
                n2.edition = ref;
                n2.bookNbr = cv.getAsInteger("BookNbr");
                n2.chapterNbr = cv.getAsInteger("ChapterNbr");
                n2.verseNbr = cv.getAsInteger("VerseNbr");

                scr = myDB.getScriptureContent(n2);
                scr = scr.substring(scr.indexOf("|") + 1);
            }

            String key = String.format("%02d", x);
            AxTools.setPrefInt("prefAlarmBookNbr" + key, cv.getAsInteger("BookNbr"));
            AxTools.setPrefStr("prefAlarmTitle" + key, cv.getAsString("Type") + "," + cv.getAsString("Key"));
            AxTools.setPrefStr("prefAlarmContent" + key, scr + "[" + cv.getAsString("Abbrev") + " " + cv.getAsInteger("ChapterNbr") + ":" + cv.getAsInteger("VerseNbr") + "]");

        }
    }

    private static PendingIntent getAlarmIntent(Context context, int request_id) {
        context = changeContext(context);
        Intent intent = new Intent(context, MyBroadcastReceiver.class);
        intent.setAction(String.valueOf(request_id));
        Uri data = Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(request_id));
        intent.setData(data);
        intent.putExtra("extraBroadcastStatus", request_id);

        return PendingIntent.getBroadcast(context, request_id, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setRegularAlarm(Context context, int request_id, boolean enabled) {

        Calendar calendar = Calendar.getInstance();

        int intervalMillis = 0;

        switch (request_id) {
            case REQUEST_UPDATE_WIDGET_CALENDAR:
                int refreshTimeInterval = 90;
                intervalMillis = refreshTimeInterval * 1000 * 2;
                break;

            case REQUEST_UPDATE_WIDGET_BIBLE:
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                intervalMillis = 1000 * 60 * 60 * 24;
                break;

            case REQUEST_CHECK_NEWS:
                intervalMillis = 1000 * 60 * 60 * 2;
                break;
        }

        PendingIntent intent = getAlarmIntent(context.getApplicationContext(), request_id);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (enabled) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intervalMillis, intent);
        } else {
            alarmManager.cancel(intent);
        }

        Log.i(TAG, "Alarm.Set Regular Alarm");
    }

    private static Calendar hhmm2Calendar (String hhmm) {
        Calendar alarm_date = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();

        String[] times = hhmm.split(":");
        int hour = Integer.parseInt(times[0]);
        int minute = Integer.parseInt(times[1]);

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        if (alarm_date.getTimeInMillis() > calendar.getTimeInMillis()) {
            calendar.add(Calendar.DATE, 1);
        }

        return calendar;
    }

    private static void setDaily (Context context, int resKeyId, int request_id, int hour, int minute) {

        context = changeContext(context);

        if (resKeyId == R.string.bxKeyAlertSeeVerseTime) {
            if (! MyBasePref.getBool(context, R.string.bxKeyAlertSeeVerseEnable, false))
            {
                AxAlarm.alarmOff(context, request_id, MyBroadcastReceiver.class);
                return;
            }

        } else if (resKeyId == R.string.bxKeyAlertListenTime) {
            if (! MyBasePref.getBool(context, R.string.bxKeyAlertListenEnable, false))
            {
                 AxAlarm.alarmOff(context, request_id, MyBroadcastReceiver.class);
                return;
            }
        }

        AxAlarm.alarmOn(hour, minute, context, request_id, MyBroadcastReceiver.class);
    }

    private static void setDaily (Context context,  int resKeyId, int request_id, int resDefaultId) {
        String time = MyBasePref.getString(context, resKeyId, context.getString(resDefaultId));

        String[] times = time.split(":");
        int hour = Integer.parseInt(times[0]);
        int minute = Integer.parseInt(times[1]);

        setDaily(context, resKeyId, request_id, hour, minute);
    }

    public static void setDailyAlarmVerse(Context context, int hour, int minute) {
        setDaily(changeContext(context), R.string.bxKeyAlertSeeVerseTime, REQUEST_ALARM_VERSE, hour, minute);
    }

    public static void setDailyAlarmListen(Context context, int hour, int minute) {
        setDaily(changeContext(context), R.string.bxKeyAlertListenTime, REQUEST_ALARM_LISTEN, hour, minute);
    }

    public static void setDailyAlarmVerse(Context context) {
        setDaily(changeContext(context), R.string.bxKeyAlertSeeVerseTime, REQUEST_ALARM_VERSE, R.string.bxValueDefaultSeeVerseTime);
    }

    public static void setDailyAlarmListen(Context context) {
        setDaily(changeContext(context), R.string.bxKeyAlertListenTime, REQUEST_ALARM_LISTEN, R.string.bxValueDefaultListenTime);
    }

    public static synchronized void setReceiverOn(Context context) {
        context = changeContext(context);
        if (mReceiver == null) {
            mReceiver = new MyBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(mReceiver, filter);
        }
    }

    public static void setReceiverOff (Context context) {
        context = changeContext(context);
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private static void sendNotification(Context context, String mess, int typeId , int noticeId) {
        AxDebug.warn(TAG, "Popup sendNotification:" + mess);
        context = changeContext(context);

        AxDebug.debug(TAG, "Vibrate");
        AxTools.vibrate(context);

        Intent intent;

        if (typeId == REQUEST_ALARM_VERSE) {
            intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | AxTools.getTopActivityFlags() );

        } else if (typeId == 4) { // listen reminder
            intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | AxTools.getTopActivityFlags() );

        } else {
            intent = new Intent(context, MainActivity.class);
            intent.addFlags(AxTools.getTopActivityFlags() );
        }
        intent.putExtra("extraType", typeId);
        intent.putExtra("extraKey", mess);

        NotificationManager notificationManager = MyUniqueID.setOreoNotificationMgr(context, 4020);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MyUniqueID.getChannelId(4020));

        int iconResId = (typeId == 4 ? R.drawable.app_listen_icon : R.drawable.app_icon_96);

        builder.setTicker(context.getString(R.string.app_name));
        builder.setSmallIcon(iconResId);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconResId));

        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        builder.setContentTitle("[" + (typeId == 4 ? context.getString(R.string.MainBtnListen) : context.getString(R.string.app_name)) + "]");
        builder.setContentText(mess);
        builder.setOngoing(false);
        builder.setPriority(4);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        if (Build.VERSION.SDK_INT >= 26) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);

            PendingIntent pIntent = stackBuilder.getPendingIntent(noticeId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pIntent);
        } else {
            PendingIntent pIntent = PendingIntent.getActivity(context, noticeId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pIntent);
        }
        notificationManager.notify(noticeId, builder.build());

    }

    public static void updateAllWidget (final Context appContext) {

        AxTools.runLater(500L, new Runnable() {
            @Override
            public void run() {
                AxDebug.debug(TAG, "updateAllWidget");
                WxAppWidgetProvider.runFullRefresh(appContext, "ArkistVerse44", Wx44AppWidgetProvider.class);
                WxAppWidgetProvider.runFullRefresh(appContext, "ArkistVerse55", Wx55AppWidgetProvider.class);
                WxAppWidgetProvider.runFullRefresh(appContext, "CydelinVerse", Wx21AppWidgetProvider.class);
                WxAppWidgetProvider.runFullRefresh(appContext, "CydelinVerse", Wx41AppWidgetProvider.class);
                WxAppWidgetProvider.runFullRefresh(appContext, "CydelinDay", Wx23AppWidgetProvider.class);
                WxAppWidgetProvider.runFullRefresh(appContext, "CydelinCalendar", WxDayProvider.class);
            }
        });

    }
    private class AsyncCheckNews extends AsyncTask<Integer, String, String> {

        public final Context mContext;

        public AsyncCheckNews(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(Integer... integers) {
            MyPHP myPHP = MyPHP.getInstance();
            return myPHP.getLatestNews(mContext);
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(String s) {
            try {
                if (s.equals("")) return;

                String[] array = s.split("\u0001");

                try {
                    String mess = array[2];
                    String messDate = array[1];
                    DateFormat sdf = MyTime.sdfYYYYMMDDHHMMSS;
                    Date get = sdf.parse(messDate);

                    String gets = AxTools.getPrefStr("prefLastGetNewsTime", "");
                    boolean isSend = gets.equals("") || get.after(sdf.parse(gets));

                    AxTools.setPrefStr("prefLastGetNewsTime", messDate);

                    if (isSend) {
                        AxDebug.debug(TAG, "I got message [" + mess + "] at " + messDate + " and will send notification");
                        int notifyId = Integer.parseInt(messDate.substring(6, 14));
                        sendNotification(mContext, mess, 2, notifyId);
                    } else {
                        AxDebug.debug(TAG, "News Message is not sent due to [no latest news]");
                    }

                } catch (Exception e) {

                }
            } finally {
                asyncCheckNews = null;
            }
        }

        @Override
        protected void onPreExecute() {
            AxDebug.debug(TAG, "I am checking latest news ....");

        }
    }
}
