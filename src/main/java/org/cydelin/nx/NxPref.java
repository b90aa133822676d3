/*
 * Settings screen built from nx_preferences that tells Android backup about each preference change
 * and drives the Gmail sync account entry. onCreate loads the control record for the current topic
 * and sets up the account preference. onStart and onStop pair the registration of the
 * shared-preference listener and of the change listener on that entry, so both are active only
 * while the screen is started. Tapping the account entry opens SyncActivity once Google Play
 * Services and the permission check with code 5 both pass.
 */
package org.cydelin.nx;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyGmailHelper;
import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.R;
import org.cydelin.cnote.SyncActivity;
import org.cydelin.ex.ExControlRecord;
import org.cydelin.main.TabTask;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/*
 * Main (Preference class)
 */
public class NxPref extends MyBasePref
                implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    @Override
    protected int getPreferenceResId() {
        return R.xml.nx_preferences;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int position = TabTask.getCurTopicIndex();
        ExControlRecord.getTxControlRecord(getActivity(), position);
        // Must run here, before onStart(), because setPreferenceListeners uses the mSyncAccount
        // assigned inside it.
        prepareSyncAccount();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Context context = getActivity();
        if (context != null) {
            // Any change to these preferences tells the backup manager that the app's data
            // changed, so a backup is scheduled.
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

    
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // Every new value is accepted and stored as entered.
        return true;
    }

    
    private void prepareSyncAccount() {
        mSyncAccount = findPreference(getString(R.string.gxKeySyncAccount));
        String defaultGmailAccount = "";
        // The summary shows the saved Gmail account only when prefSync is Y and a non-blank name
        // is stored; otherwise it shows the MsgDisable text.
        if (AxTools.getPrefStr("prefSync", "N").equals("Y")) {
            defaultGmailAccount = AxTools.getPrefStr("PrefGmailAccountName", "");
        }
        if (defaultGmailAccount.trim().equals("")) {
            defaultGmailAccount = getString(R.string.MsgDisable);
        }
        mSyncAccount.setSummary(defaultGmailAccount);
        mSyncAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // connectToGmail
                if (MyGmailHelper.isGooglePlayServicesAvailable(getActivity(), getActivity())) {
                    MyPermission myPermission = MyPermission.getInstance();
                    // When checkPermission returns false, this handler opens nothing.
                    if (myPermission.checkPermission(getActivity(), 5, false)) {
                        NxPref.this.onPermissionGo(false);
                    }
                } else {
                    AxDebug.fix(this, "Google Play Services not available");
                }
                return true;
            }
        });
    }

    private void  setPreferenceListeners(Preference.OnPreferenceChangeListener listener) {
        mSyncAccount.setOnPreferenceChangeListener(listener);
    }
    
    /**
     * isGranted is not read. The sync screen always opens with request code REQUEST_SYNC.
     */
    private void  onPermissionGo(boolean isGranted) {
        // connectToGmail
        Intent intent = new Intent(getActivity(), SyncActivity.class);
        startActivityForResult(intent, MyConst.REQUEST_SYNC);
    }
    
    /*-----------------------------------
     * Preference
     ------------------------------------*/

    private Preference mSyncAccount;

}
