/*
 * Handles Google sign-in, the OAuth account credential and Gmail API calls for the app's sync,
 * keeping the credential and the Google API client in static fields shared by every caller.
 * initial and getCredential create the credential, rebuildApiClient builds the client, and results
 * from the account picker, authorization and Play Services screens come back through
 * onActivityResult, which stores the chosen account. The Gmail helpers convert between JavaMail
 * MimeMessage and Gmail Message through the base64url raw field, create labels, insert messages,
 * list messages page by page and work out a received date from headers. GmailAsyncTask drives a
 * GmailAsyncCallback: preAction on the UI thread, onAction in the background, then postAction or
 * onCancel.
 */
package org.cydelin.cnote;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

@SuppressWarnings({"WeakerAccess", "StringConcatenationInLoop", "unused"})
public class MyGmailHelper {
    private static final String TAG = "MyGmailHelper";
    // Null until rebuildApiClient runs; apiConnect, apiDisconnect, apiIsConnected and
    // registerApiConnectedCallback do nothing (or return false) while it is null.
    private static GoogleApiClient mGoogleApiClient;
    /**
     * OAuth 2.0 credential scopes.
     */
    private static final String[] SCOPES = {GmailScopes.MAIL_GOOGLE_COM, "profile", "email"};

    // Return codes of GmailAsyncCallback.onAction, not Activity result codes: Activity.RESULT_OK
    // is -1, while RESULT_OK here is 0.
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;

    // Request codes passed to startActivityForResult and getErrorDialog; onActivityResult switches
    // on them to know which screen returned.
    public static final int REQUEST_ACCOUNT_PICKER = 1000;
    public static final int REQUEST_AUTHORIZATION = 1001;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    // Preference key that holds the selected account; onActivityResult writes it and initial reads
    // it back.
    public static final String PREF_ACCOUNT_NAME = "PrefGmailAccountName";

    // Created lazily by getCredential and then reused, so it stays bound to the context passed on
    // the first call.
    private static GoogleAccountCredential mCredential;
    // Tried in order by parseDate, and the first that parses wins; for example "Tue, 3 Jun 2014
    // 10:20:30 +0200" is taken by the first pattern.
    @SuppressWarnings("SpellCheckingInspection")
    private static final String[] patterns = new String[]{
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yy HH:mm:ssz", "EEE, d MMM yy HH:mm:ss", "EEE, d MMM yy HH:mm z", "EEE, d MMM yy HH:mm Z",
            "EEE, d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm:ss ZZZ", "EEE, d MMM yyyy HH:mm:ss ZZZZ", "EEE, d MMM yyyy HH:mm:ss ZZZZZ", "EEE, d MMM yyyy HH:mm z", "EEE, d MMM yyyy HH:mm Z"
    };
    // Searched in this order by getDateString to find where the date begins inside a Received
    // header.
    private static final String[] daysInDate = new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    // Values stored under prefSyncLastStatus by saveLastSyncTime; only SYNC_STATUS_YES also
    // records an end time.
    public static final String SYNC_STATUS_NONE = "";
    public static final String SYNC_STATUS_YES = "Y";
    public static final String SYNC_STATUS_ERROR = "N";
    public static final String SYNC_STATUS_WIP = "W";
    public static final String SYNC_STATUS_START = "S";
    public static final String SYNC_STATUS_CANCEL = "C";

    // The Gmail API reads "me" as the account the credential is signed in with.
    public static final String USER_ID = "me";

    // Receives the outcome of checkSilentSign; pendingResult is null whenever isDone is false
    // because no connected client exists.
    interface CallBack {
        void onCheckSilentSign(boolean isDone, OptionalPendingResult<GoogleSignInResult> pendingResult);
    }

    // Returns true only for SUCCESS; a user-resolvable error shows the Play Services dialog when
    // an activity is given and returns false, and any other error returns false without a dialog.
    public static boolean isGooglePlayServicesAvailable(Activity mActivity, Context context) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            if (mActivity != null) {
                showGooglePlayServicesAvailabilityErrorDialog(mActivity, connectionStatusCode);
            }
            return false;
        }

        return connectionStatusCode == ConnectionResult.SUCCESS;
    }


    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */

    public static void showGooglePlayServicesAvailabilityErrorDialog(final Activity fragmentActivity, final int connectionStatusCode) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog's outcome comes back to onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES.
        final Dialog dialog = apiAvailability.getErrorDialog(fragmentActivity, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    // Any request code other than the three handled below is ignored.
    public static void onActivityResult(Activity mActivity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                AxDebug.info(mActivity, "SyncActivity onActivityResult REQUEST_GOOGLE_PLAY_SERVICES");
                // On failure the availability check runs again, which may show the error dialog
                // once more.
                if (resultCode != Activity.RESULT_OK) {
                    MyGmailHelper.isGooglePlayServicesAvailable(mActivity, mActivity);
                }
                break;
            case REQUEST_ACCOUNT_PICKER:
                AxDebug.info(mActivity, "SyncActivity onActivityResult REQUEST_ACCOUNT_PICKER");
                // Stores the picked account both in preferences and on the credential, so later
                // initial calls and API calls use the same account.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null && !TextUtils.isEmpty(accountName)) {
                        AxTools.setPrefStr(PREF_ACCOUNT_NAME, accountName);
                        getCredential(mActivity).setSelectedAccountName(accountName);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    AxDebug.info(mActivity, "Google Play Account unspecified.");
                }
                break;
            case REQUEST_AUTHORIZATION:
                AxDebug.info(mActivity, "SyncActivity onActivityResult REQUEST_AUTHORIZATION");
                // When authorization is refused and no account is selected yet, the account picker
                // is opened; with an account already selected nothing happens.
                if (resultCode != Activity.RESULT_OK) {
                    if (TextUtils.isEmpty(getCredential(mActivity).getSelectedAccountName())) {
                        chooseAccount(mActivity);
                    }
                }
                break;
        }
    }

    /************************************
     * Misc.
     ************************************/

    public static void apiConnect() {
        if (mGoogleApiClient == null) return;
        mGoogleApiClient.connect();
    }

    public static void apiDisconnect() {
        if (mGoogleApiClient == null) return;
        mGoogleApiClient.disconnect();
    }

    public static boolean apiIsConnected() {
        if (mGoogleApiClient == null) return false;
        return mGoogleApiClient.isConnected();
    }

    public static void registerApiConnectedCallback(GoogleApiClient.ConnectionCallbacks callbacks) {
        if (mGoogleApiClient == null) return;
        mGoogleApiClient.registerConnectionCallbacks(callbacks);
    }

    // Returns whether sync may use the network: with prefSyncWiFi "Y" (the default) only a
    // connected Wi-Fi network counts, and with any other value any connected network counts.
    public static boolean isMobileOrWiFiReady(Context context) {
        AxDebug.info(TAG, "SyncActivity IS DEVICE ONLINE");

        boolean wifiOnly = AxTools.getPrefStr("prefSyncWiFi", "Y").equalsIgnoreCase("Y");
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return false;
        }
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo == null) {
            return false;
        }
        boolean isReady = false;
        // An exception thrown while reading the network state leaves isReady false.
        try {
            if (!wifiOnly) isReady = networkInfo.isConnected();
            else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                    networkInfo.isConnected())
                isReady = true;
        } catch (Exception ignore) {
        }
        return isReady;
    }

    public static void saveLastSyncTime(String text) {
        AxTools.setPrefStr("prefSyncLastStatus", text);
        // The comparison ignores case; the end time is formatted with MyTime.sdf_YYYYMMDDHHMM.
        if (text.equalsIgnoreCase(SYNC_STATUS_YES)) {
            AxTools.setPrefStr("prefSyncLastEndTime", MyTime.sdf_YYYYMMDDHHMM.format(new Date()));
        }
    }

    // Only syncResultCode 16 and 18 show a toast; for 18, appCode is cast to int, so 12.7 becomes
    // 12 and shows the permission message, and an appCode not matched by the switch shows nothing.
    public static void showToastUponCode(Context context, int syncResultCode, float appCode) {
        if (context == null) {
            return;
        }
        if (syncResultCode == 16) {
            Toast.makeText(context, R.string.MsgSyncFinish, Toast.LENGTH_SHORT).show();
        } else if (syncResultCode == 18) {
            switch ((int) appCode) {
                case 12:
                    Toast.makeText(context, R.string.MsgSyncPermission, Toast.LENGTH_LONG).show();
                    break;
                case 10:
                    Toast.makeText(context, R.string.SyncIsBusy, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /************************************
     * Auth.
     ************************************/
    public static void initial(Activity activity, boolean force) {
        // An empty stored name keeps any account already set on the credential, yet the client may
        // still be rebuilt, then without an account name.
        String accountName = AxTools.getPrefStr(PREF_ACCOUNT_NAME, "");
        AxDebug.info(TAG, "SyncActivity Initial EmailAccount=" + accountName);
        mCredential = getCredential(activity);
        if (mCredential != null) {
            // Each call installs a fresh ExponentialBackOff on the shared credential.
            mCredential.setBackOff(new ExponentialBackOff());
            if (!TextUtils.isEmpty(accountName)) mCredential.setSelectedAccountName(accountName);
            // The client is rebuilt only when forced or when none exists yet, so repeated calls
            // keep the existing client.
            if (force || mGoogleApiClient == null) MyGmailHelper.rebuildApiClient(activity, accountName);
        }
    }

    // Requires initial to have built the client; otherwise the callback gets false and null at
    // once.
    public static void checkSilentSign(CallBack callBack) {
        AxDebug.info(TAG, "SyncActivity CHECK SILENT SIGN");
        if (mGoogleApiClient == null) {
            callBack.onCheckSilentSign(false, null);
            return;
        }
        // connect() on GoogleApiClient returns before the connection completes, so the second
        // check may still see no connection and report false with a null result.
        if (!apiIsConnected()) apiConnect();
        if (!apiIsConnected()) {
            callBack.onCheckSilentSign(false, null);
            return;
        }
        // isDone is true when a sign-in result is already available; otherwise the caller must
        // wait on the returned pendingResult.
        final OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        callBack.onCheckSilentSign(pendingResult.isDone(), pendingResult);
    }

    public static void chooseAccount(Activity mActivity) {
        AxDebug.info(mActivity, "SyncActivity CHOOSE ACCOUNT");
        // Does nothing until getCredential or initial has created the credential; the picker's
        // result arrives as REQUEST_ACCOUNT_PICKER.
        if (mCredential == null) return;
        mActivity.startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    public static GoogleAccountCredential getCredential(Context context) {
        // The scopes include full mail access plus profile and email; once the credential exists,
        // the context passed later is ignored.
        if (mCredential == null) mCredential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES));
        return mCredential;
    }

    private static void rebuildApiClient(final Activity activity, String accountName) {
        AxDebug.info(TAG, "SyncActivity REBUILD API CLIENT");
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // The account name is set on the sign-in options only when one is stored, and email is
        // always requested.
        if (!TextUtils.isEmpty(accountName)) builder.setAccountName(accountName);
        builder.requestEmail();
        GoogleSignInOptions googleSignInOptions = builder.build();
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    // Both connection callbacks are empty; other listeners can be added through
                    // registerApiConnectedCallback.
                    @Override
                    public void onConnected(Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        AxDebug.debug(this);
                        if (connectionResult.hasResolution()) {
                            try {
                                // Request code 6 is not one of the cases in onActivityResult's
                                // switch, so this resolution's result is not handled there.
                                connectionResult.startResolutionForResult(activity, 6);
                            } catch (IntentSender.SendIntentException ignore) {
                            }
                        } else {
                            Toast.makeText(activity, "Unable to connect to Google Service, sorry >_<" + connectionResult.getErrorMessage(), Toast.LENGTH_LONG).show();
                            Log.d("CONNECTION FAIL", connectionResult.getErrorCode() + " Unable to connect to Google Service, sorry >_<");
                        }
                    }
                });
        apiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions);
        // The new client is not connected here; apiConnect or checkSilentSign connects it.
        mGoogleApiClient = apiClientBuilder.build();
    }

    public static GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    /************************************
     * Handle gmail.
     ***********************************/
    static public String createLabelIfNotExist(Gmail service, List<com.google.api.services.gmail.model.Label> listLabels, String labelStr) throws Exception {
        // Matches an existing label by name regardless of case, so "notes" finds "Notes" and
        // returns its id without creating a second label.
        for (com.google.api.services.gmail.model.Label label : listLabels)
            if (label.getName().equalsIgnoreCase(labelStr)) return label.getId();

        com.google.api.services.gmail.model.Label label = new com.google.api.services.gmail.model.Label().setName(labelStr);
        label.setLabelListVisibility("labelShow");
        label.setMessageListVisibility("show");
        // Creating a label makes a network call; failures propagate to the caller as exceptions.
        label = service.users().labels().create(USER_ID, label).execute();

        return label.getId();
    }

    // Every label id given is attached (an empty list when none are given); on a write or encoding
    // failure the stack trace is printed and null is returned.
    static public Message mimeMessage2Message(MimeMessage mimeMessage, String... labelIds) {
        List<String> labels = new ArrayList<>();
        Collections.addAll(labels, labelIds);
        Message message = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            mimeMessage.writeTo(bytes);
            // The Gmail raw field carries the whole RFC 822 message as base64url.
            String encodedEmail = Base64.encodeBase64URLSafeString(bytes.toByteArray());
            message = new Message();
            message.setRaw(encodedEmail);
            message.setLabelIds(labels);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    // Unlike mimeMessage2Message, an empty labelId leaves labels unset, and failures are thrown
    // instead of returning null.
    static private Message createMessageWithEmail(String labelId, MimeMessage emailContent) throws MessagingException, IOException {
        List<String> labels = new ArrayList<>();
        if (!TextUtils.isEmpty(labelId)) labels.add(labelId);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        emailContent.writeTo(bytes);
        String encodedEmail = Base64.encodeBase64URLSafeString(bytes.toByteArray());
        Message message = new Message();
        message.setRaw(encodedEmail);
        if (labels.size() != 0) message.setLabelIds(labels);
        return message;
    }

    static private MimeMessage createMimeMessage(String to, String from, String subject, String bodyText) throws MessagingException {
        Properties props = new Properties();
        // getDefaultInstance returns JavaMail's shared default session; empty properties suffice
        // because the message is only built and serialized, never sent.
        Session session = Session.getDefaultInstance(props, null);
        MimeMessage email = new MimeMessage(session);
        email.setFrom(new InternetAddress(from));
        email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(to));
        email.setSubject(subject);
        email.setText(bodyText);
        return email;
    }

    // Needs a message fetched with the "raw" format, or it throws; a parse failure is logged and
    // returns null.
    static public MimeMessage message2mimeMessage(Message message) {
        if (message.getRaw() == null) {
            throw new NullPointerException("NullOnConvertMime2Msg");
        }
        byte[] data = message.decodeRaw();
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);
        try {
            return new MimeMessage(session, new ByteArrayInputStream(data));
        } catch (MessagingException e) {
            e.printStackTrace();
            AxDebug.warn(TAG, "message2mimeMessage MessagingException");
        }
        return null;
    }

    static public MimeMessage message2mimeMessage(Gmail gmail, String userId, String messageId) {
        try {
            // Asks for the raw format so the raw field that the method above requires is filled
            // in.
            Message message = gmail.users().messages().get(userId, messageId).setFormat("raw").execute();
            return message2mimeMessage(message);
        } catch (IOException e) {
            e.printStackTrace();
            AxDebug.warn(TAG, "message2mimeMessage IOException");
        }
        return null;
    }

    public static Gmail getGMail(Context context) throws GeneralSecurityException, IOException {
        // A new trusted HTTP transport is built on each call, while the credential is the shared
        // one from getCredential.
        final NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
        final JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // the root URL may be pointed elsewhere by the system property cnote.gmail.rootUrl (absent on a device)
        return new Gmail.Builder(httpTransport, jsonFactory, MyGmailHelper.getCredential(context))
                .setRootUrl(System.getProperty("cnote.gmail.rootUrl", Gmail.DEFAULT_ROOT_URL)).setApplicationName("\u8056\u7d93\u884c\u4e8b\u66c6").build();
    }

    // Uses messages.insert, which places the message straight into the mailbox with the given
    // label rather than sending it; any failure is reported through AxDebug.fix and returns false.
    static public boolean insertMessage(Context context, Gmail gmail, String labelID, String subject, String message) {
        try {
            MimeMessage mimeMessage = MyGmailHelper.createMimeMessage("me", "me", subject, message);
            gmail.users().messages().insert(MyGmailHelper.USER_ID, MyGmailHelper.createMessageWithEmail(labelID, mimeMessage)).execute();
            return true;
        } catch (Exception e) {
            AxDebug.fix(context, e.getMessage());
        }
        return false;
    }

    static public List<Message> getMessagesByLabels(Gmail gmail, String userId, List<String> labelIDs, String strQuery) throws IOException, GoogleJsonResponseException {
        ListMessagesResponse response;
        // The same request object is reused for every page, so the label filter and query carry
        // over to each page.
        Gmail.Users.Messages.List messageListRequest = gmail.users().messages().list(userId).setLabelIds(labelIDs);
        if (TextUtils.isEmpty(strQuery)) {
            response = messageListRequest.execute();
        } else {
            response = messageListRequest.setQ(strQuery).execute();
        }
        List<Message> allMessages = new ArrayList<>();
        // Collects pages until one has no messages or no next page token; when nothing matches,
        // the list comes back empty.
        while (response.getMessages() != null) {
            allMessages.addAll(response.getMessages());
            if (response.getNextPageToken() != null) {
                String pageToken = response.getNextPageToken();
                response = messageListRequest.setPageToken(pageToken).execute();
            } else {
                break;
            }
        }
        return allMessages;
    }

    /**
     * Resolves the received date of a message from its "received" headers,
     * falling back to its "date" header. Dates in the future are ignored.
     */
    public static Date resolveReceivedDate(MimeMessage mimeMessage) {
        // Received headers are checked in header order and the first one that parses to a time not
        // after now wins; failing that, only the first Date header is tried, and null is returned
        // when none qualifies.
        try {
            // first try received
            Date nowDate = new Date();
            String[] receivedHeaders = mimeMessage.getHeader("received");
            if (receivedHeaders != null) {
                for (String received : receivedHeaders) {
                    try {
                        String header = getDateString(received);
                        if (header != null) {
                            Date resolved = parseDate(header);
                            if (resolved != null && !resolved.after(nowDate)) {
                                return resolved;
                            }
                        }
                    } catch (ParseException ignore) {
                    }
                }
            }

            // try again with the date header
            String[] dateHeaders = mimeMessage.getHeader("date");
            // Only the first Date header is used, even when more than one is present.
            if (dateHeaders != null) {
                String dateText = dateHeaders[0];
                try {
                    Date resolved = parseDate(dateText);
                    if (resolved != null && !resolved.after(nowDate)) {
                        return resolved;
                    }
                } catch (ParseException ignore) {
                }
            }
        } catch (MessagingException ignore) {
        }
        return null;
    }

    // Returns the text from the last occurrence of the first day name found in daysInDate order;
    // for "by host; Tue, 3 Jun 2014 10:20:30 +0200" it returns "Tue, 3 Jun 2014 10:20:30 +0200",
    // and null when no day name occurs.
    private static String getDateString(String header) {
        int idx = -1;
        for (String test : daysInDate) {
            idx = header.lastIndexOf(test);
            if (idx != -1) break;
        }
        if (idx == -1) return null;
        return header.substring(idx);
    }

    // Every parse failure is caught inside the loop, so the method returns null rather than
    // throwing ParseException.
    private static Date parseDate(String datetime) throws ParseException {

        for (String pattern : patterns) {
            // A new formatter is made for each attempt, so none is shared between threads; parse
            // reads from the start of the string and may leave trailing text such as a zone
            // comment unread.
            final DateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
            try {
                return sdf.parse(datetime);
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    // Builds its Gmail service in the constructor, so construction itself can throw; then runs the
    // callback as preAction, onAction, then postAction or onCancel.
    public static class GmailAsyncTask extends AsyncTask<Void, Float, Void> {
        private final Context mContext;
        private Gmail mGmail = null;
        /**
         * Whether this task is currently running.
         */
        private boolean mIsRunning = false;
        private final GmailAsyncCallback mGmailAsyncCallback;

        /**
         * Whatever preAction returns; when non-null, onAction is skipped, and the same value is
         * passed on to postAction or onCancel.
         */
        Exception preError = null;

        public GmailAsyncTask(Context mContext, GmailAsyncCallback gmailAsyncCallback) throws GeneralSecurityException, IOException {
            this.mContext = mContext;
            mGmail = MyGmailHelper.getGMail(mContext);
            this.mGmailAsyncCallback = gmailAsyncCallback;
        }

        @Override
        protected void onPreExecute() {
            AxDebug.debug(TAG, "Gmail Sync start ");
            this.setIsRunning(true);
            // Runs on the UI thread before doInBackground, so preError is set before the
            // background work reads it.
            preError = mGmailAsyncCallback.preAction(mContext, this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (preError != null) {
                return null;
            }
            int result = mGmailAsyncCallback.onAction(mContext, mGmail);
            // Only a cancel (RESULT_CANCEL) goes to the callback's onCancel through cancel(true); an
            // error code (busy, no permission, ...) reaches postAction, which reports it.
            if (result != RESULT_OK) {
                AxDebug.warn(TAG, "Sync Cancel out result=" + result);
                // The service is marked stopped here on any non-OK result, and again in
                // onPostExecute or onCancelled.
                MyApp.setServiceStop(mContext);
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute when the
                // background work ends.
                if (result == RESULT_CANCEL) cancel(true);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Float... progress) {
            super.onProgressUpdate(progress);
            // Only the first value of each update reaches the callback.
            mGmailAsyncCallback.onUpdate(mContext, progress[0]);
        }

        /**
         * Meant for onAction on the background thread; publishProgress delivers the value to
         * onProgressUpdate on the UI thread.
         */
        public void doProgress(float f) {
            this.publishProgress(f);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            AxDebug.warn(TAG, "Gmail Sync end");
            MyApp.setServiceStop(mContext);
            mGmailAsyncCallback.postAction(mContext, preError);
            this.setIsRunning(false);
        }

        @Override
        protected void onCancelled() {
            AxDebug.warn(TAG, "Gmail Sync cancel");
            MyApp.setServiceStop(mContext);
            mGmailAsyncCallback.onCancel(mContext, preError);
            this.setIsRunning(false);
        }

        public boolean isRunning() {
            return mIsRunning;
        }

        public synchronized void setIsRunning(boolean status) {
            this.mIsRunning = status;
        }
    }


    // Called in the order preAction, onAction, then either postAction or onCancel, with onUpdate
    // for each progress value; onAction runs off the UI thread and returns RESULT_OK,
    // RESULT_CANCEL or another code.
    public interface GmailAsyncCallback {
        Exception preAction(Context context, GmailAsyncTask gmailAsyncTask);
        int onAction(Context context, Gmail gmail);
        void postAction(Context context, Exception preError);
        void onCancel(Context context, Exception preError);
        void onUpdate(Context context, Float progress);
    }
}
