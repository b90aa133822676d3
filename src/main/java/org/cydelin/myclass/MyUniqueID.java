/*
 * Supplies the numeric ids the app uses for notification channels, background jobs and
 * notifications, and turns them into platform objects. The channel ids resolve to three real
 * channels, which are created on Android 8.0 and later with an importance picked by the caller's
 * id. Job ids are handed out per service class on first request and kept in a static map for the
 * life of the process, and notification ids come from a static counter. runService and
 * runInForegroundInService use these to start work either as a queued JobIntentService job or as a
 * plain service, and to put a job service in the foreground under the silent channel.
 */
package org.cydelin.myclass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import java.util.HashMap;

import org.cydelin.cnote.R;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBaseJobIntentService;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class MyUniqueID {

    private static final String TAG = MyUniqueID.class.getSimpleName();

    // ChannelID
    public static final int channelMaster = 4013;
    public static final int channelSilent = 4012;
    public static final int channelMybroadcast = 4020;
    public static final int channelAlertActivity = 4021;
    public static final int channelAlertReceiver = 4022;
    public static final int channelNotification = 4023;
    public static final int channelListenPlayerService = 4014;
    public static final int channelMyGmailSyncService = 4015;
    public static final int channelInitAlarmsService = 4016;
    public static final int channelAlertService = 4017;
    public static final int channelDismissAlarmService = 4018;
    public static final int channelSnoozeAlarmService = 4019;

    /**
     * Only the listen player and the silent background work get channels of their own. Every other
     * id resolves to the channelMaster id.
     */
    public static String getChannelId(int channel_id) {
        if (channel_id == channelListenPlayerService || channel_id == channelSilent) {
            return String.valueOf(channel_id);
        } else {
            return String.valueOf(channelMaster);
        }
    }

    /**
     * Names follow the same split as getChannelId: listen player, silent background work, and the
     * app name for every other id.
     */
    public static String getChannelName(Context context, int channel_id) {
        if (channel_id == channelListenPlayerService) {
            return context.getString(R.string.MainBtnListen);
        } else if (channel_id == channelSilent) {
            return context.getString(R.string.backgroundWork);
        } else {
            return context.getString(R.string.app_name);
        }
    }

    public static final NotificationManager setOreoNotificationMgr(Context context, int channel_id) {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.
                NOTIFICATION_SERVICE);
        return setOreoNotificationMgr(manager, context, channel_id);
    }

    /**
     * Below Android 8.0 the manager is returned untouched. Otherwise a channel is registered under
     * the resolved id with LOW importance, DEFAULT for the listen player or HIGH for
     * channelAlertService. Because channelAlertService resolves to the master id, that HIGH
     * importance is requested for the shared master channel.
     */
    public static final NotificationManager setOreoNotificationMgr(NotificationManager manager, Context context, int channel_id) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getChannelName(context, channel_id);
            AxDebug.error(TAG, "getOreoChannel ChannelId=" + channel_id + " " + name);

            int importance = NotificationManager.IMPORTANCE_LOW;
            if (channel_id == channelListenPlayerService) {
                importance = NotificationManager.IMPORTANCE_DEFAULT;
            } else if (channel_id == channelAlertService) {
                importance = NotificationManager.IMPORTANCE_HIGH;
            }
            NotificationChannel mChannel = new NotificationChannel(getChannelId(channel_id), name, importance);
            mChannel.setDescription(name);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);

            manager.createNotificationChannel(mChannel);
        }
        return manager;
    }

    // JobID
    private static final HashMap<String, Integer> jobIdStack = new  HashMap<String, Integer>();
    public static final int jobMyGmailSyncService = 5014;
    public static final int jobWxDayRemoteService = 5015;
    public static final int jobInitAlarmsService = 5016;
    public static final int jobAlertService = 5017;
    public static final int jobDismissAlarmService = 5018;
    public static final int jobSnoozeAlarmService = 5019;
    public static final int jobListenPlayerService = 5020;

    private static int mNextJobId = jobMyGmailSyncService;

    /**
     * Each component class gets one id for the life of the process. mNextJobId is pre-incremented,
     * so the first unseen class gets 5015, the next 5016, and repeat calls return the stored id.
     * The intent must name a component, since its class name is the key.
     */
    public static int getJobId(Intent intent) {

        String key = intent.getComponent().getClassName();
        HashMap<String, Integer> stack = jobIdStack;
        if (stack.containsKey(key)) {
            return stack.get(key);
        } else {
            stack.put(key, ++mNextJobId);
            Log.i(TAG, "Assign job id " + mNextJobId + " to " + key);
            return mNextJobId;
        }
    }

    // NotificationID
    public static final int NOTIFICATION_ID_TODAY_VERSE = 1;
    public static final int NOTIFICATION_ID_NEWS = 2;
    public static final int NOTIFICATION_ID_LISTEN = 3;
    public static final int NOTIFICATION_ID_TODAY_LISTEN = 4;
    public static final int NOTIFICATION_ID_RESTART = 5;

    private static int mNotificationId = NOTIFICATION_ID_TODAY_VERSE;

    /**
     * Post-increment: the first call returns 1, the next 2, and so on for the life of the process.
     */
    public static int getNotificationId() {
        return mNotificationId++;
    }

    /**
     * Shows a foreground notification for the service on Android 8.0 and later and does nothing
     * below that. The notification always goes on the silent channel; channel_id only picks the
     * logged name and, for the listen player, a longer title and a tap target that opens
     * MainActivity.
     */
    public static void runInForegroundInService(MyBaseJobIntentService service, int channel_id) {

        Context context = service.getApplicationContext();
        Log.e("#", "Start runInForegroundInService " + getChannelName(context, channel_id) + " (" +
                service.getClass().getSimpleName() + ")");
        String name = getChannelName(context, channelSilent);
        String id = getChannelId(channelSilent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification notification;
            NotificationChannel channel = new
                    NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.setSound(null, null);
            // This call already registers the silent id with lights and vibration on; the quiet
            // channel built above is registered under the same id right after.
            NotificationManager notificationManager = setOreoNotificationMgr(context, channelSilent);
            notificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.
                    Builder(context, id);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.app_icon_96);
            if (channel_id == channelListenPlayerService) {
                name = context.getString(R.string.MainBtnListen) + " " +
                        context.getString(R.string.backgroundWork);
                builder.setContentTitle(name);

                builder.setPriority(3);
                int code_flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                Intent intent = new Intent(MyApp.getAppContext(), MainActivity.class);
                intent.addFlags(AxTools.getTopActivityFlags());
                // NOTIFICATION_ID_LISTEN serves as the request code, so every call targets the
                // same pending intent, which FLAG_UPDATE_CURRENT updates in place.
                PendingIntent contentIntent = PendingIntent.
                        getActivity(context, NOTIFICATION_ID_LISTEN, intent, code_flag);
                builder.setContentIntent(contentIntent);
            } else {
                builder.setPriority(2);
            }
            builder.setVibrate(null);
            notification = builder.build();

            // getNotificationId gives a new id on each call, so repeated calls post under
            // different ids.
            service.startForeground(
                    getNotificationId(),
                    notification
            );
        }
    }

    /**
     * On Android 8.0 and later the intent is queued as JobIntentService work for its component
     * under jobID; earlier versions start it as a plain service. The newer path needs an intent
     * with an explicit component.
     */
    public static void runService(Context context, Intent intent, int jobID) {

        Log.e("#", "Start runService " + (intent.getComponent() != null &&
                intent.getComponent().getClassName() != null ? intent.getComponent().
                getClassName() : ""));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (jobID == 0) {
                // No job id given: look one up for the intent's component
                jobID = getJobId(intent);
            }

            JobIntentService.enqueueWork(context, intent.getComponent(),
                    jobID, intent);

        } else {
            context.startService(intent);
        }
    }
}
