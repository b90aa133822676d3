/*
 * Supplies the NxGridItem cells for the GridView that NxGridLayout is currently showing. Position
 * 0 is an add button, positions 1 to records.size() show records[position - 1] as note text or a
 * thumbnail, and any later position becomes a plain empty cell. Cell size follows the GridView's
 * height and column-count tags, which are rebuilt through NxGridLayout when they are stale. Each
 * cell's touch listener publishes the pressed position in lastTouchDownPosition for other code to
 * read.
 */
package org.cydelin.nx;

import android.content.ContentValues;
import android.content.Context;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.List;

import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MySpan;
import org.cydelin.share.AxGraphics;

public class NxGridAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<ContentValues> records;
    private final NxGridLayout nxGridLayout;
    private final String lockedStringFormat;
    /**
     * Position of the cell under the current touch, or -1 when no touch is in progress.
     */
    public int lastTouchDownPosition = -1;
    private boolean isLockEnable = false;

    public NxGridAdapter(Context c, int fromGridViewIndex, List<ContentValues> records, NxGridLayout nxGridLayout) {
        mContext = c;
        this.records = records;
        this.nxGridLayout = nxGridLayout;
        lockedStringFormat = mContext.getResources().getString(R.string.PasswordLocked);
    }
	
	public int getCount() {
        // The password setting is read again on every count, so a change takes effect on the next
        // layout pass without rebuilding the adapter.
        isLockEnable = MyBasePref.getBool(mContext, R.string.bxKeyNotePasswordEnable, false);
		// The extra slot is the add button at position 0.
		return records.size() + 1;
	}
	
	public Object getItem(int position) {
		return null;
	}
	
	public long getItemId(int position) {
		return 0;
	}
	
	// create or reuse a NxGridItem for each cell referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
        NxGridItem v;
        GridView gridView = nxGridLayout.gridViewArr[nxGridLayout.gridViewIndex];
        int cellH = Integer.parseInt(gridView.getTag(R.id.TAG_CELL_HEIGHT).toString());
		
		int numberOfColumn = Integer.parseInt(gridView.getTag(R.id.TAG_NBR_OF_COLUMNS).toString());
		// A height of 0 or less, or a column count that differs from NxGridLayout.nbrOfColumns,
		// means the tags are stale. setColumnWidth is run and the height tag is then read again.
		if (cellH <= 0 || numberOfColumn != NxGridLayout.nbrOfColumns) {
			NxGridAdapter.this.nxGridLayout.setColumnWidth(gridView, NxGridLayout.nbrOfColumns);
            cellH = Integer.parseInt(gridView.getTag(R.id.TAG_CELL_HEIGHT).toString());
        }

		if (convertView != null) {
            // The untagged-key tag holds 0 for the add cell, the note id for note cells and -1 for
            // plain cells (set in NxGridItem). The recycled view is kept only when that value
            // equals position; otherwise a new item is built.
            int i = Integer.parseInt(convertView.getTag().toString());
			if (i == position) {
				v = (NxGridItem) convertView;
            } else {
            	// if it's not recycled, initialize some attributes
    	        v = new NxGridItem(mContext);
    	        v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	        v.imageTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		} else {
			// if it's not recycled, initialize some attributes
	        v = new NxGridItem(mContext);
	        v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        v.imageTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
        
        // A new view reports a height of 0, so it always gets a square cellH by cellH layout here.
        if(v.getHeight() != cellH){
    		v.setLayoutParams(new AbsListView.LayoutParams(cellH, cellH));
            v.imageTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout ll = (LinearLayout) v.findViewById(R.id.xmlGridItemRoot);
        if (position == 0) {	//Add button
            v.setTypeAdd(position);
            ll.setBackground(AxGraphics.getGradientDrawable(MyTool.getTabColor(nxGridLayout.colorIndex)));
        } else if(position <= records.size()){
        	ContentValues item = records.get(position - 1);
            int id = item.getAsInteger("MsgID");
            // Types "L" and "PL" are the locked note types.
            boolean isLocked = (item.getAsString("Type").equals("L") || item.getAsString("Type").equals("PL"));
            Spanned spantext = MySpan.str2Span(
            		mContext, item.getAsString("Content"), 
            		false, true, true
                    );

            if (isLockEnable && isLocked) {
                // Only the first PREF_PASSCODE_SHOW_CHARACTERS characters are shown; Math.min
                // keeps shorter notes from overflowing the substring. For example, a limit of 3
                // turns "Hello" into "Hel" before it is inserted into the locked format.
                final String subEncrypted = spantext.toString().substring(0, Math.min(MyConst.PREF_PASSCODE_SHOW_CHARACTERS, spantext.toString().length()));
                v.setTypeText(position, id, null, null, String.format(lockedStringFormat, subEncrypted));
            } else {
                List<ContentValues> images = MyDB.getDB().getNotepadImages(id, 1);
                // Only the first returned image is used. Grids with more than 3 columns use the
                // smaller stored bitmap.
                if (images.size() > 0) {
                    ContentValues image = images.get(0);
                    if (NxGridLayout.nbrOfColumns > 3)
                        v.setTypeText(position, id, image.getAsByteArray("SmallData"), spantext, null);
                    else
                        v.setTypeText(position, id, image.getAsByteArray("BigData"), spantext, null);
                } else {
                    v.setTypeText(position, id, null, spantext, null);
                }
            }
            // The Color column holds a tab-colour index, so it is parsed before the lookup.
            ll.setBackground(AxGraphics.getGradientDrawable(MyTool.getTabColor(Integer.parseInt(item.getAsString("Color")))));
        } else {
        	v.setTypePlain(position);
        }
        
        v.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any action other than DOWN or MOVE (up, cancel and so on) clears the position.
				// Returning false leaves the event to the view's own click and long-click
				// handling.
				switch (event.getActionMasked()) {
		        case MotionEvent.ACTION_DOWN:
		        	lastTouchDownPosition = Integer.parseInt(v.getTag(R.id.TAG_POSITION).toString());
					break;
		        case MotionEvent.ACTION_MOVE:
		            break;
		        default:
		        	lastTouchDownPosition = -1;
		            break;
		    }
				return false;
			}
		});
        return v;
	}

}
