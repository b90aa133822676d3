/*
 * All state is static. init stores a fallback context for the error report file, and
 * setIsDebugMode sets the two flags that gate debug, info and the dumps. Each log line is tagged
 * through getTag and prefixed with the calling method and line, found by walking the current stack
 * trace. The error report is one file in the app's files directory: setErrorReport appends to it,
 * getErrorReport reads it whole and clearErrorReport deletes it.
 */
package org.cydelin.share;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Logging through android.util.Log. The first argument names the source: a String is the tag
 * itself, a Class or any other object gives its simple class name. debug and info are logged only
 * in debug mode and not in warn-only mode; warn, error and fix always. fix marks a state the code
 * has to correct. The track* calls log usage locally. The error report of the last crashes is kept
 * in a private file.
 */
public class AxDebug {
    private static final String TAG = AxDebug.class.getSimpleName();
    private static final String TRACK_TAG = "AxTrack";
    private static final String ERROR_REPORT_FILE = "ax_error_report.txt";

    /**
     * Defaults to true, so debug and info output is logged until setIsDebugMode turns it off.
     */
    private static boolean sIsDebugMode = true;
    private static boolean sIsShowWarnLevelOnly = false;
    /**
     * Fallback for the error report file when a caller passes a null context; it stays null until
     * init is called.
     */
    private static Context sContext;

    public static void init(final Context context) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // The application context lives as long as the process, so keeping it in a static field
        // holds on to no Activity.
        sContext = (appContext != null) ? appContext : context;
    }

    public static void setIsDebugMode(final boolean isDebugMode, final boolean isShowWarnLevelOnly) {
        sIsDebugMode = isDebugMode;
        sIsShowWarnLevelOnly = isShowWarnLevelOnly;
    }

    private static boolean isDebugLevel() {
        // Warn-only mode wins: with both flags set, debug and info are still dropped.
        return sIsDebugMode && !sIsShowWarnLevelOnly;
    }

    private static String getTag(final Object obj) {
        if (obj == null) {
            return TAG;
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        // A Class and an instance of it give the same tag; for example, passing MyView.class and
        // passing a MyView object both log under "MyView".
        final Class<?> cls = (obj instanceof Class) ? (Class<?>) obj : obj.getClass();
        final String name = cls.getSimpleName();
        // Anonymous classes have no simple name.
        return name.isEmpty() ? cls.getName() : name;
    }

    /**
     * The name of the method that called into AxDebug.
     */
    private static String getCaller() {
        // The first frame whose class is not AxDebug belongs to the caller, so the frames of
        // getCaller and of the level method are skipped.
        final StackTraceElement[] trace = new Throwable().getStackTrace();
        for (StackTraceElement element : trace) {
            if (!element.getClassName().equals(AxDebug.class.getName())) {
                return element.getMethodName() + "(" + element.getLineNumber() + ")";
            }
        }
        // This is reached only if every frame belongs to AxDebug.
        return "";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Levels
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Logs the calling method.
     */
    public static void debug(final Object obj) {
        if (isDebugLevel()) {
            Log.d(getTag(obj), getCaller());
        }
    }

    public static void debug(final Object obj, final String msg) {
        if (isDebugLevel()) {
            Log.d(getTag(obj), getCaller() + " " + msg);
        }
    }

    /**
     * Without a source object, AxDebug's own tag is used.
     */
    public static void info(final String msg) {
        if (isDebugLevel()) {
            Log.i(TAG, getCaller() + " " + msg);
        }
    }

    public static void info(final Object obj, final String msg) {
        if (isDebugLevel()) {
            Log.i(getTag(obj), getCaller() + " " + msg);
        }
    }

    public static void warn(final Object obj, final String msg) {
        // warn, error and fix ignore both mode flags and always log.
        Log.w(getTag(obj), getCaller() + " " + msg);
    }

    public static void error(final Object obj, final String msg) {
        Log.e(getTag(obj), getCaller() + " " + msg);
    }

    public static void fix(final Object obj, final String msg) {
        // Logged at error level with a fixed prefix so these lines can be found apart from
        // ordinary errors.
        Log.e(getTag(obj), "FIX " + getCaller() + " " + msg);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Tracking (local log only)
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static void trackClick(final Object what, final String category) {
        Log.i(TRACK_TAG, "click " + category + ": " + getTag(what));
    }

    public static void trackCode(final String tag, final String code) {
        Log.i(TRACK_TAG, "code " + tag + ": " + code);
    }

    public static void trackLang(final String lang) {
        Log.i(TRACK_TAG, "lang " + lang);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Dumps
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static void showAllViews(final View view) {
        // The level is checked once here, so the recursive private overload does not repeat the
        // check.
        if (isDebugLevel()) {
            showAllViews(view, 0);
        }
    }

    /**
     * Walks the tree depth first, indenting each level by two spaces.
     */
    private static void showAllViews(final View view, final int level) {
        if (view == null) {
            return;
        }
        final StringBuilder indent = new StringBuilder();
        for (int i = 0; i < level; i++) {
            indent.append("  ");
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // Generated or framework ids may have no entry name; getResourceEntryName then
                // throws, and the numeric id is logged instead.
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = String.valueOf(view.getId());
            }
        }
        Log.d(TAG, indent + view.getClass().getSimpleName() + " " + id
                + " (" + view.getWidth() + "x" + view.getHeight() + ")");
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                showAllViews(group.getChildAt(i), level + 1);
            }
        }
    }

    public static void showMap(final Map<String, ?> map) {
        if (!isDebugLevel() || map == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Log.d(TAG, entry.getKey() + "=" + entry.getValue());
        }
    }

    public static void showVisibleFragments(final FragmentManager fragmentManager, final int level) {
        // Only visible fragments are listed, and only their child managers are walked, so the
        // children of a hidden fragment are skipped.
        if (!isDebugLevel() || fragmentManager == null) {
            return;
        }
        final StringBuilder indent = new StringBuilder();
        for (int i = 0; i < level; i++) {
            indent.append("  ");
        }
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                Log.d(TAG, indent + fragment.getClass().getSimpleName() + " tag=" + fragment.getTag());
                showVisibleFragments(fragment.getChildFragmentManager(), level + 1);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Error report
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static File getErrorReportFile(final Context context) {
        // A context passed in is preferred over the one stored by init.
        final Context c = (context != null) ? context : sContext;
        return new File(c.getFilesDir(), ERROR_REPORT_FILE);
    }

    /**
     * Builds the report of ex (time and stack trace); with writeReport it is appended to the stored
     * error report. Returns the report.
     */
    public static String setErrorReport(final Context context, final Throwable ex, final boolean writeReport) {
        final StringWriter stack = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stack);
        // printStackTrace also writes the chained causes into the report.
        ex.printStackTrace(printWriter);
        printWriter.flush();
        // Locale.US keeps the digits of the timestamp ASCII whatever the device locale is.
        final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        final String report = "Time: " + time + "\n" + stack + "\n";
        if (writeReport) {
            // The file is opened in append mode, so the reports of several crashes accumulate
            // until clearErrorReport deletes the file.
            try (FileOutputStream out = new FileOutputStream(getErrorReportFile(context), true)) {
                out.write(report.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A write failure is only logged; the report is still returned to the caller.
                Log.e(TAG, "setErrorReport " + e.getMessage());
            }
        }
        return report;
    }

    /**
     * The stored error report, or "" when there is none.
     */
    public static String getErrorReport(final Context context) {
        final File file = getErrorReportFile(context);
        if (!file.exists()) {
            return "";
        }
        // The buffer is sized from the file length, so the whole file is read into memory at once.
        final byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                final int n = in.read(data, read, data.length - read);
                // If the file shrinks after its length was taken, the loop stops early, and read
                // counts only the bytes actually filled.
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "getErrorReport " + e.getMessage());
            // A read failure gives the same empty result as a missing file.
            return "";
        }
    }

    public static void clearErrorReport(final Context context) {
        final File file = getErrorReportFile(context);
        // A missing file is not treated as an error; only a failed delete is logged.
        if (file.exists() && !file.delete()) {
            Log.e(TAG, "clearErrorReport failed");
        }
    }
}
