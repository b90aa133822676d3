/*
 * Adapts a list of ContentValues to drop-menu rows. Each row's text comes from the caller's
 * CallBack with key mode 1 and is rendered as HTML. The caller's session object is passed back
 * unchanged on every call, so one callback can serve several menus.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyTheme;

public class MyDropMenuAdapter extends ArrayAdapter<ContentValues> {
    private final List<ContentValues> records;
    private final CallBack callBack;
    private final Object callBackObj;
    /**
     * Every row uses this layout; the same id is also given to the superclass.
     */
    private final int layoutID = R.layout.my_listview_style_dropmenu;

    public static interface CallBack {
        String getString(Object CallBackSessionObj, ContentValues currentCV, int engKey);
    }

    public MyDropMenuAdapter(Activity context, List<ContentValues> dataSet, Object callBackObj, CallBack callBack) {
        super(context, R.layout.my_listview_style_dropmenu, dataSet);
        this.records = dataSet;
        this.callBack = callBack;
        this.callBackObj = callBackObj;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View theRow = convertView;
        // Recycled rows are reused, and only a new row inflates the layout.
        if (theRow == null) {
            theRow = MyTool.getLayout(parent.getContext(), layoutID);			//my_listview_style_dropmenu
        }

        if (records != null) {
            ContentValues currentCV = records.get(position);
            if (currentCV != null) {
                // The position is tagged on both the row and its text view, so a handler attached
                // to either one can find the record.
                theRow.setTag(R.id.TAG_POSITION, position);

                TextView firstString = (TextView) theRow.findViewById(R.id.myListViewField1);
                firstString.setTag(R.id.TAG_POSITION, position);
                firstString.setText(MyHtml.fromHtml(callBack.getString(callBackObj, currentCV, 1)));
                // The text color is set on every bind, because a recycled row keeps whatever color
                // it had before.
                firstString.setTextColor(MyTheme.getColorStateList(getContext(), R.color.text_white_to_black));
            }
        }

        return theRow;
    }
}
