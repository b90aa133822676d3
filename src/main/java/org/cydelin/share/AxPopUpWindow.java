package org.cydelin.share;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A pop-up list of items shown below a view. A click on an item goes to the listener (the pop-up
 * stays open until dismissed). While it shows, the activity's view dimViewId (if it has one) is
 * shown to dim the screen behind it.
 */
public class AxPopUpWindow {
    private static final int WIDTH_DP = 220;

    /**
     * The view the pop-up was opened for.
     */
    public View clickedView;
    private final PopupWindow mPopupWindow;
    private final View mDimView;

    public AxPopUpWindow(int dimViewId, View clickedView, Activity activity, String[] items,
                         AdapterView.OnItemClickListener listener) {
        this.clickedView = clickedView;
        mDimView = activity.findViewById(dimViewId);

        final ListView listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(listener);

        mPopupWindow = new PopupWindow(listView, AxTools.dp2px(WIDTH_DP), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The theme's background colour; a background also lets a touch outside dismiss it.
        final TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(value.data));
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mDimView != null) {
                    mDimView.setVisibility(View.GONE);
                }
            }
        });
    }

    public void show(View anchor) {
        if (mDimView != null) {
            mDimView.setVisibility(View.VISIBLE);
        }
        mPopupWindow.showAsDropDown(anchor);
    }

    public void dismiss() {
        mPopupWindow.dismiss();
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }
}
