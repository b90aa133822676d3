/*
 * Shows a cancelable dialog without a title bar that lists strings, each optionally paired with a
 * sub-item and a radio button, and reports the outcome through ReadyListener.ready. Cancelling, by
 * the Cancel button or a back-key cancel, reports -1 and dismisses the dialog. Picking a row shows
 * a progress bar and reports the row position, but this class does not dismiss the dialog on that
 * path. Both constructors share initSetup, while the views are only found and wired once onCreate
 * runs.
 */
package org.cydelin.myclass;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.cydelin.cnote.MyListViewAdapter;
import org.cydelin.cnote.R;

public class MyDialogList extends Dialog {
    public final String[] itemList;
    private final int isShowRadioButton;
    private final int selectedIndex;
    private final ReadyListener readyListener;
    private final String[] subItemList;
    private final String titleText;
    private LinearLayout progressBarPanel;
    private ProgressBar progressBar;
    private boolean mIsScrollbarFadingEnabled = false;


    public MyDialogList(Context context, String aTitleText, int aIsShowRadioButton, String[] aItemList, int aSelectedIndex, ReadyListener aReadyListener) {
        super(context);
        readyListener = aReadyListener;
        itemList = aItemList;
        subItemList = null;
        titleText = aTitleText;
        isShowRadioButton = aIsShowRadioButton;
        selectedIndex = aSelectedIndex;
        initSetup();
    }


    public MyDialogList(Context context, String aTitleText, int aIsShowRadioButton, String[] aItemList, String[] anSubItemList, int aSelectedIndex, ReadyListener aReadyListener) {
        super(context);
        readyListener = aReadyListener;
        itemList = aItemList;
        subItemList = anSubItemList;
        titleText = aTitleText;
        isShowRadioButton = aIsShowRadioButton;
        selectedIndex = aSelectedIndex;
        initSetup();
    }

    /**
     * Runs from the constructors because requestWindowFeature has to come before setContentView,
     * which happens in onCreate.
     */
    private void initSetup() {
        // No title bar.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);

        this.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                // Row positions start at 0, so -1 lets the listener tell a cancel apart from a
                // choice.
                final int resCode = -1;
                readyListener.ready(MyDialogList.this, resCode);
                MyDialogList.this.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_dialog_list);

        progressBar = (ProgressBar) findViewById(R.id.dialogProgressBar);
        progressBarPanel = (LinearLayout) findViewById(R.id.dialogProgressBarPanel);


        // -- setting title
        TextView textViewForMyListTitle = (TextView) findViewById(R.id.myListTitle);
        if (titleText == null) {
            textViewForMyListTitle.setVisibility(View.GONE);
        } else {
            textViewForMyListTitle.setText(titleText);
            textViewForMyListTitle.setVisibility(View.VISIBLE);
        }

        textViewForMyListTitle.setBackgroundColor(MyTheme.getThemeColor());
        textViewForMyListTitle.setTextColor(Color.WHITE);

        // ---- Cancel button
        Button button = (Button) findViewById(R.id.dialogListCancelBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int resCode = -1;
                readyListener.ready(MyDialogList.this, resCode);
                MyDialogList.this.dismiss();
            }
        });


        final ListView listView = (ListView) findViewById(R.id.dialogListListView);

        // The flag is read only here in onCreate, so setScrollbarFadingEnabled must be called
        // before the dialog is first shown to have any effect.
        listView.setScrollbarFadingEnabled(mIsScrollbarFadingEnabled);


        final List<ContentValues> mList = new ArrayList<ContentValues>();
        for (int i = 0; i < itemList.length; i++) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("Key", itemList[i]);
            if (subItemList != null) {

                // When subItemList is given, it must have at least as many entries as itemList, or
                // this index throws.
                contentValues.put("Content", subItemList[i]);
            }
            mList.add(contentValues);
        }

        // Gives the adapter one column when there are only keys and two when there are sub-items.
        // getString below serves column 1 from "Key", column 2 from "Content", and any other
        // column as null.
        final int subItemNbr = subItemList == null ? 1 : 2;
        final MyListViewAdapter adapter = new MyListViewAdapter(listView, mList, subItemNbr, isShowRadioButton, this,
                new MyListViewAdapter.CallBack() {

                    @Override
                    public String getString(Object controller, ContentValues columnsValue, int j) {
                        if (j == 1) {
                            return columnsValue.getAsString("Key");
                        } else if (j == 2) {
                            return columnsValue.getAsString("Content");
                        } else {
                            return null;
                        }
                    }

                    // Never marks a row selected through the callback; the preselected index is
                    // passed only as the list view's tag below.
                    @Override
                    public boolean getSelected(Object controller, int dataIndex) {
                        return false;
                    }

                    @Override
                    public void onItemChecked(Object controller, View buttonView, int position, boolean isChecked) {

                    }

                    @Override
                    public boolean onItemImageClick(Object controller, View view, int position) {
                        return false;
                    }
                });

        listView.setTag(selectedIndex);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OKListener());

    }

    public void setScrollbarFadingEnabled(boolean mIsScrollbarFadingEnabled) {
        this.mIsScrollbarFadingEnabled = mIsScrollbarFadingEnabled;
    }

    public interface ReadyListener {
        void ready(MyDialogList dialog, int j);
    }

    private class OKListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, final int position, long arg3) {
            // ProgressBar
            progressBarPanel.bringToFront();
            progressBarPanel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            // The clicked row's radio button is hidden after the post below, so it is already
            // invisible by the time the posted ready call runs.
            RadioButton myRowRadioBox = (RadioButton) view.findViewById(R.id.myRowRadioBox);

            // Posting to a Handler on the current thread delays the ready call until this click
            // handling has returned, after the progress overlay has been made visible.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    readyListener.ready(MyDialogList.this, position);
                }
            });

            // hide the radio box of the clicked row
            myRowRadioBox.setVisibility(View.INVISIBLE);
        }
    }

}
