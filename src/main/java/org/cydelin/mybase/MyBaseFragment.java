/*
 * Base fragment that builds a full-size FrameLayout root coloured from MyTheme.sIsWhiteTheme and
 * remembers the host activity between attach and detach. It can also hold back a callback until an
 * activity is attached. On the first start after each view creation, it posts a task that adds a
 * centred loading TextView to the root; onDestroyView clears the flag, so a recreated view gets
 * its own loading text. Static helpers hand out a fresh view id and rebuild a fragment's view by
 * detaching and attaching it in one transaction.
 */
package org.cydelin.mybase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.concurrent.atomic.AtomicInteger;

import org.cydelin.cnote.R;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;

/**
 * Our base of {@link Fragment}
 */
public class MyBaseFragment extends Fragment {

    /**
     * Holds at most one callback: a second runWhenActivityEnabled call before attach replaces the
     * first. It is nulled once it has fired.
     */
    protected IActivityEnabledListener pendingActivityListener;

    private static final String TAG = "MyBaseFragment";

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    public android.content.Context mMyFragmentContext;
    public FragmentActivity mMyFragmentActivity;
    public FrameLayout mRootView;
    private boolean mIsViewCreated = false;

    /**
     * View.generateViewId hands out ids that do not clash with resource ids generated at build
     * time.
     */
    public static int genViewId() {
        //generate ID
        return View.generateViewId();
    }

    /**
     * detach fragment and attach it again
     */
    public static void reAttach(Fragment fragment, FragmentManager fragmentManager) {
        AxDebug.debug(TAG);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Detach then attach in one transaction destroys and recreates the fragment's view while
        // keeping the same fragment instance; commitAllowingStateLoss lets this run even after the
        // host has saved its state.
        ft.detach(fragment);
        ft.attach(fragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Use to call a callback at the right instant of the fragment
     **/
    protected void runWhenActivityEnabled(final IActivityEnabledListener iActivityEnabledListener) {

        // With no host activity, the listener is stored and fired later from an attach callback;
        // otherwise it runs at once on the calling thread.
        if (getActivity() == null) {
            this.pendingActivityListener = iActivityEnabledListener;
        } else {
            iActivityEnabledListener.onActivityEnabled(getActivity());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Only Activity contexts are handled, and the cast assumes the host is a FragmentActivity;
        // a pending listener fires once and is cleared.
        if (context instanceof Activity) {
            mMyFragmentActivity = (FragmentActivity) context;
            if (this.pendingActivityListener != null) {
                this.pendingActivityListener.onActivityEnabled((FragmentActivity) context);
                this.pendingActivityListener = null;
            }
        }
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AxDebug.debug(this);

        mMyFragmentContext = inflater.getContext();

        mRootView = new FrameLayout(mMyFragmentContext);
        // The fixed id lets other code find this root, and the background follows
        // MyTheme.sIsWhiteTheme only at creation time, so a theme change needs a new view.
        mRootView.setId(R.id.VIEW_FRAGMENT_ROOT);
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (MyTheme.sIsWhiteTheme) mRootView.setBackgroundColor(ContextCompat.getColor(mMyFragmentContext, R.color.whiteBkgColor));
        else mRootView.setBackgroundColor(ContextCompat.getColor(mMyFragmentContext, R.color.blackBkgColor));

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting the flag makes the next onStart after a new onCreateView add the loading text
        // again.
        mIsViewCreated = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mMyFragmentActivity = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!mIsViewCreated) {
            // getActivity() must be non-null here; runOnUiThread runs the task at once when
            // already on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsViewCreated = true;
                    setDelayContentView(false, mRootView);
                }
            });
        }
    }

    /**
     * Builds grey 30sp loading text on a white background and appends it above rootView's existing
     * children. The child fills the root except for a 100-pixel bottom margin, and Gravity.CENTER
     * centres the text inside it.
     */
    public void setDelayContentView(boolean isSet, FrameLayout rootView) {
        AxDebug.debug(this);

        Context context = rootView.getContext();

        TextView rootViewTextView = new TextView(context);
        RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeParam.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        relativeParam.setMargins(0, 0, 0, 100);
        rootViewTextView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        rootViewTextView.setLayoutParams(relativeParam);
        rootViewTextView.setTextSize(30);
        rootViewTextView.setTextColor(ContextCompat.getColor(context, R.color.grey));
        rootViewTextView.setText(R.string.loading);
        rootViewTextView.setGravity(Gravity.CENTER);
        rootView.addView(rootViewTextView);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        mMyFragmentActivity = (FragmentActivity) activity;
        if (this.pendingActivityListener != null) {
            this.pendingActivityListener.onActivityEnabled((FragmentActivity) activity);
            this.pendingActivityListener = null;
        }
    }

    /**
     * callback interface.
     */
    public interface IActivityEnabledListener {
        /**
         * Receives the attached host, either immediately or later from an attach callback.
         */
        void onActivityEnabled(FragmentActivity fragmentActivity);
    }

}
