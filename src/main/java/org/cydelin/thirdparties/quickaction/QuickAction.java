/*
 * Builds a popup of tappable items and places it at an anchor view. addActionItem appends each
 * item and its TextView to the horizontal track, capturing the item's index and id for its click
 * handler. show measures the track, centres the popup on the anchor and places it below, or above
 * when it would pass the screen bottom. The listener is read at click time, so it can be set
 * before or after items are added.
 */
package org.cydelin.thirdparties.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of action items (icon over title, side by side) shown under the view given to show,
 * or over it when there is no room below. A tap on an item closes the popup and reports the
 * item to the listener.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final PopupWindow window;
    private final LinearLayout track;
    private final List<QuickActionItem> actionItems = new ArrayList<>();
    private OnActionItemClickListener listener;

    public QuickAction(Context context) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(LinearLayout.HORIZONTAL);
        track.setBackgroundColor(Color.DKGRAY);
        // The window wraps the track's measured size; the last argument makes it focusable.
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(QuickActionItem item) {
        // The index is read before the add, so the first item reports 0, the second 1.
        final int pos = actionItems.size();
        final int actionId = item.getActionId();
        actionItems.add(item);

        int pad = dp(8);
        TextView itemView = new TextView(context);
        itemView.setText(item.getTitle());
        itemView.setTextColor(Color.WHITE);
        itemView.setGravity(Gravity.CENTER);
        itemView.setPadding(pad, pad, pad, pad);
        if (item.getIcon() != null) {
            // setCompoundDrawables draws with the bounds already set, so they are set here to a 32
            // dp square above the title.
            item.getIcon().setBounds(0, 0, dp(32), dp(32));
            itemView.setCompoundDrawables(null, item.getIcon(), null, null);
        }
        itemView.setClickable(true);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                if (listener != null)
                    listener.onItemClick(QuickAction.this, pos, actionId);
            }
        });
        track.addView(itemView);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // UNSPECIFIED lets the track report its natural size before it is ever shown.
        track.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = track.getMeasuredWidth();
        int popupHeight = track.getMeasuredHeight();
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        // Anchor at 100, 200 wide, popup 120 wide: 100 + (200 - 120) / 2 = 140.
        int x = location[0] + (anchor.getWidth() - popupWidth) / 2;
        int y = location[1] + anchor.getHeight();
        // Screen 1920 high, anchor bottom 1800, popup 200 high: 2000 > 1920, so the popup sits
        // above the anchor's top.
        if (y + popupHeight > screenHeight)
            y = location[1] - popupHeight;
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
    }

    private int dp(int value) {
        // The cast truncates, so 8 dp at density 1.5 gives 12 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
