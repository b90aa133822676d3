package org.cydelin.share;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Map;

import org.cydelin.mybase.MyBasePref;

/**
 * Process-wide helpers: the preference store behind get/setPref*, screen units, keyboard, main
 * looper posting, restarts, network state, vibration and small string helpers.
 */
public class AxTools {
    private static final String TAG = AxTools.class.getSimpleName();

    public enum TextSize {
        BASIC, SMALLER
    }

    /**
     * The store behind every get/setPref* call: the same file that MyBasePref and the preference
     * screens use. init sets it up; MyApp.onTerminate clears it.
     */
    public static SharedPreferences mPreferences;
    /**
     * How long callers wait after a preference change before acting on it (milliseconds).
     */
    public static final long RUNNABLE_DELAYED_FOR_SAVE_PREF = 500L;

    private static final long RUN_LATER_DELAY = 100L;
    private static final long RESTART_DELAY = 500L;
    private static final int REQUEST_RESTART = 123456;
    private static final long VIBRATE_MS = 30L;
    private static final float SMALLER_TEXT_RATIO = 0.875f;

    private static Context sContext;

    public static void init(final Context context) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        sContext = (appContext != null) ? appContext : context;
        mPreferences = sContext.getSharedPreferences(MyBasePref.PREF_NAME, Context.MODE_PRIVATE);
    }

    static Context getAppContext() {
        return sContext;
    }

    private static SharedPreferences getPref() {
        // Reopened after MyApp.onTerminate has cleared it.
        if (mPreferences == null && sContext != null) {
            mPreferences = sContext.getSharedPreferences(MyBasePref.PREF_NAME, Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Preferences
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static Map<String, ?> getPrefAll() {
        return getPref().getAll();
    }

    public static boolean getPrefBoolean(final String key, final boolean def) {
        return getPref().getBoolean(key, def);
    }

    public static int getPrefInt(final String key, final int def) {
        return getPref().getInt(key, def);
    }

    public static long getPrefLong(final String key, final long def) {
        return getPref().getLong(key, def);
    }

    public static String getPrefStr(final String key, final String def) {
        return getPref().getString(key, def);
    }

    public static void setPrefBoolean(final String key, final boolean value) {
        getPref().edit().putBoolean(key, value).commit();
    }

    public static void setPrefInt(final String key, final int value) {
        getPref().edit().putInt(key, value).commit();
    }

    public static void setPrefLong(final String key, final long value) {
        getPref().edit().putLong(key, value).commit();
    }

    public static void setPrefStr(final String key, final String value) {
        getPref().edit().putString(key, value).commit();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Screen
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static DisplayMetrics getMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int dp2px(final float dp) {
        return (int) (dp * getMetrics().density + 0.5f);
    }

    @SuppressWarnings("deprecation")
    public static int px2sp(final float px) {
        return (int) (px / getMetrics().scaledDensity + 0.5f);
    }

    public static int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getMetrics().heightPixels;
    }

    /**
     * The screen diagonal in inches.
     */
    public static double diagonal(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final double x = dm.widthPixels / (double) dm.xdpi;
        final double y = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    /**
     * The smaller text size in pixels (seven eighths of the basic size).
     */
    public static float getSmallerTextSize(final Context context) {
        return getBasicTextSize(context) * SMALLER_TEXT_RATIO;
    }

    private static float getBasicTextSize(final Context context) {
        return context.getResources().getDimension(R.dimen.text_size_basic);
    }

    public static void setTextViewSize(final TextSize size, final TextView textView) {
        final Context context = textView.getContext();
        final float px = (size == TextSize.SMALLER) ? getSmallerTextSize(context) : getBasicTextSize(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Keyboard
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static void hideKeyboard(final Activity activity) {
        // Dialogs pass getOwnerActivity(), which is null unless the activity manages the dialog.
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(view);
    }

    public static void hideKeyboard(final View view) {
        final InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(final View view) {
        view.requestFocus();
        final InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Shows the keyboard for view once the panel has been laid out again.
     */
    public static void showKeyboard(final View view, final View panel) {
        panel.post(new Runnable() {
            @Override
            public void run() {
                showKeyboard(view);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Main looper
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Runs on the main looper after the current message and a short delay.
     */
    public static void runLater(final Runnable runnable) {
        runLater(RUN_LATER_DELAY, runnable);
    }

    public static void runLater(final long delayMillis, final Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /**
     * Runs on the main looper right after the current message.
     */
    public static void runFollow(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Activities and process
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Starts the target in a fresh task as its only activity.
     */
    public static int getTopActivityFlags() {
        return Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    }

    /**
     * Starts the launcher activity in a fresh task, finishes activity (may be null), then ends this
     * process, so the relaunch is a new start (MyDB.init imports and reads its settings only once a process).
     */
    public static void restartApp(final Context context, final Activity activity, final String reason) {
        AxDebug.warn(TAG, "restartApp: " + reason);
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(getTopActivityFlags());
            context.startActivity(intent);
        }
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Arms an alarm that starts activityClass shortly, then ends this process.
     */
    public static void restartProcessWithDelay(final Context context, final Class<?> activityClass) {
        AxDebug.warn(TAG, "restartProcessWithDelay: " + activityClass.getSimpleName());
        final Intent intent = new Intent(context, activityClass);
        intent.addFlags(getTopActivityFlags());
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_RESTART, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY, pendingIntent);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void killAllFragments(final FragmentManager fragmentManager) {
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Detaches the drawables of view and its children and empties its groups, so they can be freed.
     */
    public static void unbindDrawables(final View view) {
        if (view == null) {
            return;
        }
        final Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Device
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isOnline(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        final NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @SuppressWarnings("deprecation")
    public static void vibrate(final Context context) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATE_MS);
        }
    }

    /**
     * Free bytes on the internal data partition.
     */
    public static long getFreeInternalMemory() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    /**
     * Free bytes on the shared external storage.
     */
    @SuppressWarnings("deprecation")
    public static long getFreeExternalMemory() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    /**
     * Available system RAM in bytes.
     */
    public static long getFreeSystemMemory() {
        final ActivityManager am = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.availMem;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Strings and numbers
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Pads value with leading zeros to length digits: padZero(5, 2) gives "05".
     */
    public static String padZero(final int value, final int length) {
        final StringBuilder sb = new StringBuilder(String.valueOf(value));
        while (sb.length() < length) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * The number formed by the digits of str ("ch. 12" gives 12); 0 when it has none or they
     * are too many for an int.
     */
    public static int getDigits(final String str) {
        final String digits = str.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The code of the first character of str.
     */
    public static int char2unicode(final String str) {
        return str.charAt(0);
    }

    /**
     * The first (isLeft) or last length characters of str; with addDots, "..." marks the cut.
     */
    public static String getStrLeftRight(final String str, final short length, final boolean isLeft,
                                         final boolean addDots) {
        if (str.length() <= length) {
            return str;
        }
        final String dots = addDots ? "..." : "";
        return isLeft ? str.substring(0, length) + dots : dots + str.substring(str.length() - length);
    }

    /**
     * value kept within min and max.
     */
    public static int getValueBetweenMaxMin(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Removes every tag ("<...>") from html.
     */
    public static String removeAllHtmlBracket(final String html) {
        return html.replaceAll("<[^>]*>", "");
    }
}
