/*
 * Screen that edits the ordered list of folder names held by ExControlRecord, shown as rows in a
 * drag container. onCreate wires the buttons and the per-row menu, then loadDataToUi adds one row
 * per stored name. Rows can be added, inserted and removed, and reordered once the move button is
 * toggled. Done runs loadUiToData, which saves the rows in on-screen order and closes; Discard and
 * back close without saving. Each row's holder sits in its view tag, which is how saving finds the
 * text.
 */
package org.cydelin.cx;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import org.cydelin.cnote.R;
import org.cydelin.ex.ExControlRecord;
import org.cydelin.ex.ExTaskHelper;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBaseFragmentActivity;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDragContainer;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyUndoRedo;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxPopUpWindow;
import org.cydelin.share.AxTools;

public class CxGroupViewActivity extends MyBaseFragmentActivity implements View.OnClickListener {
	private FragmentActivity mActivity;
	private AxImageView mAddLogButton;
	private AxImageView mMoveLogButton;
	private MyDragContainer mDragContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView for the window feature to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cx_group_view_activity);

		View v;
		// back button
		v = findViewById(R.id.title_btn_back);
		((ImageButton)v).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((ImageButton)v).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Back to Root
                AxDebug.debug(this, "Vibrate");
                // A long press on back vibrates and opens MainActivity with the app's top-activity
                // flags instead of just finishing.
                AxTools.vibrate(CxGroupViewActivity.this);
                Intent intent = new Intent(CxGroupViewActivity.this, MainActivity.class);
                intent.addFlags(MyApp.getTopActivityFlags());
                startActivity(intent);
                return true;
            }
        });

		// initial title theme
		View title = this.findViewById(R.id.xmlTitlePanel);
		title.setBackgroundColor(MyTheme.getWallpaperColor(this));

		((TextView)findViewById(R.id.xmlTitleText)).setText(R.string.exFolder);
		
		// initial activity variable
		mActivity = this;
		
		// done button click
		View btnDone = findViewById(R.id.btn_done);
		btnDone.setOnClickListener(this);
		
		// discard button click
		View btnDiscard = findViewById(R.id.btn_discard);
		btnDiscard.setOnClickListener(this);		
		
		// addlog button click
		mAddLogButton = (AxImageView) title.findViewById(R.id.xmlTaskAddLog);
		mAddLogButton.setOnClickListener(this);

		// move button click
		mMoveLogButton = (AxImageView) title.findViewById(R.id.xmlTaskMoveLog);
		mMoveLogButton.setOnClickListener(this);
		
		// dragcontainer
		mDragContainer = (MyDragContainer) findViewById(R.id.xmlDragContainer);
		mDragContainer.setOnClickListener(this);
		// Drag removal is off and drag mode starts off, matching the move toggle's initial
		// read-only state.
		mDragContainer.setAllowRemoveDrag(false);
		mDragContainer.mOnDownDragMode = false;
		mDragContainer.mActivity = mActivity;
		// Row menu: item 0 inserts an empty row below the clicked one, item 1 removes the clicked
		// row.
		mDragContainer.mOnClickMoreButton = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				String[] menuItems = new String[2];
				menuItems[0] = mActivity.getString(R.string.gxWordInsertRecord);
				menuItems[1] = mActivity.getString(R.string.gxWordRemoveRecord);
				
				// create popUp
				mPopUpWindow = new AxPopUpWindow(R.id.xmlMainContentDimBackground, v, mActivity, menuItems,
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v2, int position, long id) {
							// The index comes from the clicked handle view v; -1 means it is not
							// in the container, and the action is dropped.
							int index = mDragContainer.getClickedIndex(v);
							if (index == -1) return;
							if (position == 0) {
								// Insert record
								if (mAddLogButton.isEnabled()) {
									// Insertion is allowed only while the title add button is
									// enabled, the same check the add button uses.
									onAddLog(true, "", index + 1);
								}
							} else if (position == 1) {
								mDragContainer.removeViewAt(index);
							}
							mPopUpWindow.dismiss();
						}
					});
				mPopUpWindow.show(v);
			}
		}; 				
		
		loadDataToUi();
	}
	
	private void loadDataToUi() {
		// read information from Database and display it on Screen
		ExControlRecord.CxControlRecord c = ExControlRecord.getCxControlRecord(mActivity);
		
		// add description
		for (int i = 0; i < c.folderNameArr.size(); i++) {
			// Each stored name is added at position i, so rows appear in stored order.
			onAddLog(true, c.folderNameArr.get(i), i);
		}
	}
	
	private void loadUiToData() {
		// Rows are read in child order, so the container's current arrangement becomes the saved
		// order.
		ArrayList<ContentValues> valueArr = new ArrayList<ContentValues>();
		for(int i = 0; i < mDragContainer.getChildCount() ; i++) {
			ExTaskHelper.LogViewHolder vh = (ExTaskHelper.LogViewHolder) mDragContainer.getChildAt(i).getTag();
			
			// get content
			String ct = vh.descView.getText().toString();
			// Blank rows are dropped rather than saved.
			if (ct.isEmpty()) continue;
			
			// contentValues
			ContentValues valuesRecord = new ContentValues();
			valuesRecord.put("item_text", ct);
			
			valueArr.add(valuesRecord);
		}
		// new row
		ContentValues valuesNew = new ContentValues();
		valuesNew.put("item_text", "");
		valueArr.add(valuesNew);
		
		// save to table
		ExControlRecord.setExControlRecord(mActivity, valueArr);
	}
	
	private AxPopUpWindow mPopUpWindow;
	
	/**
	 * Builds one row from tx_task_log with only the description field visible; the checkbox, dot
	 * and amount fields are hidden. Returns the description EditText so callers can show the
	 * keyboard on it.
	 */
	private EditText onAddLog(boolean setCursor, String text, int index) {
		// init values
		ExTaskHelper.LogViewHolder vh = new ExTaskHelper.LogViewHolder();
		
		// addlog box inflater
		LayoutInflater li = mActivity.getLayoutInflater();
		LinearLayout itemLinearLayout = (LinearLayout) li.inflate(R.layout.tx_task_log, null);
		// The holder in the row tag is what loadUiToData reads back.
		itemLinearLayout.setTag(vh);
		
		CheckBox checkBox = (CheckBox) itemLinearLayout.findViewById(R.id.xmlTaskLogCheckBox);
		MyTheme.setCheckbox(checkBox);
		checkBox.setVisibility(View.GONE);
		
		View tvDot = itemLinearLayout.findViewById(R.id.xmlTaskLogAmtDot);
		tvDot.setVisibility(View.GONE);
		
		EditText mAmtDecimalEditText = (EditText) itemLinearLayout.findViewById(R.id.xmlTaskLogAmtDecimal);
		MyTheme.setEditTextFilter(mAmtDecimalEditText);
		mAmtDecimalEditText.setVisibility(View.GONE);
		
		EditText valueAmtTextEditText = (EditText) itemLinearLayout.findViewById(R.id.xmlTaskLogAmtInteger);
		MyTheme.setEditTextFilter(valueAmtTextEditText);
		valueAmtTextEditText.setVisibility(View.GONE);
		
		EditText valueDescTextEditText = (EditText) itemLinearLayout.findViewById(R.id.xmlTaskLogDesc);
		MyTheme.setEditTextFilter(valueDescTextEditText);
		valueDescTextEditText.setText(text);
		
		// undo / redo
		MyUndoRedo undoRedo = new MyUndoRedo(valueDescTextEditText);
		// Undo/redo history is kept in the EditText's own tag under xmlEventInputToolBox.
		valueDescTextEditText.setTag(R.id.xmlEventInputToolBox, undoRedo);
		if (setCursor) {
			valueDescTextEditText.requestFocus();
		}
		vh.descView = valueDescTextEditText;
		
		// show drag handle icon
		ImageView handle = (ImageView) itemLinearLayout.findViewById(R.id.xmlTaskLogHandle);
		vh.dragView = handle;
		
		// set view tag parent
		handle.setTag(R.id.TAG_ITEM, itemLinearLayout);		
		
		// add to dragcontainer
		mDragContainer.addItem(itemLinearLayout, index, handle);
		
		// return edittext
		return valueDescTextEditText;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId(); 
		if (id == R.id.btn_done) {
			// Done saves before finishing; Discard finishes without touching stored data.
			loadUiToData();
			finish();
		} else if (id == R.id.btn_discard) {
			finish();
		} else if (id == R.id.xmlTaskAddLog) {
			if (mAddLogButton.isEnabled()) {
				// The title add button inserts at the top, index 0, and opens the keyboard on the
				// new row.
				EditText mEditText = onAddLog(true, "", 0);
				AxTools.showKeyboard(mEditText);				
			}
		} else if (id == R.id.xmlTaskMoveLog) {
			// check if it now be read only
			Boolean nowReadOnly = true;
			// An unset TAG_READONLY counts as read-only, so the first press switches into move
			// mode.
			if (mDragContainer.getTag(R.id.TAG_READONLY) != null) {
				nowReadOnly = (Boolean) mDragContainer.getTag(R.id.TAG_READONLY);
			}
			
			// switch button condition
			for (int i = 0; i < mDragContainer.getChildCount(); i++) {
				AxImageView iv = (AxImageView) mDragContainer.getChildAt(i).findViewById(R.id.xmlTaskLogHandle);
				// Entering move mode gives the handles the move icon; leaving it restores the more
				// icon that opens the row menu.
				iv.setToggleImage(nowReadOnly ? R.drawable.svg_mnu_move_grey : R.drawable.svg_more_grey);
				iv.startAnimation(AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in));
			}
			mMoveLogButton.setToggleImage(nowReadOnly ? R.drawable.svg_mnu_move_grey : R.drawable.svg_mnu_move_white);
			
			// The tag and mOnDownDragMode flip together: drag mode is on exactly while the
			// container is not read-only.
			if (nowReadOnly) {
				mDragContainer.setTag(R.id.TAG_READONLY, false);
				mDragContainer.mOnDownDragMode = true;
			} else {
				mDragContainer.setTag(R.id.TAG_READONLY, true);
				mDragContainer.mOnDownDragMode = false;				
			}
		}
	}
}
