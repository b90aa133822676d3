/*
 * Shows an optionally titled list of item rows with checkboxes and reports the user's choices
 * through ReadyListener. The constructor stores the caller's arrays; onCreate turns each
 * itemList/subItemList pair into a row and hands the rows to MyListViewAdapter, whose callbacks
 * read and write selectedList by row position. selectedList is the caller's own array, written in
 * place as rows are checked, so it holds those changes even after a cancel. OK passes that array
 * to the listener, while the Cancel button and a dialog cancel pass null.
 */
package org.cydelin.cnote;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MyDialogCheckbox extends Dialog {

    private final ReadyListener readyListener;
    private final String[] subItemList;
    private final String[] itemList;
    private final String titleText;
    private final int selectedIndex;

    private ProgressBar progressBar;
    private LinearLayout progressBarPanel;
    private final boolean[] selectedList;


    /**
     * Callers must pass a non-null readyListener and arrays where subItemList and selectedList are
     * at least as long as itemList, since rows are indexed into all three by the same position and
     * a shorter one throws ArrayIndexOutOfBoundsException.
     */
    public  MyDialogCheckbox(Context context, String title, boolean cancelable,
                             String[] itemList, String[] subItemList, boolean[] selectedList,
                             int selectedIndex, ReadyListener readyListener) {
        super(context);

        // A window feature must be requested before content is set, which holds here because
        // setContentView runs later in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.readyListener = readyListener;
        this.itemList = itemList;
        this.subItemList = subItemList;
        this.selectedList = selectedList;
        this.titleText = title;
        this.selectedIndex = selectedIndex;


        setCancelable(cancelable);
        // Runs only when the dialog is cancelled, such as by back press while cancelable or by
        // cancel(); dismiss() alone does not trigger it, so the button handlers below report to
        // the listener themselves.
        setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                readyListener.ready(MyDialogCheckbox.this, null);
                MyDialogCheckbox.this.dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_dialog_list);


        progressBar = (ProgressBar) findViewById(R.id.dialogProgressBar);
        progressBarPanel = (LinearLayout) findViewById(R.id.dialogProgressBarPanel);




        TextView titleView = (TextView)findViewById(R.id.myListTitle);

        if(titleText == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(titleText);
            titleView.setVisibility(View.VISIBLE);
        }

        Button button = (Button) findViewById(R.id.dialogListCancelBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readyListener.ready(MyDialogCheckbox.this, null);
                dismiss();
            }
        });

        button = (Button) findViewById(R.id.dialogListOkBtn);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    readyListener.ready(MyDialogCheckbox.this, selectedList);
                    dismiss();
                }
            });

        ListView listView = (ListView) findViewById(R.id.dialogListListView);



        // Each row stores its texts under "Key" and "Content", the names getString reads back;
        // itemList {"A","B"} with subItemList {"x","y"} yields rows {Key=A, Content=x} and {Key=B,
        // Content=y}.
        List<ContentValues> listData = new ArrayList<ContentValues>();

        for(int i = 0; i < itemList.length; i++) {
            ContentValues value = new ContentValues();
            value.put("Key", itemList[i]);
            value.put("Content", subItemList[i]);
            listData.add(value);
        }
        MyListViewAdapter adapter2 = new MyListViewAdapter(listView, listData, 2, 4,
                MyDialogCheckbox.this,
                new MyListViewAdapter.CallBack() {

            @Override
            public void onItemChecked(Object context, View convertView, int position, boolean selected) {
                selectedList[position] = selected;
            }

            @Override
            public String getString(Object context, ContentValues contentValues, int stringFlag) {
                // Flag 1 selects the item text, 2 the sub-item text, and any other flag yields
                // null.
                if(stringFlag == 1) {
                    return contentValues.getAsString("Key");
                } else if(stringFlag == 2) {
                    return contentValues.getAsString("Content");
                } else
                    return null ;
            }

            @Override
            public boolean getSelected(Object context, int position) {
                // Reads the same array onItemChecked writes, so the checked state the adapter
                // shows and the one reported on OK come from one source.
                return selectedList[position];
            }

            @Override
            public boolean onItemImageClick(Object context1, View convertView, int listViewItemIndex) {
                return false;
            }

        }
        );

            // selectedIndex is only stored as the list view's tag, boxed to an Integer.
            listView.setTag(selectedIndex);
            listView.setAdapter(adapter2);
            listView.setOnItemClickListener(new OKListener());
        }




    /**
     * A null selectedList means the user backed out; a non-null one is the caller's own array, not
     * a copy.
     */
    public interface ReadyListener {
        public void ready(MyDialogCheckbox dialog, final boolean[] selectedList);

    }

    private class OKListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                                int position1, long id) {

        }





    }
}
