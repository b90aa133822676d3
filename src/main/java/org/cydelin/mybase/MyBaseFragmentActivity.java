/*
 * Base for support-library activities with the same setup as the plain base:
 * MyApp.mLangContextWrapper as base context, MyApp.init on create and resume, window-wide autofill
 * exclusion, and a restart into MainActivity when recreated without MyApp.mMainActivity. finish
 * reads an anim resource id from the launching intent and plays the matching reverse transition.
 * Both setContentView overloads pass the content root to adjustWindowSize, and onDestroy removes
 * resumed fragments before the framework teardown.
 */
package org.cydelin.mybase;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import org.cydelin.cnote.R;
import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyApp;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class MyBaseFragmentActivity extends FragmentActivity {

    private void disableAutoFill() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AxDebug.warn(this, "Fix AutoFill");
            getWindow().getDecorView().setImportantForAutofill(
                    View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    public void adjustWindowSize(final View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            // On Vanilla Ice Cream and newer, content goes edge to edge, and v is padded by the
            // top and bottom system-bar insets.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            ViewCompat.setOnApplyWindowInsetsListener(v, (paramView, insets) -> {
                paramView.setPadding(
                        0,
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                        0,
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                return insets;
            });
            // Requests an inset pass so the new listener is applied even if insets were already
            // dispatched.
            ViewCompat.requestApplyInsets(v);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // newBase is ignored; MyApp.mLangContextWrapper must be set before any subclass starts.
        super.attachBaseContext(MyApp.mLangContextWrapper);
    }

    @Override
    public void finish() {
        super.finish();
        Intent intent = getIntent();
        if (intent != null) {
            // The "extraAnimation" extra holds an anim resource id, defaulting to 0 when absent,
            // which falls to default and keeps the system transition. For example, slide_in_left
            // closes with slide_in_right entering and slide_out_left leaving.
            int animId = intent.getIntExtra("extraAnimation", 0);
            switch (animId) {
                case R.anim.slide_in_left:
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    break;
                case R.anim.slide_in_right:
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    break;
                case R.anim.zoom_enter:
                    // 0 means the returning screen gets no enter animation; only zoom_exit plays.
                    overridePendingTransition(0, R.anim.zoom_exit);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.init(this);
        disableAutoFill();

        // Because this override calls finish, the exit animation chosen above also applies to the
        // restart path.
        if (savedInstanceState != null
                && MyApp.mMainActivity == null) {
            AxDebug.warn(this, "NO MAIN ACTIVITY");
            finish();
            AxTools.restartProcessWithDelay(getApplicationContext(), MainActivity.class);
        }
    }

    @Override
    protected void onDestroy() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            // getFragments lists the fragments currently added, not the back stack as the plain
            // base uses. Resumed ones are removed in one commit that skips the state check.
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null) {
                FragmentTransaction trans = fm.beginTransaction();
                for (int i = 0; i < fragments.size(); i++) {
                    if (fragments.get(i) != null) {
                        if (fragments.get(i).isResumed())
                            trans.remove(fragments.get(i));
                    }
                }
                trans.commitAllowingStateLoss();
            }
        }
        // Only super.onDestroy is guarded here; an exception from the removal transaction above
        // propagates.
        try {
            super.onDestroy();
        } catch (Exception e) {
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        MyApp.init(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // After inflation, android.R.id.content holds the layout root as child 0, and that root
        // gets the inset padding.
        View view = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        adjustWindowSize(view);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        adjustWindowSize(view);
    }
}
