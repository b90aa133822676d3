/*
 * Base for plain activities: it attaches MyApp.mLangContextWrapper as base context, runs
 * MyApp.init on create and again on resume, and excludes the whole window from autofill. When
 * recreated from saved state while MyApp.mMainActivity is null, it finishes and passes
 * MainActivity to AxTools.restartProcessWithDelay. Views given to setContentView get system-bar
 * padding on newer platforms, and onDestroy removes resumed fragments reached through the back
 * stack.
 */
package org.cydelin.mybase;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyApp;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * Our base of {@link Activity}
 */
public abstract class MyBaseActivity extends Activity {

    private void disableAutoFill() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AxDebug.warn(this, "Fix AutoFill");
            // NO_EXCLUDE_DESCENDANTS marks the decor view and every view below it as unimportant
            // for autofill; the flag exists only from Android O.
            getWindow().getDecorView().setImportantForAutofill(
                    View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    public void adjustWindowSize(final View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            // From Vanilla Ice Cream on, the window draws behind the system bars, and the listener
            // pads v by the top and bottom bar insets instead; left and right padding are set to
            // 0.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            ViewCompat.setOnApplyWindowInsetsListener(v, (paramView, insets) -> {
                paramView.setPadding(
                        0,
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                        0,
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                return insets;
            });
            ViewCompat.requestApplyInsets(v);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // newBase is ignored, so MyApp.mLangContextWrapper must already be set when any subclass
        // is created.
        super.attachBaseContext(MyApp.mLangContextWrapper);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.init(this);
        disableAutoFill();

        if (savedInstanceState != null
                && MyApp.mMainActivity == null) {
            AxDebug.warn(this, "NO MAIN ACTIVITY");
            finish();
            AxTools.restartProcessWithDelay(getApplicationContext(), MainActivity.class);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            FragmentManager fm = getFragmentManager();
            int count = fm.getBackStackEntryCount();
            FragmentTransaction trans = fm.beginTransaction();
            // Each back-stack entry is resolved by its id, and only fragments that are found and
            // resumed are queued. All of them are removed in one commit that skips the state
            // check, and any exception is swallowed so super.onDestroy still runs.
            for (int i = 0; i < count; ++i) {
                FragmentManager.BackStackEntry fe = fm.getBackStackEntryAt(i);
                Fragment f = fm.findFragmentById(fe.getId());
                if (f != null ) {
                    if (f.isResumed())
                        trans.remove(f);
                }
            }
            trans.commitAllowingStateLoss();
        }catch (Exception e){}
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // An exception from MyApp.init on resume is ignored, unlike the call in onCreate.
            MyApp.init(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        adjustWindowSize(view);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @Nullable PersistableBundle outPersistentState) {
        //Don't call super.onSaveInstanceState
    }

}
