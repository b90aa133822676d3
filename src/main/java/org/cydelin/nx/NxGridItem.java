/*
 * A LinearLayout grid cell, built from my_grid_item, that NxGridAdapter switches between three
 * looks: add button, plain empty cell, or note. A note shows either its text or an image with a
 * caption. Each setType method writes the cell's position under TAG_POSITION and a marker under
 * the untagged key, which the adapter compares against position when deciding whether a recycled
 * view can be reused. initDragDrop attaches the cell to its grid, cell number and long-click
 * listener so it can start a drag.
 */
package org.cydelin.nx;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxGraphics;

public class NxGridItem extends LinearLayout implements NxDragSource {
	private Context context;
	private ImageView imageView;
	private LinearLayout imagePanel;
	private TextView textView;
	/**
	 * Public so that NxGridAdapter can reset its layout params when it sizes cells.
	 */
	public TextView imageTextView;
	private boolean mEmpty = true;
	private GridView mGrid;
	private int mCellNumber = -1;	// position in NxGridLayout

	public NxGridItem(Context context) {
		super(context);
		initSetup(context);
	}

	public NxGridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSetup(context);
	}

	public NxGridItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSetup(context);
	}
	
	private void initSetup(Context context) {
		this.context = context;
		MyTool.setLayoutToView(context, this, R.layout.my_grid_item);
		imageView = (ImageView) findViewById(R.id.xmlGridItemImageView);
		imagePanel = (LinearLayout) findViewById(R.id.xmlGridItemImagePanel);
		textView = (TextView) findViewById(R.id.xmlGridItemTextView);
		imageTextView = (TextView) findViewById(R.id.xmlGridItemImageTextView);
	}
	
	/**
	 * Marks the cell empty; setting a note type does not change mEmpty.
	 */
	public void initDragDrop(int cellNumber, GridView grid, View.OnLongClickListener l) {
		mCellNumber = cellNumber;
		mGrid = grid;
		mEmpty = true;
		setOnLongClickListener(l);
	}
	
	public void setTypeAdd(int position) {
        setTag(R.id.TAG_POSITION, position);
		setTag(0);
		textView.setVisibility(View.GONE);
        imagePanel.setVisibility(View.VISIBLE);
        // Below API 22 the drawable is loaded through Resources instead of Context.
        if (Build.VERSION.SDK_INT < 22)
        	imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.img_action_add_gray));
        else 
    		imageView.setImageDrawable(context.getDrawable(R.drawable.img_action_add_gray));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageTextView.setText(R.string.BtnAdd);
        imageTextView.setTextColor(Color.WHITE);
        // The "Add" label is set but hidden, so only the icon shows.
        imageTextView.setVisibility(View.GONE);
	}
	
	public void setTypePlain(int position) {
        setTag(R.id.TAG_POSITION, position);
        // -1 marks a plain cell for the adapter's reuse check.
        setTag(-1);
        setBackgroundColor(MyTheme.getColor(context, R.color.dialogTransparentBkg));
		textView.setVisibility(View.GONE);
        imagePanel.setVisibility(View.VISIBLE);
        imageTextView.setVisibility(View.GONE);
        imageView.setImageDrawable(null);
	}
	
	public void setTypeText(int position, int msgId, byte[] imageData, Spanned text, String lockedText) {
        setTag(R.id.TAG_POSITION, position);
		setTag(msgId);
		// With no image, the text fills the cell. A null text means a locked note, so the locked
		// summary string is shown instead.
		if (imageData == null) {
			textView.setVisibility(View.VISIBLE);
			imagePanel.setVisibility(View.GONE);
			textView.setTextColor(Color.BLACK);
			if (text == null) {
				textView.setText(lockedText);
			} else {
				textView.setText(text, TextView.BufferType.SPANNABLE);
			}
		} else {
			textView.setVisibility(View.GONE);
	        imagePanel.setVisibility(View.VISIBLE);
	        // Picture notes show the image cropped to fill the panel, with the note text as a
	        // caption.
	        imageView.setImageBitmap(AxGraphics.getBitmapUponDevicePixels(imageData));
	        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        imageTextView.setTextColor(Color.BLACK);
	        imageTextView.setVisibility(View.VISIBLE);
        	imageTextView.setText(text, TextView.BufferType.SPANNABLE);
		}
	}
}
