/*
 * Shows a list dialog of strings, with an optional title, and reports the user's choice through
 * Callback.onFinish. newInstance fills the fields first and only then runs onInitial, which reads
 * them to set the header, wire the cancel button and wrap each string for MyListViewAdapter. A
 * back-press cancel and the cancel button both report index -1 and dismiss the dialog. Picking a
 * row shows the progress panel and reports the row position but leaves the dialog open, so the
 * callback decides when to close it.
 */
package org.cydelin.cnote;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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

public class MyDialogFragmentList extends Dialog {
    private String[] itemList;
    private String titleText;
    private int isShowRadioButton;
    private int selectedIndex;			//選取的編號
    private Context mContext;
    private Callback mCallback;
    private ProgressBar progressBar;
    private LinearLayout progressBarPanel;

    public interface Callback {
        void onFinish(MyDialogFragmentList dialog, int index);			//index = -1 表示 Cancel
    }

    /**
     * The layout is set here so the views onInitial looks up already exist when newInstance calls
     * it. The cancel listener reads mCallback, which newInstance assigns before the dialog can be
     * shown.
     */
    private MyDialogFragmentList(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                mCallback.onFinish(MyDialogFragmentList.this, -1);
                dismiss();
            }
        });
        setContentView(R.layout.my_dialog_list);
    }

    /**
     * Every field must be set before onInitial, because it reads titleText, itemList,
     * isShowRadioButton and selectedIndex. itemList must be non-null, since onInitial loops over
     * it.
     */
    public static MyDialogFragmentList newInstance(Callback callback, Context context, String titleText, int isShowRadioButton, String[] itemList, int selectedIndex) {
        MyDialogFragmentList frament = new MyDialogFragmentList(context);
        frament.mContext = context;
        frament.mCallback = callback;
        frament.titleText = titleText;
        frament.selectedIndex = selectedIndex;
        frament.isShowRadioButton = isShowRadioButton;
        frament.itemList = itemList;
        frament.onInitial();
        return frament;
    }

    private void onInitial() {
        progressBar = (ProgressBar) findViewById(R.id.dialogProgressBar);
        progressBarPanel = (LinearLayout) findViewById(R.id.dialogProgressBarPanel);

        TextView header = (TextView) findViewById(R.id.myListTitle);
        // A null title hides the header row instead of showing empty text.
        if (titleText == null)
            header.setVisibility(View.GONE);
        else {
            header.setText(titleText);
            header.setVisibility(View.VISIBLE);
        }

        // This button carries the cancel id and reports -1, just like a back-press cancel.
        Button theOKBtn = (Button) this.findViewById(R.id.dialogListCancelBtn);
        theOKBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                mCallback.onFinish(MyDialogFragmentList.this, -1);
                dismiss();
            }
        });

        ListView listView = (ListView) this.findViewById(R.id.dialogListListView);
        MyListViewAdapter theAdapter;
        // Each string becomes a ContentValues with a single "Key" entry, the row shape
        // MyListViewAdapter takes. For items {"A","B"} the adapter gets two rows.
        List<ContentValues> akmList = new ArrayList<>();
        for (String _str : itemList) {
            ContentValues cv = new ContentValues();
            cv.put("Key", _str);
            akmList.add(cv);
        }
        theAdapter = new MyListViewAdapter(mContext, listView, akmList, 1, isShowRadioButton, this,
                new MyListViewAdapter.CallBack() {
                    @Override
                    public String getString(Object CallBackSessionObj, ContentValues cv, int englishMode) {
                        // Mode 1 returns the item text. Mode 2 asks for "Content", which these
                        // rows never hold, so ContentValues returns null.
                        if (englishMode == 1)
                            return cv.getAsString("Key");
                        else if (englishMode == 2)
                            return cv.getAsString("Content");
                        else
                            return null;
                    }

                    @Override
                    public boolean onItemImageClick(Object CallBackSessionObj, View queryView, int thePosition) {
                        return false;
                    }

                    @Override
                    public boolean getSelected(Object CallBackSessionObj, int thePosition) {
                        return false;
                    }

                    @Override
                    public void onItemChecked(Object CallBackSessionObj, View queryView, int thePosition, boolean checked) {
                    }
                });

        // The preselected index reaches the list only through this tag.
        listView.setTag(selectedIndex);
        listView.setAdapter(theAdapter);
        listView.setOnItemClickListener(new OKListener());
    }

    private class OKListener implements ListView.OnItemClickListener {
        public void onItemClick(AdapterView<?> arg0, View thisView, final int thePosition, long arg3) {
            // The panel is raised above the list before it is made visible, so the busy indicator
            // is not drawn behind the rows.
            progressBarPanel.bringToFront();
            progressBarPanel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            //Find radio button then shift to invisible
            RadioButton queryView = (RadioButton) thisView.findViewById(R.id.myRowRadioBox);

            // Posting defers the callback to a later turn of the main looper, after this click
            // handler has returned.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onFinish(MyDialogFragmentList.this, thePosition);
                }
            });

            // Only the clicked row's radio button is hidden; the dialog itself stays open for the
            // callback to handle.
            queryView.setVisibility(View.INVISIBLE);
        }
    }
}
