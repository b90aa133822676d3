/*
 * Handles uncaught exceptions for the app. It records the crash as an error report and in
 * preferences, optionally restarts the app, and then passes the exception to the default handler
 * that existed when it was constructed. sendCrashMessage later reads that stored report and offers
 * it by email through a chooser. It also resets the fatal-error counter that uncaughtException
 * increments, so the two paths share the prefNbrOfFatalErros preference.
 */
package org.cydelin.myclass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;

import org.cydelin.cnote.BuildConfig;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.R;
import org.cydelin.cnote.ShareActivity;
import org.cydelin.main.MainActivity;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

public class MyDefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mDefaultUEH;
    private boolean mEnableAppRestart = false;
    private boolean mEnableWriteReport = false;
    private final Context mContext;

    // constructor
    public MyDefaultExceptionHandler(Context context, boolean enableAppRestart, boolean enableWriteReport) {
        // Saves the handler that was default when this object was built; uncaughtException
        // forwards to it last, so the usual platform crash handling still runs after this one.
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        mContext = context;
        mEnableAppRestart = enableAppRestart;
        mEnableWriteReport = enableWriteReport;
    }

    public static void sendCrashMessage(Activity activity) {
        final String errorReport = AxDebug.getErrorReport(activity);
        // A blank stored report only produces an info toast; no intent or chooser is created.
        if (TextUtils.isEmpty(errorReport.trim())) {
            AxToast.toast(AxToast.MsgType.INFO, activity, activity.getString(R.string.gxNoLastError));
            return;
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        final String subject = activity.getString(R.string.app_name) + "Error report";
        final String message = "Please mail below to support@crashreports.example for checking: \n\n"
                + errorReport
                + "\n"
                + ShareActivity.getDeviceInfo(activity)
                + "\n";
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@crashreports.example"});
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("message/rfc822");

        final int requestCode = MyConst.REQUEST_SEND_REPORT;
        activity.startActivityForResult(
                Intent.createChooser(emailIntent, activity.getString(R.string.gxSendErrorReport)),
                requestCode);
        // The counter is reset as soon as the chooser is launched, whether or not the user
        // actually sends the mail.
        AxTools.setPrefInt("prefNbrOfFatalErros", 0);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // In debug builds, pause before handling the error.
        if (BuildConfig.DEBUG_CYDELIN) {
            try {
                Thread.sleep(5000); // wait 5 seconds
            } catch (InterruptedException e) {
                ex.printStackTrace();
            }
        }
        AxDebug.clearErrorReport(mContext);
        // write error and restart
        Calendar calendar = Calendar.getInstance();
        long longLastErrorTime = AxTools.getPrefLong("prefAppErrorTime", 0);
        // Time since the previous crash. The limit 1000*60*60*24*7 is 604,800,000 ms, which is
        // seven days and still fits int arithmetic before the comparison with a long. On a first
        // crash the stored value is 0, so the difference is huge and the clear runs.
        long diffErrorTime = calendar.getTimeInMillis() - longLastErrorTime;
        if (diffErrorTime > 1000 * 60 * 60 * 24 * 7) {
            AxDebug.clearErrorReport(mContext);
        }
        AxTools.setPrefLong("prefAppErrorTime", calendar.getTimeInMillis());
        // Takes the exception and the write flag and returns the report text that is logged below.
        final String report = AxDebug.setErrorReport(mContext, ex, mEnableWriteReport);

        try {
            // Failures while updating the counter are swallowed, so a preference error can't stop
            // the restart or the forwarding to the default handler.
            int nbrOfFatalErros = AxTools.getPrefInt("prefNbrOfFatalErros", 0);
            nbrOfFatalErros++;
            AxTools.setPrefInt("prefNbrOfFatalErros", nbrOfFatalErros);
        } catch (Exception e) {

        }


        Log.e("#", report);
        if (mEnableAppRestart) {
            try {
                final long MAX_MS_FOR_VISIBLE_CRASH = 20000; // 20 seconds

                // The timestamp under the class's simple name is refreshed only when more than
                // 20000 ms have passed since the stored one. Repeated crashes within 20 s
                // therefore keep the earlier time.
                final long keyInMilliseconds = AxTools.getPrefLong(MyDefaultExceptionHandler.class.getSimpleName(), 0);
                final long nowInMilliseconds = Calendar.getInstance().getTimeInMillis();
                final long diffInMilliSecond = nowInMilliseconds - keyInMilliseconds;
                if (diffInMilliSecond > MAX_MS_FOR_VISIBLE_CRASH) {
                    AxTools.setPrefLong(MyDefaultExceptionHandler.class.getSimpleName(), nowInMilliseconds);
                }
            } finally {
                // Placed in finally so the restart is still attempted if the preference read or
                // write above throws. A live MainActivity goes through restartApp; otherwise the
                // process is restarted with MainActivity as the target.
                if (MyApp.mMainActivity != null) {
                    AxDebug.fix(this, "Restart due to fatal error (1)");
                    AxTools.restartApp(MyApp.getAppContext(), MyApp.mMainActivity, "Exception Restart 1");
                } else {
                    AxDebug.fix(this, "Restart due to fatal error (2)");
                    AxTools.restartProcessWithDelay(MyApp.getAppContext(), MainActivity.class);
                }

            }
        }
        mDefaultUEH.uncaughtException(thread, ex);
    }
}
