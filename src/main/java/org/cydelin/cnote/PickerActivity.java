/*
 * Lets the user choose a book of the edition named in "extraEdition" and returns it as the
 * activity result. The choice comes from one of two views in a ViewAnimator: a panel of
 * abbreviation buttons, or a list of full names that can be filtered by typed text. initSetup
 * loads bookRecords once, binds the buttons to the records in layout order, and wires the list,
 * the search box and the title button that flips views. The shown view is remembered in preference
 * "prefPickerScreen". A selection writes the book to preferences and finishes with RESULT_OK.
 * onResume presets RESULT_CANCELED, and onPause finishes the activity if it is not already
 * finishing.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class PickerActivity extends MyActivityWithCustomBar implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "PickerActivity";
    /**
     * Static, so it is shared by every instance. initSetup resets it to 0 before binding buttons;
     * after each increment it equals the 1-based book number of the button just bound.
     */
    private static int btnCounter;
    /**
     * Index n-1 holds book number n, because goByBookNbr and onLongClick both read bookNbr - 1.
     */
    private List<ContentValues> bookRecords;
    /**
     * Replaced by a new adapter on every change of the search text.
     */
    private PickerAdaptor adapter;
    private ListView listView;
    private ViewAnimator viewFlipper;
    private EditText editText;
    private List<ContentValues> filteredRecords;

    public PickerActivity() {
        super(false);
    }

    /**
     * bookNbr is 1-based: 1 reads index 0. A 0 or a number past the list size throws
     * IndexOutOfBoundsException. The flag "Y", the number and the name go to preferences, and the
     * same number and name go back as result extras before finishing.
     */
    private void goByBookNbr(int bookNbr) {
        ContentValues r = bookRecords.get(bookNbr - 1);
        AxTools.setPrefStr("prefAppSelectBook", "Y");
        AxTools.setPrefInt("prefAppSelectBookNbr", bookNbr);
        AxTools.setPrefStr("prefAppSelectBookName", r.getAsString("Name"));
        Intent intent = new Intent();
        intent.putExtra("extraBookNbr", bookNbr);
        intent.putExtra("extraBookName", r.getAsString("Name"));
        this.setResult(RESULT_OK, intent);
        finish();
    }

    private void initSetup() {
        Intent intent = getIntent();
        String editionCode = intent.getStringExtra("extraEdition");
        boolean isChinese = MyDB.isChineseEdition(editionCode);

        // Loaded once per creation. The buttons, the list and the filter all read this same list.
        bookRecords = MyDB.getDB().getBooksRecords(editionCode);

        setTitle(R.string.PickerTitle);
        ViewGroup layout = (ViewGroup) MyTool.getLayout(this, R.layout.activity_picker);
        MyAutoWrapView panel = layout.findViewById(R.id.pickerPanel);
        panel.isChineseWithBiggerSize = isChinese;
        // Must be reset here, since the static counter may still hold the count from an earlier
        // instance; otherwise binding would start past the first record.
        btnCounter = 0;
        setAllButtonsHeight(panel);

        // The title's menu button and the user panel both toggle between the two views.
        titleBtnMenu.setVisibility(View.VISIBLE);
        titleBtnMenu.setText(R.string.BtnFullName);
        titleBtnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUserBtn();
            }
        });
        titleUserPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUserBtn();
            }
        });

        // The layout is filled and bound before it becomes the content view, and the findViewById
        // calls below rely on it being set.
        setContentView(layout);

        viewFlipper = findViewById(R.id.pickerFlipper);

        listView = findViewById(R.id.pickerListView);
        MyTheme.setListView(listView, false);
        adapter = new PickerAdaptor(this, bookRecords);
        listView.setAdapter(adapter);
        // Touching the list moves focus off the search box and hides the keyboard. It returns
        // false so the list still scrolls and takes clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                listView.requestFocus();
                AxTools.hideKeyboard(editText);
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AxDebug.info(TAG, "SelectedItem=" + position + " Click:" + view.getClass().toString());
                if (position >= 0) {
                    TextView txtView = view.findViewById(R.id.myListViewField1);
                    if (txtView != null) {
                        // The book number comes from the tag PickerAdaptor puts on field 1, not
                        // from the position. After filtering, a row's position no longer matches
                        // its book number.
                        int bookNbr = Integer.parseInt(txtView.getTag(R.id.TAG_BOOK_NUMBER).toString());
                        goByBookNbr(bookNbr);
                    }
                }
            }
        });

        editText = findViewById(R.id.pickerEditText);
        MyTheme.setRoundEditText(editText);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String temp = s.toString();
                temp = temp.replace(" ", "");
                // Blank or space-only text restores the full list.
                if (temp.equals("")) {
                    adapter = new PickerAdaptor(PickerActivity.this, bookRecords);
                } else {
                    // A record is kept if its Name contains any one of the space-separated terms;
                    // the break stops at the first hit, so x is only 0 or 1. For example, "A B"
                    // keeps names containing "A" or "B". The contains test is case-sensitive.
                    String[] splitTemp = s.toString().trim().split(" +");
                    filteredRecords = new ArrayList<ContentValues>();
                    int x, i;
                    ContentValues r;
                    List<ContentValues> records = bookRecords;
                    for (i = 0; i < records.size(); i++) {
                        r = records.get(i);
                        x = 0;
                        for (String splitTempItem : splitTemp)
                            if (r.getAsString("Name").contains(splitTempItem)) {
                                x++;
                                break;
                            }
                        if (x != 0) {
                            filteredRecords.add(r);
                        }
                    }

                    adapter = new PickerAdaptor(PickerActivity.this, filteredRecords);
                }
                // A new adapter is set on every keystroke instead of updating the old one.
                listView.setAdapter(adapter);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 依設定畫面樣式置換按鈕樣式
        if (AxTools.getPrefStr("prefPickerScreen", "A").equals("F")) {
            // The tag mirrors the displayed child, "F" for child 1 and "A" for child 0, and
            // onClickUserBtn reads it. A missing preference defaults to "A".
            titleBtnMenu.setTag("F");
            viewFlipper.setDisplayedChild(1);
        } else {
            titleBtnMenu.setTag("A");
            titleBtnMenu.setText(R.string.BtnShortName);
            viewFlipper.setDisplayedChild(0);
        }
    }

    /**
     * Flips the tag, the button label and the stored preference together, then animates to the
     * other child. "F" goes back with showPrevious and "A" goes forward with showNext.
     */
    private void onClickUserBtn()
    {
        if ("F".equals(titleBtnMenu.getTag())) {
            AxTools.setPrefStr("prefPickerScreen", "A");
            titleBtnMenu.setTag("A");
            titleBtnMenu.setText(R.string.BtnShortName);
            switchView(false);
        } else {
            AxTools.setPrefStr("prefPickerScreen", "F");
            titleBtnMenu.setTag("F");
            titleBtnMenu.setText(R.string.BtnFullName);
            switchView(true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_picker;
    }

    /**
     * Walks the view tree depth-first and binds each MyPickerButton to the next record in order,
     * so layout order must match book order. Each button uses up one record, so the layout must
     * not hold more buttons than bookRecords has entries. The tag is the counter after its
     * increment, so it is 1-based. Buttons numbered above 39 get yellow text and the rest white;
     * for example, the 40th button is yellow.
     */
    private void setAllButtonsHeight(ViewGroup myViewGroup) {
        View view;
        for (int i = 0; i < myViewGroup.getChildCount(); i++) {
            view = myViewGroup.getChildAt(i);
            if (view instanceof MyPickerButton) {
                MyPickerButton btn = (MyPickerButton) view;

                ContentValues r = bookRecords.get(btnCounter++);
                btn.setOnClickListener(this);
                btn.setOnLongClickListener(this);
                btn.setText(r.getAsString("Abbrev"));
                btn.setTag(R.id.TAG_BOOK_NUMBER, btnCounter);
                if (btnCounter > 39) btn.setTextColor(Color.YELLOW);
                else btn.setTextColor(Color.WHITE);
                MyTheme.setRoundSquareMenuItem(btn);

            } else if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                if (vg.getChildCount() > 0) setAllButtonsHeight(vg);
            }
        }
    }

    private void switchView(boolean isAnimateForward) {
        // Set the animation
        final float centerX = viewFlipper.getWidth() / 2.0f;
        final float centerY = viewFlipper.getHeight() / 2.0f;
        int duration = 400;
        // The incoming view turns from -90 to 0 degrees only after a 400 ms start offset. By then
        // the outgoing view has finished turning 0 to 90, so only one view is visible at a time.
        Animation rotation = new MyAnimation(-90, 0, centerX, centerY, 0, false);
        rotation.setDuration(duration);
        rotation.setStartOffset(duration);
        viewFlipper.setInAnimation(rotation);
        rotation = new MyAnimation(0, 90, centerX, centerY, 0, false);
        rotation.setDuration(duration);
        viewFlipper.setOutAnimation(rotation);

        if (isAnimateForward) {
            viewFlipper.showNext();
        } else {
            // Before going back to child 0, the list is fetched again, themed and redrawn.
            listView = findViewById(R.id.pickerListView);
            MyTheme.setListView(listView, false);
            ((PickerAdaptor) listView.getAdapter()).notifyDataSetChanged();
            listView.invalidateViews();

            viewFlipper.showPrevious();
        }
    }

    @Override
    public void onClick(View view) {
        if (view instanceof MyPickerButton) {
            MyPickerButton btn = (MyPickerButton) view;
            // parseInt on toString works here because setAllButtonsHeight stored the tag as a
            // boxed Integer; the direct cast in onLongClick relies on the same fact.
            int bookNbr = Integer.parseInt(btn.getTag(R.id.TAG_BOOK_NUMBER).toString());
            goByBookNbr(bookNbr);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view instanceof MyPickerButton) {
            MyPickerButton btn = (MyPickerButton) view;
            int bookNbr = (Integer) btn.getTag(R.id.TAG_BOOK_NUMBER);
            ContentValues r = bookRecords.get(bookNbr - 1);
            // A long press only shows the book's full name in the title. Returning true consumes
            // the press, so it does not also select the book.
            setTitle(r.getAsString("Name"));
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSetup();
    }

    @Override
    public void onPause() {
        AxDebug.debug(this);
        super.onPause();
        // Leaving the screen closes it instead of keeping it paused, and the caller gets whatever
        // result was last set.
        if (!isFinishing()) finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets the result to cancelled with flag "C". Only goByBookNbr replaces them
        // with RESULT_OK and "Y".
        setResult(RESULT_CANCELED);
        AxTools.setPrefStr("prefAppSelectBook", "C");
    }

}
