/*
 * Base activity for screens without a title or action bar; otherwise it follows the plain base. It
 * attaches MyApp.mLangContextWrapper as base context, runs MyApp.init on create and resume,
 * excludes the window from autofill, and restarts into MainActivity when recreated without
 * MyApp.mMainActivity. Every content view, given as a layout id or as a View, gets top and bottom
 * system-bar padding on newer platforms, and onDestroy removes resumed fragments found through the
 * back stack.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import org.cydelin.cnote.R;
import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyApp;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * remove logo, title and action bar.
 */
public class MyBaseNoTitleActivity extends Activity {

    private void disableAutoFill() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AxDebug.warn(this, "Fix AutoFill");
            getWindow().getDecorView().setImportantForAutofill(
                    View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    public void adjustWindowSize(final View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            // From Vanilla Ice Cream on, the window draws under the system bars, and the listener
            // pads v to keep content clear of them.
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
        // newBase is ignored, so MyApp.mLangContextWrapper must already be set.
        super.attachBaseContext(MyApp.mLangContextWrapper);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content is added, which this onCreate never
        // does.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // If the theme still supplies an action bar, it gets the app icon and is hidden; with
        // none, the block is skipped.
        if (getActionBar() != null) {
            getActionBar().setIcon(R.drawable.app_icon_96);
            getActionBar().hide();
        }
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
            // Only fragments reached by back-stack entry id that are currently resumed are queued;
            // any failure is swallowed so the framework teardown still runs.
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
        MyApp.init(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent, so the XML root's layout params are dropped; the View
        // overload below is used, so layout ids get the same inset padding.
        View view = LayoutInflater.from(this).inflate(layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // A view holds one insets listener, so calling this twice with the same root leaves a
        // single padding rule.
        adjustWindowSize(view);
    }

    /**
     * Only the persistable variant is overridden; the single-bundle save keeps its framework
     * behaviour.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @Nullable PersistableBundle outPersistentState) {
        //Don't call super.onSaveInstanceState
    }
}
