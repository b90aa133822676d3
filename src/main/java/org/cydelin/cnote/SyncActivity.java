/*
 * Runs the Gmail sync settings screen: the user turns sync on, signs in with Google Sign-In, has
 * Gmail access tested, and starts a manual sync. Turning sync on calls signIn, whose result
 * reaches onActivityResult and then handleSignInResult; that method stores the account email and,
 * 300 ms later, runs TestAccessPermission. The test lists labels, makes sure the "Cydelin" label
 * exists and fetches its messages on a background thread. A failure cancels the task, and
 * onCancelled picks a recovery by exception type: sign in again, revoke and sign out then retry
 * silently, show a Play services dialog, or ask for authorization. The two recovery flags, the
 * silent-sign-in guard and mSignInAccount are shared across these callbacks, and settings are
 * stored as "Y"/"N" preference strings.
 */
package org.cydelin.cnote;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyApp;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

/**
 * Hosts the sync settings and receives GoogleApiClient connection failures through
 * onConnectionFailed, which only closes the loading dialog and logs the result.
 */
public class SyncActivity extends MyActivityWithCustomBar implements
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for the interactive sign-in intent; it differs from the 1000, 1001 and 1002
     * codes so onActivityResult can tell the flows apart.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final String TAG = "SyncActivity";

    private Button mTestButton;
    private CheckBox mCheckBox;
    private CheckBox mWiFiButton;
    private CheckBox mResolveButton;
    private TextView mTestStatus;
    private Button mStartSyncBtn;

    private ProgressDialog mProgressDialog;
    private ProgressDialog mSyncProgressDialog;
    /**
     * While true, the next change of the enable checkbox only stores the preference and clears
     * this flag, skipping sign-in and revoke.
     */
    private boolean silentUpdate = false;

    /**
     * True only until the first onStart, so the automatic silent sign-in runs once per activity
     * instance and not on every return to the screen.
     */
    private boolean mJustCreated = true;

    /**
     * Both recovery flags are set in onCancelled before a recovery starts and cleared in
     * onPreExecute of each test; either one makes a later successful sign-in show the retry text.
     */
    private boolean mRecoverBySignIn = false;
    /**
     * When true, the sign-out callback re-initialises the helper client, reconnects and retries a
     * silent sign-in.
     */
    private boolean mRecoverByRevokeAndSignout = false;

    /**
     * Set by handleSignInResult and nulled on any failed result; the background test throws
     * NotSignInException while it is null or has no email.
     */
    private GoogleSignInAccount mSignInAccount = null;

    public SyncActivity() {
        super(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sync;
    }

    /**
     * Registered only between onStart and onStop for "AxSync" broadcasts, so sync progress reaches
     * the dialog only while the screen is visible.
     */
    private final MyGmailSyncReceiver myGmailSyncReceiver = new MyGmailSyncReceiver(this, new MyGmailSyncReceiver.ReceiverCallback() {

        @Override
        public void onCallback(Context context, int what, float progress, int flags) {
            // Code 15 carries a float progress that is rounded for the bar, e.g. 42.6 becomes 43;
            // every other code closes the sync dialog.
            if (what == 15) {
                if (mSyncProgressDialog != null)
                    mSyncProgressDialog.setProgress(Math.round(progress));
            } else {
                // a busy cancel started from the UI shows a hint
                if (what == 18 && ((int) progress) == 10 &&
                        (flags & 4) == 4) {
                    if (context != null)
                        Toast.makeText(context, R.string.SyncIsBusy, Toast.LENGTH_SHORT).show();
                }
                hideSyncProgressDialog();
            }
        }
    });

    /**
     * Guards signSilent and the test button so a second silent check cannot start until the
     * pending check's callback clears it.
     */
    private boolean isSignSilentInProgress = false;

    /**
     * The first chain only logs which flow returned; the second does the work, with the sign-in
     * result handled apart from the helper's request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            AxDebug.debug(TAG, "onActivityResult (SignIn)");
        } else if (requestCode == 1000) {
            AxDebug.debug(TAG, "onActivityResult (AccountPicker)");
        } else if (requestCode == 1001) {
            AxDebug.debug(TAG, "onActivityResult (Authorization)");
        } else if (requestCode == 1002) {
            AxDebug.debug(TAG, "onActivityResult (GooglePlayService)");
        } else {
            AxDebug.debug(TAG, "onActivityResult (UNKNOWN)");
        }

        // Closes the loading dialog opened by signIn, shows the options to match the sync
        // preference and hides the start button until a test passes.
        if (requestCode == RC_SIGN_IN) {
            hideProgressDialog();

            boolean syncEnabled = AxTools.getPrefStr("prefSync", "N").equalsIgnoreCase("Y");
            mTestButton.setVisibility(syncEnabled ? View.VISIBLE : View.GONE);
            mWiFiButton.setVisibility(syncEnabled ? View.VISIBLE : View.GONE);
            mResolveButton.setVisibility(syncEnabled ? View.VISIBLE : View.GONE);
            mStartSyncBtn.setVisibility(View.GONE);

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // Runs before the status text is set, so a successful result has already stored the
            // account and queued the access test.
            handleSignInResult(result);

            // A null result counts as failure and hides the Wi-Fi and device options.
            if (result == null) {
                mTestStatus.setText(getString(R.string.SyncTestFail));
                mWiFiButton.setVisibility(View.GONE);
                mResolveButton.setVisibility(View.GONE);
            } else if (!result.isSuccess()) {
                // Other failures append the status code in parentheses, e.g. code 7 gives the fail
                // text followed by "(7)".
                if (result.getStatus().getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR)
                    mTestStatus.setText("Developer Error");
                else
                    mTestStatus.setText(getString(R.string.SyncTestFail) + "(" + result.getStatus().getStatusCode() + ")");

                mWiFiButton.setVisibility(View.GONE);
                mResolveButton.setVisibility(View.GONE);
            } else {

                // Only the revoke flag is cleared here; on a plain sign-in the status is emptied
                // because the queued test will write its own text.
                if (mRecoverByRevokeAndSignout || mRecoverBySignIn) {

                    mRecoverByRevokeAndSignout = false;
                    mTestStatus.setText(R.string.SyncTestRetry);
                } else {
                    mTestStatus.setText("");
                }
            }

        } else {

            // Other request codes go to the helper first, and only then is the UI updated for
            // them.
            MyGmailHelper.onActivityResult(this, requestCode, resultCode, data);

            // 1002: Google Play services, 1000: account picker, 1001: authorization
            if (requestCode == 1002 || requestCode == 1000 || requestCode == 1001) {

                boolean syncEnabled = AxTools.getPrefStr("prefSync", "N").equalsIgnoreCase("Y");

                if (syncEnabled) {

                    mTestButton.setVisibility(View.VISIBLE);
                    mWiFiButton.setVisibility(View.VISIBLE);
                    mResolveButton.setVisibility(View.VISIBLE);

                    //check is success?
                    if (requestCode == 1001 && resultCode == RESULT_OK) {
                        AxDebug.info(TAG, "SUCCESS (Authorization)");
                        mTestStatus.setText(R.string.SyncTestSuccess);
                        mStartSyncBtn.setVisibility(View.VISIBLE);
                    } else if (requestCode == 1000 && resultCode == RESULT_OK) {
                        AxDebug.info(TAG, "SUCCESS (REQUEST ACCOUNT PICKER)");
                        revokeAccess();
                        mStartSyncBtn.setVisibility(View.GONE);
                    } else {
                        // Any other outcome shows the fail text with the request code, e.g. a
                        // cancelled authorization gives "(r1001)".
                        mTestStatus.setText(getString(R.string.SyncTestFail) + "(r" + requestCode + ")");
                        mStartSyncBtn.setVisibility(View.GONE);
                    }
                } else {
                    // With sync off the status is cleared and no sync can be started.
                    mTestStatus.setText("");
                    mStartSyncBtn.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        hideProgressDialog();
        AxDebug.error(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * A null or failed result clears the account and returns; on success the email goes to the
     * PrefGmailAccountName preference and the helper credential, and the access test starts 300 ms
     * later behind the loading dialog.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result == null || !result.isSuccess()) {
            // Only DEVELOPER_ERROR is reported through AxDebug.fix; other failure codes just clear
            // the account.
            if (result != null && result.getStatus().getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR) {
                AxDebug.fix(this, "GoogleSignInResult NULL Error");
            }
            mSignInAccount = null;
            return;
        }

        AxDebug.info(TAG, "handleSignInResult:" + result.isSuccess());

        mSignInAccount = result.getSignInAccount();

        if (mSignInAccount == null) {
            AxDebug.fix(this, "SignInAccount NULL Error");
        } else {

            AxTools.setPrefStr("PrefGmailAccountName", mSignInAccount.getEmail());

            MyGmailHelper.getCredential(this).setSelectedAccountName(mSignInAccount.getEmail());

            showProgressDialog();
            AxTools.runLater(300L, new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    try {
                        // The task constructor can throw checked exceptions while building the
                        // Gmail service; they are rethrown unchecked from this delayed runnable.
                        new TestAccessPermission(SyncActivity.this).execute();
                    } catch (GeneralSecurityException | IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when the helper client is missing or not connected, so in that case neither
     * sign-out nor the recovery retry follows.
     */
    private void revokeAccess() {
        AxDebug.debug(TAG, "revokeAccess");

        final GoogleApiClient client = MyGmailHelper.getApiClient();
        if (client == null)
            return;
        if (!MyGmailHelper.apiIsConnected())
            return;

        showProgressDialog();

        // The sign-out runs whatever status the revoke returns.
        Auth.GoogleSignInApi.revokeAccess(client).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                hideProgressDialog();
                signOut();
            }
        });
    }


    /**
     * Shows the sync dialog before starting; a false return from tryToGo means nothing started, so
     * the dialog closes, otherwise the receiver closes it.
     */
    private void runSyncGmail() {

        showSyncProgressDialog();

        boolean r = MyGmailSyncReceiver.tryToGo(this, MyGmailSyncCallback.SyncFolder.VERSE, 6);
        if (!r)
            hideSyncProgressDialog();
    }

    /**
     * Dismisses any earlier loading dialog so only one is shown, and creates none once the
     * activity is finishing.
     */
    private void showProgressDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();

        if (isFinishing())
            return;

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
    }

    /**
     * Builds a cancelable horizontal bar that starts at 0; cancelling only closes the dialog.
     */
    private void showSyncProgressDialog() {
        if (mSyncProgressDialog != null)
            mSyncProgressDialog = null;

        mSyncProgressDialog = new ProgressDialog(this);
        mSyncProgressDialog.setMessage(getString(R.string.TxtSync));
        mSyncProgressDialog.setCancelable(true);
        mSyncProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mSyncProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mSyncProgressDialog.dismiss();
            }
        });
        mSyncProgressDialog.setProgress(0);
        mSyncProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    private void hideSyncProgressDialog() {
        if (mSyncProgressDialog != null)
            mSyncProgressDialog.dismiss();
    }

    /**
     * Initialises the helper client if it is missing and returns quietly if there is still none;
     * the result comes back to onActivityResult with RC_SIGN_IN.
     */
    private void signIn() {
        AxDebug.debug(TAG, "signIn");

        if (MyGmailHelper.getApiClient() == null)
            MyGmailHelper.initial(this, false);
        if (MyGmailHelper.getApiClient() == null)
            return;

        showProgressDialog();

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(MyGmailHelper.getApiClient());
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * The sign-out callback acts only in revoke-and-sign-out recovery; otherwise the user simply
     * stays signed out.
     */
    private void signOut() {
        AxDebug.debug(TAG, "signOut");

        final GoogleApiClient client = MyGmailHelper.getApiClient();
        if (client == null)
            return;

        Auth.GoogleSignInApi.signOut(client).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                if (mRecoverByRevokeAndSignout) {
                    // re-initialise the client, reconnect, then try a silent sign-in again
                    MyGmailHelper.initial(SyncActivity.this, false);
                    showProgressDialog();
                    // The two delays put connect and the silent retry in sequence: connect at 300
                    // ms, then signSilent 800 ms later, 1.1 s after sign-out in all.
                    AxTools.runLater(300L, new Runnable() {
                        @Override
                        public void run() {
                            MyGmailHelper.apiConnect();
                            AxTools.runLater(800L, new Runnable() {
                                @Override
                                public void run() {
                                    hideProgressDialog();
                                    signSilent();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Checks Gmail access in steps published as "n / 7" texts; any exception is stored in
     * mLastError and the task is cancelled, so Android calls onCancelled instead of onPostExecute.
     */
    private class TestAccessPermission extends AsyncTask<Void, String, Void> {

        private com.google.api.services.gmail.Gmail mService = null;
        private Exception mLastError = null;

        /**
         * Gets the Gmail service from the helper at construction, on the calling thread, and lets
         * its exceptions propagate to the caller.
         */
        public TestAccessPermission(Context context) throws GeneralSecurityException, IOException {
            mService = MyGmailHelper.getGMail(context);
        }

        /**
         * @param params no parameters needed for this task.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Cleared at the start so an error left from an earlier step never survives into this
            // run.
            mLastError = null;

            try {
                AxDebug.info(TAG, "Test Gmail onBackground.TestEnabled");
                // With sync off the test stops here, and onCancelled only logs a warning.
                String sync = AxTools.getPrefStr("prefSync", "N");
                if (!sync.equalsIgnoreCase("Y"))
                    throw new NotEnableSyncException();

                AxDebug.info(TAG, "Test Gmail onBackground.IsSignIn");
                publishProgress("1 / 7");
                // Reads the activity's account field; a missing account or empty email leads
                // onCancelled to an interactive sign-in.
                if (mSignInAccount == null || TextUtils.isEmpty(mSignInAccount.getEmail()))
                    throw new NotSignInException();

                List<String> labelArray = new ArrayList<>();

                AxDebug.info(TAG, "Test Gmail onBackground.GetResponse");
                publishProgress("2 / 7");

                // Lists the labels of "me", the authenticated user; a refused permission arrives
                // as GoogleJsonResponseException, which leads to revoke and sign-out.
                ListLabelsResponse listResponse = mService.users().labels().list("me").execute();

                AxDebug.info(TAG, "Test Gmail onBackground.GetLabels");
                publishProgress("3 / 7");

                List<Label> labels = listResponse.getLabels();

                AxDebug.info(TAG, "Test Gmail onBackground.CheckLabels");
                publishProgress("4 / 7");

                // The "Cydelin" label is created when it is missing from the list, and its name is
                // used for the message query.
                String labelName = MyGmailHelper.createLabelIfNotExist(mService, labels, "Cydelin");
                labelArray.add(labelName);

                AxDebug.info(TAG, "Test Gmail onBackground.GetMessages");
                publishProgress("5 / 7");

                // Raw list whose size is only logged; the test passes once this call returns.
                List messages = MyGmailHelper.getMessagesByLabels(mService, "me", labelArray, "");

                AxDebug.info(TAG, "Test Gmail onBackground.AllSuccess (" + messages.size() + ") messages");
                publishProgress("6 / 7");
            } catch (Exception e) {
                AxDebug.error(TAG, e.getMessage());
                mLastError = e;
                cancel(true);
                return null;
            }
            return null;
        }

        /**
         * Re-enables and shows the controls unless the activity is finishing; mLastError alone
         * decides between success, which shows the start button, and the fail text.
         */
        @Override
        protected void onPostExecute(Void result) {
            AxDebug.info(TAG, "Test Gmail onPostExecute");

            if (isFinishing())
                return;

            mCheckBox.setEnabled(true);

            mTestButton.setEnabled(true);
            mTestButton.setVisibility(View.VISIBLE);

            mWiFiButton.setEnabled(true);
            mWiFiButton.setVisibility(View.VISIBLE);

            mResolveButton.setEnabled(true);
            mResolveButton.setVisibility(View.VISIBLE);

            hideProgressDialog();

            if (mLastError == null) {
                AxDebug.info(TAG, "SUCCESS (Testing)");
                mTestStatus.setText(R.string.SyncTestSuccess);
                mStartSyncBtn.setVisibility(View.VISIBLE);
            } else {
                mTestStatus.setText(R.string.SyncTestFail);
                mStartSyncBtn.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the latest step text, e.g. "3 / 7".
         */
        @Override
        protected void onProgressUpdate(String... x) {
            mTestStatus.setText(x[0]);
        }

        /**
         * Calls onPostExecute at once to restore the controls, then after 100 ms picks a recovery
         * by exception type and calls onPostExecute again, which restores the controls and, with
         * mLastError still set, shows the fail text again.
         */
        @Override
        protected void onCancelled() {
            AxDebug.info(this, "SyncActivity Test Gmail onCancelled");

            onPostExecute(null);

            AxTools.runLater(100L, new Runnable() {
                @Override
                public void run() {
                    AxDebug.info(TAG, "Test Gmail onCancelled");
                    if (mLastError != null) {
                        // Order matters in this chain: the Play services exception is a subclass
                        // of UserRecoverableAuthIOException in the Google API client library, so
                        // it must be tested first to reach the availability dialog.
                        if (mLastError instanceof NotEnableSyncException) {
                            AxDebug.warn(TAG, "Test Gmail NotEnableSyncException");
                        } else if (mLastError instanceof NotSignInException) {
                            AxDebug.warn(TAG, "Test Gmail NotSignInException");
                            // The flag makes the later successful sign-in show the retry text
                            // before the new test runs.
                            mRecoverBySignIn = true;
                            signIn();
                        } else if (mLastError instanceof GoogleJsonResponseException) {
                            AxDebug.warn(TAG, "Test Gmail GoogleJsonResponseException(No Permission)");
                            mRecoverByRevokeAndSignout = true;
                            revokeAccess();
                        } else if (mLastError instanceof IllegalArgumentException) {
                            AxDebug.warn(TAG, "Test Gmail IllegalArgumentException(No Account Name)");
                            mRecoverByRevokeAndSignout = true;
                            revokeAccess();
                        } else if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                            AxDebug.warn(TAG, "Test Gmail No Google Play");
                            MyGmailHelper.showGooglePlayServicesAvailabilityErrorDialog(SyncActivity.this, ((GooglePlayServicesAvailabilityIOException) mLastError).getConnectionStatusCode());
                        } else if (mLastError instanceof UserRecoverableAuthIOException) {
                            AxDebug.warn(TAG, "Test Gmail UserRecoverableAuth");
                            // The authorization result returns with request code 1001 and is
                            // handled in onActivityResult.
                            startActivityForResult(((UserRecoverableAuthIOException) mLastError).getIntent(), 1001);
                        } else {
                            // Any unmatched error gets a stack trace, a log line and, unless the
                            // activity is finishing, a long toast.
                            mLastError.printStackTrace();
                            AxDebug.warn(TAG, "Test Gmail Error:" + mLastError.getMessage());
                            if (!isFinishing())
                                Toast.makeText(SyncActivity.this, R.string.MsgSyncNoAccess, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        AxDebug.info(TAG, "Test Gmail Cancelled");
                    }
                    onPostExecute(null);
                }
            });
        }

        /**
         * Private marker exceptions; onCancelled tells the two checks apart only by their types.
         */
        private class NotEnableSyncException extends Exception {
            private NotEnableSyncException() {
            }
        }

        private class NotSignInException extends Exception {
            private NotSignInException() {
            }
        }

        /**
         * Hides and disables every control while the test runs and clears both recovery flags, so
         * a recovery chosen by an earlier test does not carry over.
         */
        @Override
        protected void onPreExecute() {
            AxDebug.info(TAG, "Test Gmail onPreExecute");
            mCheckBox.setEnabled(false);

            mTestButton.setEnabled(false);
            mTestButton.setVisibility(View.GONE);

            mWiFiButton.setEnabled(false);
            mWiFiButton.setVisibility(View.GONE);

            mResolveButton.setEnabled(false);
            mResolveButton.setVisibility(View.GONE);

            mStartSyncBtn.setVisibility(View.GONE);

            mTestStatus.setText(R.string.SyncTesting);

            showProgressDialog();

            mRecoverByRevokeAndSignout = false;
            mRecoverBySignIn = false;
        }
    }

    /**
     * Always reports RESULT_OK to the caller and builds the controls from preferences; prefSync
     * defaults to "N", while the Wi-Fi and device options default to "Y".
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(RESULT_OK);

        //
        // Views
        //
        setTitle(R.string.TxtSync);

        boolean syncEnabled = AxTools.getPrefStr("prefSync", "N").equalsIgnoreCase("Y");
        AxDebug.info(TAG, "SyncActivity isSyncEnabled=" + syncEnabled);
        mCheckBox = findViewById(R.id.xmlSyncEnabledCheckBox);
        // The checked state is set before the listener is attached, so restoring it does not start
        // a sign-in or revoke.
        mCheckBox.setChecked(syncEnabled);
        // Stores the new state at once; checking starts an interactive sign-in, and unchecking
        // hides the options and revokes access.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                AxTools.setPrefStr("prefSync", isChecked ? "Y" : "N");
                // mTestStatus is assigned later in onCreate, so it is already set by the time a
                // user changes this box.
                mTestStatus.setText("");

                if (silentUpdate) {
                    silentUpdate = false;
                } else {
                    if (isChecked) {
                        signIn();
                    } else {
                        mTestButton.setVisibility(View.GONE);
                        mWiFiButton.setVisibility(View.GONE);
                        mResolveButton.setVisibility(View.GONE);
                        mStartSyncBtn.setVisibility(View.GONE);

                        revokeAccess();
                    }
                }
            }
        });

        mTestStatus = findViewById(R.id.xmlSyncTestStatus);

        boolean syncWiFi = AxTools.getPrefStr("prefSyncWiFi", "Y").equalsIgnoreCase("Y");
        mWiFiButton = findViewById(R.id.xmlSyncWifiOnly);
        mWiFiButton.setVisibility(syncEnabled ? View.VISIBLE : View.GONE);
        mWiFiButton.setChecked(syncWiFi);
        mWiFiButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                AxTools.setPrefStr("prefSyncWiFi", isChecked ? "Y" : "N");
            }
        });

        boolean resolveDevice = AxTools.getPrefStr("prefSyncResolveDevice", "Y").equalsIgnoreCase("Y");
        mResolveButton = findViewById(R.id.xmlSyncIsResolveDevice);
        mResolveButton.setVisibility(syncEnabled ? View.VISIBLE : View.GONE);
        mResolveButton.setChecked(resolveDevice);
        mResolveButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                AxTools.setPrefStr("prefSyncResolveDevice", isChecked ? "Y" : "N");
            }
        });


        mStartSyncBtn = findViewById(R.id.xmlSyncStartButton);
        mStartSyncBtn.setVisibility(View.GONE);
        mStartSyncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refuses while the sync service is running, and clears prefSyncSysTimeStamp to
                // empty before each manual sync.
                if (MyApp.isServiceRunning == true)
                    Toast.makeText(SyncActivity.this, R.string.SyncIsBusy, Toast.LENGTH_SHORT).show();
                else {
                    AxTools.setPrefStr("prefSyncSysTimeStamp", "");
                    runSyncGmail();
                }
            }
        });

        // Shown only when sync is enabled; a click is ignored while a silent check is pending or
        // the sync service is running.
        mTestButton = findViewById(R.id.xmlSyncTestButton);
        mTestButton.setVisibility(syncEnabled ? View.VISIBLE : View.GONE);
        mTestButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (isSignSilentInProgress)
                    return;

                if (MyApp.isServiceRunning == true)
                    Toast.makeText(SyncActivity.this, R.string.SyncIsBusy, Toast.LENGTH_SHORT).show();
                else {

                    // When not connected, it asks the helper to connect and tries the silent
                    // sign-in 300 ms later, whatever state the connection reaches.
                    if (MyGmailHelper.apiIsConnected()) {
                        signSilent();
                    } else {
                        AxDebug.warn(TAG, "SyncActivity ApiClient is not connected");

                        MyGmailHelper.apiConnect();
                        showProgressDialog();
                        AxTools.runLater(300L, new Runnable() {
                            @Override
                            public void run() {
                                hideProgressDialog();
                                signSilent();
                            }
                        });
                    }
                }
            }
        });

        // The inherited OK button is hidden; the result is already set to RESULT_OK.
        btnOk.setVisibility(View.GONE);

        // The helper client is created here if needed so onStart can connect it.
        if (MyGmailHelper.getApiClient() == null)
            MyGmailHelper.initial(this, false);
    }

    /**
     * Dismisses both dialogs when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideProgressDialog();
        hideSyncProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Registers the receiver on each start, matched by the unregister in onStop, connects the
     * helper client if needed, and tries a silent sign-in only on the first start and only when
     * sync is on.
     */
    @Override
    public void onStart() {
        super.onStart();
        AxDebug.debug(TAG, "onStart");
        // The receiver is registered on each start.
        LocalBroadcastManager.getInstance(this).registerReceiver(myGmailSyncReceiver, new IntentFilter("AxSync"));

        if (!MyGmailHelper.apiIsConnected())
            MyGmailHelper.apiConnect();

        if (mJustCreated) {
            mJustCreated = false;
            if (AxTools.getPrefStr("prefSync", "N").equalsIgnoreCase("Y"))
                signSilent();
        } else
            mJustCreated = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (myGmailSyncReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(myGmailSyncReceiver);
    }

    /**
     * Synchronized and guarded by isSignSilentInProgress, so only one check runs at a time; the
     * controls stay disabled until the helper's callback answers.
     */
    private synchronized void signSilent() {
        AxDebug.debug(TAG, "SyncActivity signSilent");

        if (isSignSilentInProgress) {
            return;
        }

        if (MyGmailHelper.getApiClient() == null)
            MyGmailHelper.initial(this, false);
        if (MyGmailHelper.getApiClient() == null)
            return;

        isSignSilentInProgress = true;
        showProgressDialog();
        mCheckBox.setEnabled(false);
        mTestButton.setEnabled(false);
        mWiFiButton.setEnabled(false);
        mResolveButton.setEnabled(false);
        MyGmailHelper.checkSilentSign(new MyGmailHelper.CallBack() {
            @Override
            public void onCheckSilentSign(boolean tryNormalSignIn, OptionalPendingResult<GoogleSignInResult> opr) {
                AxDebug.debug(TAG, "SyncActivity onCheckSilentSign");
                isSignSilentInProgress = false;
                // An immediate answer, or no pending result, is handled at once; opr.get() is read
                // only when a pending result exists, and null counts as failure.
                if (tryNormalSignIn || opr == null) {
                    mCheckBox.setEnabled(true);
                    mTestButton.setEnabled(true);
                    mWiFiButton.setEnabled(true);
                    mResolveButton.setEnabled(true);
                    hideProgressDialog();
                    AxDebug.info(TAG, "SyncActivity onCheckSilentSigned");
                    handleSignInResult(opr == null ? null : opr.get());
                } else {
                    AxDebug.info(TAG, "SyncActivity onCheckSilentSign ... waiting...");
                    opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                        @Override
                        public void onResult(@NonNull GoogleSignInResult result) {
                            AxDebug.info(TAG, "SyncActivity onCheckSilentSign ... wait finish...");
                            mCheckBox.setEnabled(true);
                            mTestButton.setEnabled(true);
                            mWiFiButton.setEnabled(true);
                            mResolveButton.setEnabled(true);
                            hideProgressDialog();

                            // SIGN_IN_REQUIRED falls back to the interactive sign-in; any other
                            // result goes to handleSignInResult, which starts the access test on
                            // success.
                            if (result.getStatus().getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                                signIn();
                            } else {
                                handleSignInResult(result);
                            }
                        }
                    });
                }
            }
        });
    }

}
