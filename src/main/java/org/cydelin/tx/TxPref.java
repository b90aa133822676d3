/*
 * Task-topic preference screen that shows the sync account and a maximum tab count taken from the
 * current topic's control record. onPreferenceChange checks a new maximum, which must be 1 to 9,
 * before it is stored. onSharedPreferenceChanged then writes the accepted count to the control
 * record, sends a tab-change event and notifies BackupManager. Both listeners are attached in
 * onStart and detached in onStop, so nothing reacts while the screen is stopped.
 */
package org.cydelin.tx;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyGmailHelper;
import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.R;
import org.cydelin.cnote.SyncActivity;
import org.cydelin.ex.ExControlRecord;
import org.cydelin.main.TabTask;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;
import org.cydelin.share.AxTools;

public class TxPref extends MyBasePref 
	implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
	
	private CheckBoxPreference  mAllowChild;
	private EditTextPreference  mMaxTypeShown;

	
	/**
	 * Request code REQUEST_SYNC is what the result callback sees.
	 */
	private void onPermissionGo(boolean granted) {
		Intent intent = new Intent(getActivity(), SyncActivity.class);
		startActivityForResult(intent, MyConst.REQUEST_SYNC);
	}

	private void prepareSyncAccount() {
		final Preference  preference = findPreference(getString(R.string.gxKeySyncAccount));
		String prefval = 
			   (AxTools.getPrefStr("prefSync", "N").equals("Y") ? 
				AxTools.getPrefStr("PrefGmailAccountName", "") : "");
		preference.setSummary(prefval.trim().equals("") ?  
									getString(R.string.MsgDisable) : prefval);
		
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// SyncActivity starts only when Play Services are present and the permission check
				// passes right away. Otherwise this click launches nothing.
				if( MyGmailHelper.isGooglePlayServicesAvailable(getActivity(), getActivity())) {
					if( MyPermission.getInstance().checkPermission(getActivity(), 5, false) ) {
						onPermissionGo(false);
					}
				} else {
					AxDebug.fix(this, "Google Play Services not available");
				}
				return true;
			}
		});
	}
	
	/**
	 * Passing null from onStop detaches both preferences, so no callback reaches a stopped
	 * fragment.
	 */
	private void setPreferenceListeners(final Preference.OnPreferenceChangeListener changeListener) {
		mAllowChild.setOnPreferenceChangeListener(changeListener);
		mMaxTypeShown.setOnPreferenceChangeListener(changeListener);
	}

	@Override
	protected int getPreferenceResId() {
		return R.xml.tx_preferences;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PreferenceScreen ps = getPreferenceScreen();
		mAllowChild = (CheckBoxPreference)ps.findPreference(getString(R.string.txKeyAllowChild));
		mMaxTypeShown=(EditTextPreference)ps.findPreference(getString(R.string.txKeyMaxTabsShown));
		
		int topicIndex =TabTask.getCurTopicIndex();
		ExControlRecord.TxControlRecord rec = 
				ExControlRecord.getTxControlRecord(getActivity(), topicIndex);
		// Text and summary come from the stored folder count, not from a saved preference string,
		// so the screen always opens with the record's current value.
		mMaxTypeShown.setText(String.valueOf(rec.folderNameArr.size()));
		mMaxTypeShown.setSummary(String.valueOf(rec.folderNameArr.size()));
		prepareSyncAccount();
	}

	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		boolean result = true;
		
		// Only the maximum is checked, and every other preference is accepted. For example, "4" is
		// accepted, "0" or "10" is refused, and "abc" throws and is refused. A refused value is
		// not saved, so onSharedPreferenceChanged never sees it.
		if( preference.equals(mMaxTypeShown) ) {
			try {
				final int value = Integer.valueOf((String)newValue);
				if( (value <= 0) || (value>9) ) {
					result = false;
				} else {
					mMaxTypeShown.setSummary((String)newValue);
				}
			} catch (Exception e) {
				result = false;	
			}
		} 
		return result;
	}

	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		final Context context = getActivity();
		
		if (key.equals(getString(R.string.txKeyAllowChild))) {
			// nothing to update for this key
		} else if( key.equals(getString(R.string.txKeyMaxTabsShown)) ) {
			// Parses without a guard because onPreferenceChange has already refused anything but 1
			// to 9.
			int value = Integer.valueOf(mMaxTypeShown.getText());
			int topicIndex =TabTask.getCurTopicIndex();
			ExControlRecord.setTxControlRecord(getActivity(), topicIndex, value);
			// An index of -1 passes the topic filter in TxTab's event handler.
			AxEvents.getInstances().sendEvent( new AxEvents.AxEventInfo(this, -1, MyConst.AX_TXTABLIST_CHANGE_MAX_TABS) );
		} // if
		
		// getActivity may return null once the fragment is detached. The backup notice then is
		// skipped.
		if (context != null) {
		  BackupManager.dataChanged(context.getPackageName());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		setPreferenceListeners(this);
	}

	@Override
	public void onStop() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		setPreferenceListeners(null);
		super.onStop();
	}

}
