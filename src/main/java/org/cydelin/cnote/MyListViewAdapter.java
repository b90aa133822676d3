/*
 * Binds ContentValues rows into one shared row layout for a ListView. Each text comes from
 * CallBack.getString with a field index: 0 for the group header, 1 for the main line, 2 for the
 * second line and 3 for an extra line. styleID decides whether field 2 and group headers appear,
 * and imageID decides which trailing control is shown. Each row and its controls store their
 * position under TAG_POSITION, so the touch and check listeners read back the position the view
 * was last bound to. A touch-down in the strip past nonClickablePixels goes to onItemImageClick.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

// ----------------------------------------------------------------- MyListViewAdapter
public class MyListViewAdapter extends ArrayAdapter<ContentValues> {
    private static final String TAG = MyListViewAdapter.class.getSimpleName();
    // ---------------------------------- Row Type
    private static final int ROW_STATE_HEADER = 1;
    private static final int ROW_STATE_DATA = 2;

    // ---------------------------------- Style
    private final int layoutID = R.layout.my_listview_style_one;

    /**
     * Two-row styles show field 2; grouped styles show a field 0 header whenever it differs from
     * the previous row's.
     */
    public static final int STYLE_ONE_ROW = 1;
    public static final int STYLE_TWO_ROWS = 2;
    public static final int STYLE_GROUPED_ONE_ROW = 3;
    public static final int STYLE_GROUPED_TWO_ROWS = 4;

    // ---------------------------------- Image
    public static final int IMG_NONE = 0;
    /**
     * Any other value, IMG_NONE included, falls to the switch default and shows no control.
     */
    public static final int IMG_SELECTOR = 1;
    public static final int IMG_TRASH = 2;
    public static final int IMG_RADIOBOX = 3;
    public static final int IMG_CHECKBOX = 4;

    private final int styleID;
    private final int imageID;
    /**
     * The same list passed to ArrayAdapter, so callers that change it and call
     * notifyDataSetChanged see the rows update.
     */
    private final List<ContentValues> records;
    private final ListView listView;
    private final CallBack callBack;
    /**
     * Passed back as the first argument of every CallBack call; MyListViewActivity passes itself.
     */
    private final Object callBackObj;
    /**
     * Touch x threshold: screen width minus 60 dp. On a 1080 px screen where dp2px(60) is 180,
     * touches past x = 900 count as image clicks.
     */
    private final int nonClickablePixels;

    public interface CallBack {
        String getString(Object obj, ContentValues contentValues, int field);

        /**
         * Its result becomes the row's onTouch result, so true consumes the touch-down.
         */
        boolean onItemImageClick(Object obj, View view, int position);

        void onItemChecked(Object obj, View view, int position, boolean isChecked);

        /**
         * Gives the checked state for IMG_CHECKBOX rows.
         */
        boolean getSelected(Object obj, int position);
    }

    public MyListViewAdapter(ListView view, List<ContentValues> recs, int myListViewStyle, int myListViewImage, Object obj, MyListViewAdapter.CallBack callBackFunction) {
        // Uses the list view's own context; the second constructor takes the context separately.
        super(view.getContext(), R.layout.my_listview_style_one, recs);
        this.records = recs;
        this.listView = view;
        this.callBack = callBackFunction;
        this.callBackObj = obj;
        this.styleID = myListViewStyle;
        this.imageID = myListViewImage;
        this.nonClickablePixels = AxTools.getScreenWidth() - AxTools.dp2px(60.0F);
    }

    public MyListViewAdapter(Context context, ListView view, List<ContentValues> recs, int myListViewStyle, int myListViewImage, Object obj, MyListViewAdapter.CallBack callBackFunction) {
        super(context, R.layout.my_listview_style_one, recs);
        this.records = recs;
        this.listView = view;
        this.callBack = callBackFunction;
        this.callBackObj = obj;
        this.styleID = myListViewStyle;
        this.imageID = myListViewImage;
        this.nonClickablePixels = AxTools.getScreenWidth() - AxTools.dp2px(60.0F);
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // Recycled views keep their earlier state, so each text view below sets its visibility as
        // well as its text.
        if (convertView == null) {
            convertView = MyTool.getLayout(parent.getContext(), layoutID);
        }

        MyTheme.setViewGroup((ViewGroup) convertView);
        if (records == null) {
            return convertView;
        }

        ContentValues data = records.get(position);
        if (data == null) {
            return convertView;
        }

        // Re-tagged on every bind, so the listener reads the position the recycled view now shows.
        convertView.setTag(R.id.TAG_POSITION, position);
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only touch-down events past the threshold reach the callback; all other touches
                // return false and pass through.
                return event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > nonClickablePixels && callBack.onItemImageClick(callBackObj, view, Integer.parseInt(view.getTag(R.id.TAG_POSITION).toString()));
            }
        });

        TextView textViewMyListViewField1 = (TextView) convertView.findViewById(R.id.myListViewField1);
        textViewMyListViewField1.setTag(R.id.TAG_POSITION, position);
        String field1Text = callBack.getString(callBackObj, data, 1);
        try {
            if (field1Text == null) {
                textViewMyListViewField1.setText("");
            } else {
                textViewMyListViewField1.setText(MyHtml.fromHtml(field1Text));
            }
        } catch (NullPointerException e) {
            AxDebug.fix(TAG, "NullAssignError " + e.getMessage());
        }

        // Unlike fields 1 and 2, field 3 is set as plain text, not parsed as HTML, and a null
        // value hides the line.
        String field3Text = callBack.getString(callBackObj, data, 3);
        TextView textViewMyListViewField3 = (TextView) convertView.findViewById(R.id.myListViewField3);
        textViewMyListViewField3.setTag(R.id.TAG_POSITION, position);
        if (field3Text != null) {
            textViewMyListViewField3.setVisibility(View.VISIBLE);
            textViewMyListViewField3.setText(field3Text);
        } else {
            textViewMyListViewField3.setVisibility(View.GONE);
        }

        TextView textViewMyListViewField2 = (TextView) convertView.findViewById(R.id.myListViewField2);
        textViewMyListViewField2.setTag(R.id.TAG_POSITION, position);
        if (styleID == STYLE_TWO_ROWS || styleID == STYLE_GROUPED_TWO_ROWS) {
            String field2Text = callBack.getString(callBackObj, data, 2);
            textViewMyListViewField2.setVisibility(View.VISIBLE);
            textViewMyListViewField2.setText(field2Text == null ? "" : MyHtml.fromHtml(field2Text));
        } else {
            textViewMyListViewField2.setVisibility(View.GONE);
        }

        TextView textViewMyListViewHeader = (TextView) convertView.findViewById(R.id.myListViewHeader);
        // Keeps the header the same size as the main line.
        textViewMyListViewHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewMyListViewField1.getTextSize());
        textViewMyListViewHeader.setTag(R.id.TAG_POSITION, position);
        if (styleID == STYLE_GROUPED_ONE_ROW || styleID == STYLE_GROUPED_TWO_ROWS) {
            String headerText = callBack.getString(callBackObj, data, 0);
            // Shows the header only at the start of each run of equal keys. Keys A, A, B give
            // headers at rows 0 and 2, so records must be sorted by group for one header per
            // group.
            if (position != 0 && headerText.equals(callBack.getString(callBackObj, records.get(position - 1), 0))) {
                textViewMyListViewHeader.setVisibility(View.GONE);
            } else {
                textViewMyListViewHeader.setText(headerText);
                textViewMyListViewHeader.setVisibility(View.VISIBLE);
            }
        } else {
            textViewMyListViewHeader.setVisibility(View.GONE);
        }

        switch (imageID) {
            case IMG_SELECTOR: {
                ImageView imageView = convertView.findViewById(R.id.myRowArrow);
                imageView.setTag(R.id.TAG_POSITION, position);
                imageView.setVisibility(View.VISIBLE);
                break;
            }
            case IMG_TRASH: {
                ImageView imageView = convertView.findViewById(R.id.xmlTrashView);
                imageView.setTag(R.id.TAG_POSITION, position);
                imageView.setVisibility(View.VISIBLE);
                break;
            }
            case IMG_RADIOBOX: {
                RadioButton radioButton = convertView.findViewById(R.id.myRowRadioBox);
                radioButton.setTag(R.id.TAG_POSITION, position);
                radioButton.setVisibility(View.VISIBLE);
                // The ListView's tag must hold an integer string naming the selected row, or
                // parseInt throws.
                radioButton.setChecked(Integer.parseInt(listView.getTag().toString()) == position);
                break;
            }
            case IMG_CHECKBOX: {
                CheckBox checkBox = convertView.findViewById(R.id.myRowCheckBox);
                checkBox.setTag(R.id.TAG_POSITION, position);
                // Attached before setChecked below, so binding a row whose current state differs
                // from getSelected fires onItemChecked with that stored value.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                        callBack.onItemChecked(callBackObj, view, Integer.parseInt(view.getTag(R.id.TAG_POSITION).toString()), isChecked);
                    }
                });
                checkBox.setChecked(callBack.getSelected(callBackObj, position));
                checkBox.setVisibility(View.VISIBLE);
                break;
            }
            default:
        }
        return convertView;
    }
}
