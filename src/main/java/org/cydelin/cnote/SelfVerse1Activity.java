/*
 * Lists the user's saved verse groups as Type/Key pairs from getMyVerseRecordsTypeKey. Tapping a
 * row opens SelfVerse2Activity for that pair. The list reloads when that screen returns RESULT_OK,
 * which it sets after a deletion. It also reloads when the sync receiver reports type 16. The
 * refresh button starts a VERSE-folder sync with action 4, and a granted permission request 5
 * restarts it with action 12.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.List;

import org.cydelin.myclass.MyDB;

public class SelfVerse1Activity extends MyListViewActivity {
    /**
     * Built with the activity itself; callback type 16 reloads the list and every other type is
     * ignored.
     */
    private final MyGmailSyncReceiver myGmailSyncReceiver = new MyGmailSyncReceiver(this, new MyGmailSyncReceiver.ReceiverCallback() {
        @Override
        public void onCallback(Context context, int type, float delayInSeconds, int limitInSeconds) {
            switch (type) {
                case 16:
                    refreshView(loadRecords(), true);
                    break;
                default:
            }
        }
    });

    public SelfVerse1Activity() {
        // Row field type 0 shows the record's "Type" and type 1 its "Key"; image clicks and checks
        // are not handled.
        super(false, false, 1, new MyListViewAdapter.CallBack() {
            @Override
            public String getString(Object _activity, ContentValues r, int type) {
                switch (type) {
                    case 0:
                        return r.getAsString("Type");
                    case 1:
                        return r.getAsString("Key");
                    default:
                        return null;
                }
            }

            @Override
            public boolean onItemImageClick(Object _activity, View view, int position) {
                return false;
            }

            @Override
            public boolean getSelected(Object _activity, int position) {
                return false;
            }

            @Override
            public void onItemChecked(Object activity, View v, int position, boolean isChecked) {
            }
        });
    }

    @Override
    protected int getStyleId() {
        return 3;
    }

    private void onPermissionGo(boolean isFullAccess) {
        // The refresh button always passes false; only the granted permission path in
        // onRequestPermissionsResult passes true.
        int action = isFullAccess ? 12 : 4;
        MyGmailSyncReceiver.tryToGo(this, MyGmailSyncCallback.SyncFolder.VERSE, action);
    }

    @Override
    protected List<ContentValues> loadRecords() {
        // Every reload also sets the title and shows the no-record toast when the list is empty,
        // so the toast repeats on each empty reload.
        setTitle(R.string.MainBtnMyVerse);
        List<ContentValues> records = MyDB.getDB().getMyVerseRecordsTypeKey();
        if (records.size() == 0)
            Toast.makeText(this, R.string.MsgNoRecord, Toast.LENGTH_SHORT).show();
        return records;
    }

    @Override
    protected int getSelectedPosition() {
        return ListView.INVALID_POSITION;
    }

    @Override
    protected TextWatcher getTextWatcher() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnRefresh.setVisibility(View.VISIBLE);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPermissionGo(false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If onNoPermission returns true, the result is passed on to the base implementation. Its
        // callback reruns the sync with full access only when request 5 was granted.
        if (MyPermission.getInstance().onNoPermission(requestCode, permissions, grantResults, new MyPermission.Callback() {
            @Override
            public void onRequestResult(int requestCode, boolean isGranted) {
                if (requestCode == 5 && isGranted)
                    onPermissionGo(true);
            }
        }))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        if (position >= 0) {
            // The index comes from the row's position tag; activeRecords is read without a null
            // check.
            int itemPosition = Integer.parseInt(v.getTag(R.id.TAG_POSITION).toString());

            ContentValues r = activeRecords.get(itemPosition);

            Intent intent = new Intent(this, SelfVerse2Activity.class);
            intent.putExtra("extraType", r.getAsString("Type"));
            intent.putExtra("extraKey", r.getAsString("Key"));
            intent.putExtra("extraAnimation", R.anim.slide_in_right);
            // Request code 925 is matched in onActivityResult to decide whether to reload.
            startActivityForResult(intent, 925);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the detail screen reports RESULT_OK, so a plain back leaves the list
        // as it is.
        if (requestCode == 925 && resultCode == RESULT_OK)
            refreshView(loadRecords(), true);
    }


}
