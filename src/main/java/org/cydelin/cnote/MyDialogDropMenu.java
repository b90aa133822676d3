/*
 * Shows a list of strings as a drop-down menu in a borderless, transparent dialog and reports the
 * outcome through ReadyListener. The constructor stores the items and wires cancelling, and
 * onCreate builds the list, places it under the activity's custom title bar when there is one, and
 * attaches the click handlers. Cancelling or tapping outside the list reports -1 and dismisses the
 * dialog, while picking an item reports its position and leaves dismissing to the listener.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxTools;

public class MyDialogDropMenu extends Dialog {
    private final Activity mActivity;
    private final ReadyListener readyListener;
    private final String[] itemList;
    private final int mSelectedIndex;

    public MyDialogDropMenu(Activity activity, boolean Light, String[] items, int selectedIndex, ReadyListener readyListener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        // With the translucent no-title theme, this makes everything outside the list show the
        // activity beneath it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mActivity = activity;
        this.readyListener = readyListener;
        itemList = items;
        mSelectedIndex = selectedIndex;

        setCancelable(true);
        // Back-press cancel reports -1 before dismissing, so the listener hears about every close
        // that does not come from an item.
        setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                MyDialogDropMenu.this.readyListener.ready(MyDialogDropMenu.this, -1);
                MyDialogDropMenu.this.dismiss();
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_dialog_dropmenu);
        final ListView listView = (ListView) findViewById(R.id.dialogListListView);
        MyTheme.setListView(listView, false);
        if (mActivity instanceof MyActivityWithCustomBar) {
            // Position the list right below the custom title bar, 120dp from its right edge
            View title = ((MyActivityWithCustomBar) mActivity).title;
            RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams)listView.getLayoutParams();
            int[] position = new int[2];
            Rect rect = new Rect();
            title.getLocationOnScreen(position);
            title.getGlobalVisibleRect(rect);
            // The top margin is the title bar's visible height and the left margin is its visible
            // width minus 120dp. For example, a bar 1080px wide at density 3 gives a left margin
            // of 1080 - 360 = 720px.
            layoutParams.topMargin=rect.bottom-rect.top;
            layoutParams.leftMargin=rect.width()-AxTools.dp2px(120);
            listView.setLayoutParams(layoutParams);
        }
        // The touch panel receives taps that land outside the list and treats them like a cancel.
        findViewById(R.id.xmlDialogDropMenuTouchPanel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MyDialogDropMenu.this.readyListener.ready(MyDialogDropMenu.this, -1);
                MyDialogDropMenu.this.dismiss();
            }
        });

        // Each item is wrapped in a ContentValues under "Key", which the callback below reads
        // back.
        List<ContentValues> items = new ArrayList<>();
        for (String item : itemList) {
            ContentValues v = new ContentValues();
            v.put("Key", item);
            items.add(v);
        }
        MyDropMenuAdapter adapter = new MyDropMenuAdapter(mActivity, items, this, new MyDropMenuAdapter.CallBack() {
            public String getString(Object Owner, ContentValues item, int viewId) {
                // Only view id 1 gets text; any other id gets null.
                if (viewId == 1) {
                    return item.getAsString("Key");
                }
                return null;
            }
        });
        // The selected index is attached to the list view as its tag rather than passed to the
        // adapter.
        listView.setTag(mSelectedIndex);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OKListener());
    }

    /**
     * The button value is -1 for a cancel or outside tap, or otherwise the zero-based position of
     * the clicked item.
     */
    public interface ReadyListener {
        public void ready(MyDialogDropMenu dialog, int button);
    }

    private class OKListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
            // Posting the callback defers it until the click handling returns. Nothing here
            // dismisses the dialog, so the listener has to close it.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    MyDialogDropMenu.this.readyListener.ready(MyDialogDropMenu.this, position);
                }
            });
        }
    }
}
