/*
 * Base for list screens that attaches MyApp.mLangContextWrapper as base context, runs MyApp.init
 * and disables autofill on create, and restarts into MainActivity when recreated without
 * MyApp.mMainActivity. It also offers a helper that asks the system autofill manager to fill a
 * given view.
 */
package org.cydelin.mybase;

import android.app.ListActivity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.autofill.AutofillManager;

import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyApp;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class MyBaseListActivity extends ListActivity {

    private void disableAutoFill() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AxDebug.warn(this, "Fix AutoFill");
            getWindow().getDecorView().setImportantForAutofill(
                    View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MyApp.mLangContextWrapper);
    }

    /**
     * Request autofill for the given view.
     *
     * @note works only from 27 api
     */
    public void forceAutofill(
            final Context context, final View view) {
        // Below API 27, or when the context returns no AutofillManager, the call does nothing.
        if (Build.VERSION.SDK_INT >= 27) {
            final AutofillManager afm = context.getSystemService(AutofillManager.class);

            if (afm != null) {
                afm.requestAutofill(view);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.init(this);
        disableAutoFill();
        if (savedInstanceState != null
                && MyApp.mMainActivity == null) {
            AxDebug.warn(this, "Small restart");
            finish();
            AxTools.restartProcessWithDelay(getApplicationContext(), MainActivity.class);
        }
    }

}
