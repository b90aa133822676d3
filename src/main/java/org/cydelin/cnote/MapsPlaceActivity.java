package org.cydelin.cnote;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import org.cydelin.myclass.MyDB;

/**
 * List of map places to pick from.
 *
 */
public class MapsPlaceActivity extends MyListViewActivity {
	/**
	 * Lists map places of one edition and returns the picked place to
	 * Map2Activity.onActivityResult.
	 */
	private String editionCode = "";
	
    /**
     * Load records.
     * 
    */
    @Override
    protected List<ContentValues> loadRecords() {
    	// Reads the extra directly rather than relying on onCreate having set the field first.
    	editionCode = getIntent().getStringExtra("extraEdition");
    	return MyDB.getDB().getObjectRecords("", editionCode);
		
    }

    /**
     * Gets the text watcher.
     *
     * @return the text watcher
     */
    @Override
    protected TextWatcher getTextWatcher() {
    	// Null means no text filter is attached.
    	return null; // no textChangedListener
    }

    /**
     * Gets the selected position.
     *
     * @return the selected position
     */
    @Override
    protected int getSelectedPosition() {
    	return -1;
    }
    
   	/**
   	 * Gets the style id.
   	 *
   	 * @return the style id
   	 */
   	@Override
   	protected int getStyleId() {
   		return 1;
   	}
   	
	/**
	 * On list item click.
	 *
	 * @param parent the parent
	 * @param listView the list view
	 * @param clickedIndex the clicked index
	 * @param selectedIndex the selected index
	 */
	@Override
	protected void onListItemClick(AdapterView<?> parent, View listView, int clickedIndex, long selectedIndex) {
		if (clickedIndex >= 0) {
			// The record index comes from the row's TAG_POSITION tag, not from clickedIndex.
			int index = Integer.parseInt(listView.getTag(R.id.TAG_POSITION).toString());
			ContentValues values = activeRecords.get(index);
			Intent returnIntent = new Intent();
			// Map2Activity requires Tag to be an integer string and TagValue a comma list of
			// coordinate pairs.
			returnIntent.putExtra("extraKey", values.getAsString("Key"));
			returnIntent.putExtra("extraTag", values.getAsString("Tag"));
			returnIntent.putExtra("extraTagValue", values.getAsString("TagValue"));
			returnIntent.putExtra("extraAnimation", R.anim.slide_in_right);
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		}
	}

	/**
	 * Constructor
	 *
	*/
    public MapsPlaceActivity() {
    	super(false, true, 0, new MyListViewAdapter.CallBack() {

    		@Override
			public void onItemChecked(Object activeAdapter, View v, int position, boolean isChecked) {}
    		@Override
    		public boolean onItemImageClick(Object activeAdapter, View v, int position) { return false; }
    		@Override
    		public boolean getSelected(Object activeAdapter, int position) { return false; }
    		
			@Override
			public String getString(Object activeAdapter, ContentValues values, int fileldIndex) {
				// Only field 1 gets text, the place Key; other fields get null.
				if (fileldIndex == 1) {
					return values.getAsString("Key");
				}
				return null;
			}
    	});
    }

    /**
     * On create.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	editionCode = getIntent().getStringExtra("extraEdition");
    	setTitle(getResources().getString(R.string.MainBtnMap) + " (" + MyDB.getEditionName(editionCode) + ")");
    	// Default result, so leaving without a pick returns CANCELED, which Map2Activity ignores.
    	setResult(Activity.RESULT_CANCELED);
    }
    
    
}
