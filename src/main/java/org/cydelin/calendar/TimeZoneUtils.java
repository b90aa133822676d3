package org.cydelin.calendar;

import android.content.Context;

import java.util.TimeZone;

import org.cydelin.share.AxDebug;

/**
 * Keeps the time zone id the calendar views use. It is read once from the device and cached
 * until reloadTimeZone is called, which the broadcast receiver does when the time or the time
 * zone of the device changes.
 */
public class TimeZoneUtils {
    private static final String TAG = TimeZoneUtils.class.getSimpleName();
    private static String sTimeZone = null;

    private TimeZoneUtils() {
    }

    /**
     * Takes the device zone again (the system has already reset the default zone when it
     * changed).
     */
    public static synchronized void reloadTimeZone() {
        String timeZone = TimeZone.getDefault().getID();
        AxDebug.debug(TAG, "reloadTimeZone " + sTimeZone + " -> " + timeZone);
        sTimeZone = timeZone;
    }

    /**
     * The zone is known at once, so the callback (callers pass null) is never needed.
     */
    static synchronized String getTimeZone(Context context, Runnable callback) {
        if (sTimeZone == null) {
            sTimeZone = TimeZone.getDefault().getID();
        }
        return sTimeZone;
    }
}
