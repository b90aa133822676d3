/*
 * Shows each book record as one row, "(Abbrev) Name", in the shared list row layout, and hides the
 * radio button, arrow, header and other text fields. Field 1 carries the record's BookNbr as a
 * tag, and PickerActivity's click handler reads it. The text colour also follows BookNbr, so it
 * does not change when the list is filtered.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import org.cydelin.myclass.MyTheme;

public class PickerAdaptor extends ArrayAdapter<ContentValues> {
    /**
     * The list shown by getView; the same list is also handed to ArrayAdapter for its count.
     */
    private final List<ContentValues> records;

    public PickerAdaptor(Context context, List<ContentValues> records) {
        super(context, R.layout.my_listview_style_one, R.id.myListViewField1, records);
        this.records = records;
    }

    @Override
    @NonNull
    public View getView(int position, View row, @NonNull ViewGroup parent) {
        // Recycled rows are reused; the extra widgets are hidden on every bind, whether the row is
        // new or reused.
        if (row == null)
            row = MyTool.getLayout(parent.getContext(), R.layout.my_listview_style_one);
        row.setBackground(MyTheme.getDrawableState());
        ContentValues r = records.get(position);
        RadioButton radioButton = row.findViewById(R.id.myRowRadioBox);
        radioButton.setVisibility(View.GONE);
        ImageView imageView = row.findViewById(R.id.myRowArrow);
        imageView.setVisibility(View.GONE);
        TextView textView = row.findViewById(R.id.myListViewField3);
        textView.setVisibility(View.GONE);
        textView = row.findViewById(R.id.myListViewField2);
        textView.setVisibility(View.GONE);
        textView = row.findViewById(R.id.myListViewHeader);
        textView.setVisibility(View.GONE);

        // A null record or a null Name leaves field 1 untouched, so a recycled row would keep its
        // earlier text and tag.
        if (r != null && r.getAsString("Name") != null) {
            textView = row.findViewById(R.id.myListViewField1);
            textView.setTag(R.id.TAG_BOOK_NUMBER, r.getAsInteger("BookNbr"));
            textView.setText(String.format("(%s) %s", r.getAsString("Abbrev"), r.getAsString("Name")));
            // The color follows the book number, so it stays the same after filtering.
            Integer bookNbr = r.getAsInteger("BookNbr");
            // For example, book 39 is blue and book 40 is black. A missing number is also black.
            if (bookNbr != null && bookNbr <= 39) textView.setTextColor(Color.BLUE);
            else textView.setTextColor(Color.BLACK);
        }
        return (row);
    }

}
