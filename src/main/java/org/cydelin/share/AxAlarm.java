package org.cydelin.share;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Daily alarms: each id gets an explicit broadcast with the action "AxAlarm_" + id to the given
 * receiver, every day at the set time.
 */
public class AxAlarm {
    private static final String TAG = AxAlarm.class.getSimpleName();
    private static final String ACTION_PREFIX = "AxAlarm_";

    private static PendingIntent getPendingIntent(final Context context, final int id, final Class<?> receiverClass) {
        final Intent intent = new Intent(context, receiverClass);
        intent.setAction(ACTION_PREFIX + id);
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arms the daily alarm id at hour:minute (today if that time is still ahead, else tomorrow),
     * replacing an earlier one with the same id.
     */
    public static void alarmOn(final int hour, final int minute, final Context context, final int id,
                               final Class<?> receiverClass) {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        final PendingIntent pendingIntent = getPendingIntent(context, id, receiverClass);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
        AxDebug.info(TAG, "alarmOn " + ACTION_PREFIX + id + " at " + hour + ":" + minute);
    }

    public static void alarmOff(final Context context, final int id, final Class<?> receiverClass) {
        final PendingIntent pendingIntent = getPendingIntent(context, id, receiverClass);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        AxDebug.info(TAG, "alarmOff " + ACTION_PREFIX + id);
    }
}
