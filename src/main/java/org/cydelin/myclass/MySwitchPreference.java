/*
 * A SwitchPreference whose row view is passed to a debug helper and then recoloured each time it
 * is bound.
 */
package org.cydelin.myclass;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

import org.cydelin.share.AxDebug;

public class MySwitchPreference extends SwitchPreference {

	public MySwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}
	
	@Override
	protected void onBindView(View view) {
		// Runs first so the platform fills the row before it is recoloured.
		super.onBindView(view);

		AxDebug.showAllViews(view);
		MyTheme.changePreferenceColor(view);
	}
	
}
