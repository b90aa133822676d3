/*
 * Hosts one TxSortedView as the whole content area and hides the window title.
 */
package org.cydelin.tx;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.cydelin.mybase.MyBaseFragmentActivity;

public class TxDueDateActivity extends MyBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(android.R.id.content);
		// The fragment is added only when none is attached yet, so a recreated activity keeps its
		// restored fragment instead of stacking a second one.
		if (fragment == null) {
			fragment = new TxSortedView();
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment)
					.commit();
		}
	}
}
