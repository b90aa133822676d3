package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.ModifyMessageRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.MailcapCommandMap;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.cydelin.calendar.EventModel;
import org.cydelin.cx.CxFunc;
import org.cydelin.ex.ExHelper;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxGraphics;
import org.cydelin.share.AxTools;
import org.cydelin.tx.TxContentProvider;
import org.cydelin.tx.TxTaskJson;

public class MyGmailSyncCallback implements MyGmailHelper.GmailAsyncCallback {
    private final static String TAG = "MyGmailSyncCallback";

    public static final int RESULT_FINISH = 16;
    public static final int RESULT_UPDATE = 15;
    public static final int RESULT_CANCEL = 17;
    public static final int RESULT_ERROR  = 18;

    public static final String FOLDER_NAME = "Cydelin";

    private final static String CONTROL_SYNC_SUBJECT_PREFIX = "ControlSync:";
    private final static String LAST_SYNC_SUBJECT_PREFIX = "LastSync:";

    private final static int  CONFIG_EMAIL_ID = 9999999;
    private final static int  SYS_LAST_EMAIL_ID = 7777777;
    private final static int  SYS_WIP_EMAIL_ID   = 8888888;
    private final static String DEVICE_IS_DELETED = "DEVICE_DELETED";
    private final static String DEVICE_STATE_KEY = "DEVICE_STATE";
    private final static int    DEVICE_STATE_HANDLED = 0x1;

    private final static int MAX_SYNC_DURATION = 1000 * 60 *3; // 3 mins;
    public  final static String extraMsgId = "msgId";
    public  final static String extraSyncFolder = "syncFolder";
    public  final static String extraSyncPurpose = "syncPurpose";
    public  final static String extraSyncFlags = "syncFlags";

    private final static String HEADER_MSG_ID = "AB-Message-ID";
    private final static String HEADER_MSG_TYPE = "AB-Message-Type";
    private final static String HEADER_MSG_DATE = "AB-Message-Date";
    private final static String HEADER_MSG_COLOR = "AB-Message-Color";
    private final static String HEADER_MSG_CREATE_DATE = "AB-Message-Create";
    private final static String HEADER_MSG_MODIFY_DATE = "AB-Message-Modify";
    private final static String HEADER_MSG_DELETED = "AB-Message-Deleted";

    //region ... Task/Event -tag's
        private final static String HEADER_MSG_TIMEZONE = "AB-Message-TimeZone";
        public  final static String HEADER_MSG_EVENT_ID = "AB-Message-EventID";
        private final static String HEADER_MSG_DURATION = "AB-Message-Duration";
        private final static String HEADER_MSG_TOPIC = "AB-Message-Topic";
        private final static String HEADER_MSG_DTSTART = "AB-Message-Start";
        private final static String HEADER_MSG_DTEND ="AB-Message-End";
        private final static String HEADER_MSG_CALENDAR_COLOR = "AB-Message-ColorCal";
    //endregion

    private final static String DELIMITER_FIELD = "\u0001";
    private final static String DELIMITER_ROW = "\u0002";

    private Context mContext;
    private final String mDeletedWord; // Localization
    private final String mSyncEmailAccount;

    private String mTimeStamp = "";
    private long   mStartMillsec = 0;
    private float mPercentage = 0f;
    private float mSectionPerc = 0f;

    private boolean mIsSyncLatestOnly = false;
    private boolean mIsSameTimeStampWithServer = false;
    private List<Message> mMessages;
    private List<Label> mLabels;
    private Calendar myCalendar;
    private Gmail mGmail;
    private SyncFolder mSyncFolder;
    private long mSyncMsgId;
    private String mSyncPurpose;
    private MyGmailHelper.GmailAsyncTask mGmailAsyncTask;
    private boolean mRequestPermission = false;

    private String trashLabelId, starredLabelId, unreadLabelId;
    private String bmFolder, bmConfigFolder, bmStarFolder, bmVerseFolder, bmNoteFolder, bmTaskFolder;
    private String serverFolder;
    private CallbackActions mCallbackActions;
    private List<ContentValues> mDeviceMsgs;

    private String errorLabel = "";
    private String mSyncControlMsgId = "";

	public MyGmailSyncCallback(Context context,
	                           @SuppressWarnings("ALL") boolean isServiceRunning,
	                           SyncFolder syncFolder,
	                           String syncPurpose,
	                           long msgId) {
	    this.mContext = context;
	    this.mSyncFolder = syncFolder;
	    this.mSyncMsgId = msgId;
	    this.mSyncPurpose = syncPurpose;
	    mDeletedWord  = context.getResources().getString(R.string.SyncDeleted);

	    GoogleAccountCredential credential = MyGmailHelper.getCredential(context);
	    mSyncEmailAccount = credential.getSelectedAccountName();
    }

    public enum ErrCodeAt {
        NONE,
        INITIAL,
        BUILD_LABELS,
    };

	 private static final int RESULT_ERR_ON_GET_MESSAGES = 3;
	 private static final int RESULT_ERR_ON_CONVERT_MSG = 4;
	 private static final int RESULT_ERR_ON_CREATE_SYNC_FILE = 5;
	 private static final int RESULT_ERR_ON_REMOVE_SYNC_FILE = 6;
	 private static final int RESULT_ERR_ON_GET_LABELS_MSG = 7;
	 private static final int RESULT_ERR_ON_ANALYSIS = 8;
	 private static final int RESULT_ERR_ON_TRASH = 9;
	 public static final int RESULT_ERR_ON_IN_USED = 10;
	 private static final int RESULT_ERR_ON_IO = 11;
	 public static final int RESULT_ERR_ON_PERMISSION = 12;
	 private static final int RESULT_ERR_ON_MESSAGING = 13;
	 private static final int RESULT_ERR_ON_MISS_ACCOUNT_NAME = 14;

	 private int mSyncResult = 1;

     // Callback * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

        @Override
        public int onAction(Context context, Gmail gmail) {
            if (TextUtils.isEmpty(mSyncEmailAccount))
                return RESULT_ERR_ON_MISS_ACCOUNT_NAME;

            if (mGmailAsyncTask.isCancelled()) // User cancels
                return 1;

            mContext = context;
            AxDebug.info(this, "Gmail Sync onAction");

            try {
                ListLabelsResponse responseLa = gmail.users().labels().list("me").execute();
                List<Label> labels = responseLa.getLabels();
	            mSyncResult = sync0Start(gmail, labels);

            } catch (IOException e) {
                e.printStackTrace();
                return RESULT_ERR_ON_IO;
            }

            return mSyncResult;
        }

        @Override
        public void onCancel(Context context, Exception lastError) {
            mContext = context;
	        AxDebug.info(this, "Gmail Sync cancel mSyncResult=" + mSyncResult);
	        MyGmailHelper.saveLastSyncTime(lastError == null ? "C" : "N");
	        MyGmailSyncServiceOreo.sendSyncStatus(context, RESULT_CANCEL, mSyncResult,
	                lastError == null ? "" : lastError.getMessage());
        }

        @Override
        public void onUpdate(Context context, Float percentage) {
            MyGmailSyncServiceOreo.sendSyncStatus(context, RESULT_UPDATE, mPercentage, null);
        }

        @Override
        public void postAction(Context context, Exception lastError) {
            mContext = context;
            AxDebug.info(this, "Gmail Sync postAction");
            MyGmailHelper.saveLastSyncTime(mSyncResult == 0 ? "Y" : "N");

            if (mSyncResult == 0) {
                MyGmailSyncServiceOreo.sendSyncStatus(context, RESULT_FINISH, 100, null);
            }
            else if (mSyncResult == RESULT_ERR_ON_IN_USED) {
                MyGmailSyncServiceOreo.sendSyncStatus(context, RESULT_ERROR, RESULT_ERR_ON_IN_USED, null);
            }
            else if (mSyncResult == RESULT_ERR_ON_PERMISSION)  // 403
                MyGmailSyncServiceOreo.sendSyncStatus(context, RESULT_ERROR, RESULT_ERR_ON_PERMISSION, null);
            else
                MyGmailSyncServiceOreo.sendSyncStatus(context, RESULT_ERROR, mSyncResult, null);

            long triggerTime = Calendar.getInstance().getTimeInMillis() - mStartMillsec;
            float itemSyncMsec = (triggerTime / 1000.0F / 60);
            AxDebug.info(MyGmailSyncCallback.TAG, "Sync < COMPLETED > duration=" + String.format("%.2f", itemSyncMsec) + " mins");
        }

        @Override
        public Exception preAction(Context context, MyGmailHelper.GmailAsyncTask task) {
            if (TextUtils.isEmpty(mSyncEmailAccount))
                return null; // RESULT_ERR_ON_MISS_ACCOUNT_NAME

            mGmailAsyncTask = task;
            mStartMillsec = Calendar.getInstance().getTimeInMillis();
            mContext = context;
            AxDebug.info(this, "Gmail Sync preAction");
            MyGmailHelper.saveLastSyncTime("W");

            if (mSyncMsgId == 0 &&
                    !AxTools.getPrefStr("prefSyncLastStatus", "").equalsIgnoreCase("Y"))
                mSyncFolder = SyncFolder.ALL;

            return null;
        }

    // function-Analysis(file) * * * * * * * * * * * * * * * * * * * * * * * * * * * *


    private int sync0Start(Gmail gmail, List<Label> labels) {
        myCalendar = Calendar.getInstance();
        myCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        myCalendar.add(Calendar.DATE, -30);
        mGmail = gmail;
        mLabels = labels;
        ErrCodeAt errCoding = sync1PrepareFolders();
        if (errCoding != ErrCodeAt.NONE)
            return 1;

        AxDebug.info(TAG, "Gmail Sync isServiceRunning (" + mLabels.size() + ") labels");

        if (mSyncMsgId != 0 && mSyncPurpose.contentEquals("I")) { // Simple insert
            switch (mSyncFolder) {
                case NOTE:
                    List<ContentValues> noteRecords = MyDB.getDB().getNotepadRecordByMsgID(mSyncMsgId);
                    if (noteRecords.size() > 0) {
                        ContentValues noteRec = noteRecords.get(0);
                        try {
                            callbackNote.onCopyLocalToServer(noteRec, bmNoteFolder);
                        } catch (MessagingException ex) {
                            ex.printStackTrace();
                            return RESULT_ERR_ON_MESSAGING;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            return RESULT_ERR_ON_IO;
                        }
                    }
                    return 0;
                case TASK:
                    break;
                default:
                    return 0;
            }

            TxContentProvider.TxDb fromDb = TxContentProvider.getGTaskDbInstance(mContext);
            List<ContentValues> records = MyDB.cursor2ContentValues(fromDb.getTask(mSyncMsgId), null);
            if (records.size() > 0) {
                ContentValues rec = records.get(0);
                try {
                    callbackTask.onCopyLocalToServer(rec, bmTaskFolder);
                } catch (MessagingException ex) {
                    ex.printStackTrace();
                    return RESULT_ERR_ON_MESSAGING;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    return RESULT_ERR_ON_IO;
                }
            }
            return 0;
        }

        int result = 0;

        // function-Analysis(file) * * * * * * * * * * * * * * *
        mSectionPerc = mSyncFolder == SyncFolder.ALL ? 17 : 70;
        if (mGmailAsyncTask.isCancelled()) // User cancels
            return 1;

        mIsSameTimeStampWithServer = sync2CheckSameTimeStamp();
        try {

            // Create Control
            result = sync3CreateSyncControlMsg();
            if (result != 0) {
                return result;
            }
            mPercentage = 15;
            mGmailAsyncTask.doProgress(mPercentage);

            // Handle Config
            result = sync4SyncFolder(bmConfigFolder, callbackConfig);
            if (result != 0) {
                return result;
            }

            // Handle Task
            if (mSyncFolder == SyncFolder.ALL || mSyncFolder == SyncFolder.TASK) {
                result = sync4SyncFolder(bmTaskFolder, callbackTask);
                mPercentage = 15 + mSectionPerc;
                mGmailAsyncTask.doProgress(mPercentage);
                if (result != 0) {
                    return result;
                }
            }

            // Handle Note
            if (mSyncFolder == SyncFolder.ALL || mSyncFolder == SyncFolder.NOTE) {
                result = sync4SyncFolder(bmNoteFolder, callbackNote);
                mPercentage = 15 + mSectionPerc * 2;
                mGmailAsyncTask.doProgress(mPercentage);
                if (result != 0) {
                    return result;
                }
            }

            // Handle Verse
            if (mSyncFolder == SyncFolder.ALL || mSyncFolder == SyncFolder.VERSE) {
                result = sync4SyncFolder(bmVerseFolder, callbackVerse);
                mPercentage = 15 + mSectionPerc * 3;
                mGmailAsyncTask.doProgress(mPercentage);
                if (result != 0) {
                    return result;
                }
            }

            // Handle Star
            if (mSyncFolder == SyncFolder.ALL || mSyncFolder == SyncFolder.STAR) {
                result = sync4SyncFolder(bmStarFolder, callbackStar);
                mPercentage = 15 + mSectionPerc * 4;
                mGmailAsyncTask.doProgress(mPercentage);
                if (result != 0) {
                    return result;
                }
            }

        } finally {
            if (result == 0) { // complete sync
                sync6DeleteSyncControlMsg();
                sync7CreateLastSync();
            }
        }

        return result;
    }

    private ErrCodeAt sync1PrepareFolders() {
        ErrCodeAt errCode = ErrCodeAt.BUILD_LABELS;
        try {

            // Cydelin Label
            trashLabelId = MyGmailHelper.createLabelIfNotExist(mGmail, mLabels, "TRASH");
            unreadLabelId = MyGmailHelper.createLabelIfNotExist(mGmail, mLabels, "UNREAD");
            starredLabelId = MyGmailHelper.createLabelIfNotExist(mGmail, mLabels, "STARRED");

            bmFolder = MyGmailHelper.createLabelIfNotExist(mGmail, mLabels, FOLDER_NAME);
            bmConfigFolder = MyGmailHelper.createLabelIfNotExist(mGmail, mLabels,
                    FOLDER_NAME + "/Config"); // Folder Config

            if (mSyncFolder == SyncFolder.ALL || mSyncFolder == SyncFolder.STAR)
                bmStarFolder = MyGmailHelper.createLabelIfNotExist(mGmail, mLabels,
                        FOLDER_NAME + "/Star"); // Folder Star
            if (mSyncFolder == SyncFolder.ALL || mSyncFolder == SyncFolder.VERSE)
                bmVerseFolder = MyGmailHelper.createLabelIfNotExist(mGmail, mLabels,
                        FOLDER_NAME + "/Verse"); // Folder Verse
            if (mSyncFolder == SyncFolder.ALL || mSyncFolder == SyncFolder.NOTE)
                bmNoteFolder = MyGmailHelper.createLabelIfNotExist(mGmail, mLabels,
                        FOLDER_NAME + "/Note"); // Folder Note
            if (mSyncFolder == SyncFolder.ALL || mSyncFolder == SyncFolder.TASK)
                bmTaskFolder = MyGmailHelper.createLabelIfNotExist(mGmail, mLabels,
                        FOLDER_NAME + "/Task"); // Folder Task

        } catch (Exception e) {
            AxDebug.error(MyGmailSyncCallback.TAG, "CreateFolderError_" + e.getMessage());
            errorLabel = "createFolder;" + e.getMessage();
            return errCode;
        }

        final MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);

        return ErrCodeAt.NONE;
    }

    private boolean sync2CheckSameTimeStamp() {
        mTimeStamp = AxTools.getPrefStr("prefSyncSysTimeStamp", ""); // the timestamp in local device
        if (TextUtils.isEmpty(mTimeStamp))
            return false;

        List<Message> sysTimeStampMessages = null;
        try {
            sysTimeStampMessages =
                    getGmailMsgs(bmFolder, "subject:" + LAST_SYNC_SUBJECT_PREFIX + mTimeStamp);

        } catch (Exception e) {
            // treated as no match
        }

        if (sysTimeStampMessages == null || sysTimeStampMessages.size() < 1) {
            AxDebug.error(this, "SHOULD SYNC <YES> ");
            return false;
        }

        AxDebug.error(this, "SHOULD SYNC SKIP " + mTimeStamp);
        return true;
    }

    private int sync3CreateSyncControlMsg() {
        List<Message> wipMsgs;
        try {
            wipMsgs = getGmailMsgs(bmFolder, "subject:" + CONTROL_SYNC_SUBJECT_PREFIX);

        } catch (Exception e) {
            if (e.getMessage().equalsIgnoreCase("403"))
                return RESULT_ERR_ON_PERMISSION;

            return RESULT_ERR_ON_GET_MESSAGES;
        }

        if (wipMsgs == null) {
            return RESULT_ERR_ON_GET_MESSAGES;
        }

        long timeGapLimit = MAX_SYNC_DURATION;
        if (wipMsgs.size() > 0) {
            Calendar cal = Calendar.getInstance();
            final long currTime = cal.getTimeInMillis();

            for (Message message : wipMsgs) {
                MimeMessage mailMimeMessage = MyGmailHelper.message2mimeMessage(mGmail, "me", message.getId());
                if (mailMimeMessage == null) {
                    return RESULT_ERR_ON_CONVERT_MSG;
                }

                Date dateReceived = MyGmailHelper.resolveReceivedDate(mailMimeMessage);
                if (dateReceived != null) {
                    cal.setTime(dateReceived);
                    long msgTime = cal.getTimeInMillis();
                    long timeGap = currTime - msgTime;
                    if (timeGap <= timeGapLimit) { // alert such info to user
                        AxDebug.warn(MyGmailSyncCallback.TAG, "=============== Someone is on Gmail sync (time diff:" + timeGap + ")");
                        return RESULT_ERR_ON_IN_USED;
                    }

                    if (timeGap > timeGapLimit) { // trash outdated control messages
                        if (trashMsg(message.getId()) != 0) {
                            return RESULT_ERR_ON_REMOVE_SYNC_FILE;
                        }
                    }
                }
            }
        }

        try {
            mSyncControlMsgId = insertMsg(createMsgSysWip(), bmFolder);

        } catch (IOException e) {
            e.printStackTrace();
            return RESULT_ERR_ON_CREATE_SYNC_FILE;
        }

        return 0;
    }

    private int sync4SyncFolder(String serverFolder, CallbackActions action) {
        mCallbackActions = action;
        mDeviceMsgs = mCallbackActions.getLocalRecords();
        mIsSyncLatestOnly = false;
        if (mIsSameTimeStampWithServer) {
            if (mDeviceMsgs.size() > 0) {
                try {
                    String deviceLatestTimeStamp = mDeviceMsgs.get(0).getAsString("ModifiedDate");
                    if (TextUtils.isEmpty(deviceLatestTimeStamp))
                        ;

                    else if (deviceLatestTimeStamp.compareTo(mTimeStamp) < 0) // any new coming
                        return 0; // no update

                    mIsSyncLatestOnly = true;
                    for (int i = mDeviceMsgs.size() - 1; i >= 0; --i) {
                        ContentValues notepadRecord = mDeviceMsgs.get(i);
                        String msgRecord = notepadRecord.getAsString("ModifiedDate");
                        if (msgRecord.compareTo(mTimeStamp) < 0)
                            mDeviceMsgs.remove(notepadRecord);
                    }
                } catch (Exception e) {
                }
            }
        }

        try {
            mMessages = getGmailMsgs(serverFolder, "");

        } catch (Exception e) {
            return RESULT_ERR_ON_GET_LABELS_MSG;
        }

        AxDebug.warn(TAG, "Run " + serverFolder + "(" + mCallbackActions.getCallbackName() + ") start");
        AxDebug.info(MyGmailSyncCallback.TAG, "Nbr Of Server Msgs=" + mMessages.size());
        AxDebug.info(MyGmailSyncCallback.TAG, "Nbr Of Device Msgs=" + mDeviceMsgs.size());
        if (mMessages.size() == 0 && mDeviceMsgs.size() == 0)
            return 0;

        // prepare for device-deleted Msg(s)
        int deviceDeleted = 0;
        for (ContentValues cv : mDeviceMsgs) {
            String lastAction = cv.getAsString("LastAction");
            cv.put(DEVICE_IS_DELETED, lastAction != null && lastAction.equals("D"));
            if (cv.getAsBoolean(DEVICE_IS_DELETED))
                deviceDeleted++;
        }

        AxDebug.info(MyGmailSyncCallback.TAG, "Nbr of Deleted Msgs (in Device)=" + deviceDeleted);
        if (mGmailAsyncTask.isCancelled()) // User cancels
            return 1;

        int       result;
        try {
            this.serverFolder = serverFolder;
            result = sync5Analysis();
        }
        catch (Exception e) {
            e.printStackTrace();
            return RESULT_ERR_ON_ANALYSIS;
        }

        if (result != 0)
            return result;

        return 0;
    }

    // Compares each server message with the device records (matched by UUID and modify date)
    // and copies or deletes in the needed direction; the counters record which case was taken.
    private int sync5Analysis() throws MessagingException, IOException {
        final int [] counter = {0,0,0,0,0,0,0,0,0,0,0,0};
        for (int i = 0; i < 12; i++)
            counter[i] = 0;

        this.errorLabel = "";
        float section = mSectionPerc / mMessages.size();
        for (Message msg : mMessages) {
            mPercentage += section;
            mGmailAsyncTask.doProgress(mPercentage);
            if (mGmailAsyncTask.isCancelled()) // force to drop off very soon
                return 1;

            Message currMsg = msg;
            if (currMsg.getRaw() == null) {
                currMsg = mGmail.users().messages().get("me", msg.getId()).setFormat("raw").execute();
            }

            MimeMessage mailMsg = MyGmailHelper.message2mimeMessage(currMsg);
            String uuid = getMsgHeader(mailMsg, HEADER_MSG_ID);
            String modifyDateS = getMsgHeader(mailMsg, HEADER_MSG_MODIFY_DATE);

            // Note: server deleted does exist
            boolean serverDeleted = currMsg.getLabelIds().contains(trashLabelId) ||
                    getMsgHeader(mailMsg, HEADER_MSG_DELETED).equals("Y");

            // Receive notepad message passing color checking first
            if (serverFolder.equals(bmNoteFolder)) {
                String gmailMsgColor = getMsgHeader(mailMsg, HEADER_MSG_COLOR);
                if (!gmailMsgColor.equals("") && Integer.parseInt(gmailMsgColor) >= MyTool.getTabColorLength()) {
                    AxDebug.error(MyGmailSyncCallback.TAG, "Color index");
                    continue;
                }
            }

            if (uuid.equals("")) { // message added manually in server
                if (serverDeleted)
                    continue;

                if (!runServerToDeviceMsg(currMsg, true, false, true))
                    continue;

                AxDebug.debug(MyGmailSyncCallback.TAG, ".....case 4...New manually add record in server failure");
                counter[4] += 1;
                continue;
            }

            boolean inDevice = false;
            for (ContentValues cv : mDeviceMsgs) {
                if (!uuid.equals(getDeviceUUID(cv))) {
                    if (serverFolder.equals(bmConfigFolder)) { // config is compared even without matching UUID
                        String deviceModifyDate = cv.getAsString("ModifiedDate");
                        if (TextUtils.isEmpty(deviceModifyDate)) {
                            runServerToDeviceMsg(currMsg, false, true, false);
                            AxDebug.debug(MyGmailSyncCallback.TAG, ".....case 3...server updated than device [server2device]");
                            counter[3] += 1;
                            cv.put(DEVICE_STATE_KEY, DEVICE_STATE_HANDLED);
                            inDevice = true;

                        } else {
                            int configCompare = (modifyDateS == null) ? 1 : deviceModifyDate.compareTo(modifyDateS);
                            if (configCompare < 0) {
                                runServerToDeviceMsg(currMsg, true, false, true);
                                AxDebug.debug(MyGmailSyncCallback.TAG, ".....case 3...server updated than device [server2device]");
                                counter[3] += 1;
                                cv.put(DEVICE_STATE_KEY, DEVICE_STATE_HANDLED);

                            } else {
                                runTrueDeleteServerMsg(currMsg);
                                runDeviceToServer(cv);
                                AxDebug.debug(MyGmailSyncCallback.TAG, ".....case 2...device updated than server [device2server]");
                                counter[2] += 1;
                                cv.put(DEVICE_STATE_KEY, DEVICE_STATE_HANDLED);
                            }
                        }
                    }
                    continue;
                }

                inDevice = true;
                if (!mIsSyncLatestOnly) {
                    if (serverDeleted) { // server forced to delete
                        if (cv.getAsBoolean(DEVICE_IS_DELETED)) { // Both server and device are deleted
                            AxDebug.debug(MyGmailSyncCallback.TAG, ".....case 11..server deleted;device deleted [DeleteBoth]");
                            runDeleteDeviceAndServer(currMsg, cv, "LS");
                            counter[11] += 1;
                            cv.put(DEVICE_STATE_KEY, DEVICE_STATE_HANDLED);
                            break;

                        } else { // device is not deleted yet
                            runDeleteDevice(cv);
                            AxDebug.debug(MyGmailSyncCallback.TAG, ".....case 7...server deleted;device exists [DoDeleteDevice]");

                            counter[7] += 1;
                            cv.put(DEVICE_STATE_KEY, DEVICE_STATE_HANDLED);
                            break;
                        }
                    }

                    if (cv.getAsBoolean(DEVICE_IS_DELETED)) {
                        runSoftDeleteServerMsg(currMsg);
                        AxDebug.debug(MyGmailSyncCallback.TAG, ".....case 6...server exists;device deleted [DoSoftDelete]");

                        counter[6] += 1;
                        cv.put(DEVICE_STATE_KEY, DEVICE_STATE_HANDLED);
                        break;
                    }
                }

                // State: Server CANNOT deleted at this MOMENT
                boolean sameModifyDate = true;
                String modifyDateM = cv.getAsString("ModifiedDate");
                int compareResult = (modifyDateS == null) ? 1 : modifyDateM.compareTo(modifyDateS);
                if (compareResult != 0) {
                    sameModifyDate = false;
                }

                if (sameModifyDate) { // same record, match UuId and same time
                    counter[1] += 1;
                    cv.put(DEVICE_STATE_KEY, DEVICE_STATE_HANDLED);

                } else {
                    if (compareResult > 0) { // case 2 device-updated than server
                        runTrueDeleteServerMsg(currMsg);

                        runDeviceToServer(cv);
                        AxDebug.debug(MyGmailSyncCallback.TAG, ".....case 2...device updated than server [device2server]");

                        counter[2] += 1;
                        cv.put(DEVICE_STATE_KEY, DEVICE_STATE_HANDLED);

                    } else { // case 3 server updated than device
                        if (serverFolder.equals(bmConfigFolder)) {
                            runServerToDeviceMsg(currMsg, true, false, true);

                        } else {
                            runServerToDeviceMsg(currMsg, false, true, false);
                        }

                        AxDebug.debug(MyGmailSyncCallback.TAG, ".....case 3...server updated than device [server2device]");
                        counter[3] += 1;
                        cv.put(DEVICE_STATE_KEY, DEVICE_STATE_HANDLED);
                    }
                }
                break;
            } // inner for-loop of devices*******************************************************************

            if (!mIsSyncLatestOnly && !inDevice) { // handle server item if no such UUID in device
                if (serverDeleted) { // case 10 - server deleted; no such device
                    AxDebug.debug(MyGmailSyncCallback.TAG, ".....case 10...server deleted;device miss [NoAction]");
                    runDeleteDeviceAndServer(currMsg, null, "S");
                    counter[10] += 1;
                } else {
                    AxDebug.debug(MyGmailSyncCallback.TAG, ".....case 5...server exists;device miss [server2device]");
                    if (serverFolder.equals(bmConfigFolder))
                        runServerToDeviceMsg(currMsg, true, false, true);
                     else
                        runServerToDeviceMsg(currMsg, false, false, false);
                    counter[5] += 1;
                }
            }
        } // outer for-loop of server records**************************************************************

        errorLabel += "_SC_";
        AxDebug.info(MyGmailSyncCallback.TAG, "Loop server completed !");
        for (ContentValues cv : mDeviceMsgs) {
            if (cv.containsKey(DEVICE_STATE_KEY) && cv.getAsInteger(DEVICE_STATE_KEY) != null)
                ;

            else if (cv.getAsBoolean(DEVICE_IS_DELETED)) {
                AxDebug.debug(MyGmailSyncCallback.TAG, ".....case 9...server miss; device deleted [NoAction]");
                runDeleteDeviceAndServer(null, cv, "L");
                counter[9] += 1;
                cv.put(DEVICE_STATE_KEY, DEVICE_STATE_HANDLED);

            } else {
                AxDebug.debug(MyGmailSyncCallback.TAG, ".....case 7...server miss; device exists [device2server]");
                runDeviceToServer(cv);
                counter[7] += 1;
                cv.put(DEVICE_STATE_KEY, DEVICE_STATE_HANDLED);
            }
        }

        errorLabel += "_DC_";
        AxDebug.info(MyGmailSyncCallback.TAG, "Counter [0]=" + counter[0]);
        AxDebug.info(MyGmailSyncCallback.TAG, "Counter [1]=" + counter[1] + " Srv exist; Dev exist (No Action)");
        AxDebug.info(MyGmailSyncCallback.TAG, "Counter [2]=" + counter[2] + " Srv exist; Dev update (L->S)");
        AxDebug.info(MyGmailSyncCallback.TAG, "Counter [3]=" + counter[3] + " Srv update; Dev exist (S->L)");
        AxDebug.info(MyGmailSyncCallback.TAG, "Counter [4]=" + counter[4] + " Srv exist; Dev miss (S->L)");
        AxDebug.info(MyGmailSyncCallback.TAG, "Counter [5]=" + counter[5] + " Srv update; Dev miss (S->L)");

        AxDebug.info(MyGmailSyncCallback.TAG, "Counter [6]=" + counter[6] + " Srv exist/update; Dev deleted (S SoftDel)");
        AxDebug.info(MyGmailSyncCallback.TAG, "Counter [7]=" + counter[7] + " Srv miss; Dev exist/update(L->S)");
        AxDebug.info(MyGmailSyncCallback.TAG, "Counter [8]=" + counter[8] + " Srv delete; Dev exist/update(L Del)");

        AxDebug.info(MyGmailSyncCallback.TAG, "Counter [9]="  + counter[9] + " Srv miss; Dev delete (Del if expire)");
        AxDebug.info(MyGmailSyncCallback.TAG, "Counter [10]=" + counter[10] + " Srv delete; Dev miss (Del if expire)");
        AxDebug.info(MyGmailSyncCallback.TAG, "Counter [11]=" + counter[11] + " Srv delete; Dev delete (Del if expire)");

        AxDebug.warn(MyGmailSyncCallback.TAG, "Run (" + mCallbackActions.getCallbackName() + ") completed");
        return 0;
    }

    private int sync6DeleteSyncControlMsg() {
        return trashMsg(mSyncControlMsgId);
    }

    private int sync7CreateLastSync() {
        String generatedId = AxTools.getPrefStr("prefSyncSysUid", ""); // device's unique Id
        if (TextUtils.isEmpty(generatedId)) {
            generatedId = MyApp.getGlobalID();
            AxTools.setPrefStr("prefSyncSysUid", generatedId);
        }

        String currTime = MyDB.getCurrentTime(); // current time -- timestamp
        final String lastMailSubject = LAST_SYNC_SUBJECT_PREFIX + currTime + " " + generatedId;
        AxTools.setPrefStr("prefSyncSysTimeStamp", currTime); // save timestamp in local device

        // Remove old LastSync Msgs in server
        List<Message> messages = null;
        try {
            messages = getGmailMsgs(bmFolder, "subject:" + LAST_SYNC_SUBJECT_PREFIX);

        } catch (Exception ex) {}

        // Replace the old LastSync messages with a new one
        try {
            if (messages != null) {
                for (int j = 0; j < messages.size(); j++) {
                    trashMsg(messages.get(j).getId());
                }
            }

            insertMsg(createMsgSysLastTime(lastMailSubject), bmFolder);
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }

        return 0;
    }

    // | | | | | | | | | | | | | | | | | | | | | | | | | | | | | | | | | | | |
    // function-Callbacks:: Bookmarks * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    private final CallbackActions callbackConfig = new CallbackActions() {
        @Override
        public String getCallbackName() {
            return "Config";
        }

        @Override
        public void deleteRecord(long msgId) { return; } // intentionally

        @Override
        public ContentValues getLastRecord() {
            List<ContentValues> records = getLocalRecords();
            if (records.size() < 1)
                return null;

            return records.get(0);
        }

        @Override
        public List<ContentValues> getLocalRecords() {
            List<ContentValues> list = new ArrayList<>();
            Map<String, ?> prefsMap = AxTools.getPrefAll(); // save in default-Preference
            ContentValues cv = new ContentValues();
            cv.put("Type", "All");
            cv.put("MsgID", CONFIG_EMAIL_ID);
            cv.put("ModifiedDate", AxTools.getPrefStr("prefWaitSyncDate", ""));
            String globalId = AxTools.getPrefStr("prefSyncConfigGlobalID", MyApp.getGlobalID());
            globalId = TextUtils.isEmpty(globalId) ? MyApp.getGlobalID() : globalId;
            cv.put("GlobalID", globalId);
            cv.put("LastAction", "A");

            String syncFieldColors = "";
            for (Map.Entry<String, ?> config : prefsMap.entrySet()) {
                String key = config.getKey();
                if (key.startsWith("syncColor_") ||
                    key.equalsIgnoreCase("prefListenOkList") ||
                    key.equalsIgnoreCase("prefListenOkDate"))
                    syncFieldColors += (syncFieldColors.equals("") ? "" : DELIMITER_ROW) +
                            config.getKey().toString() + DELIMITER_FIELD + config.getValue().toString();
            }
            cv.put("Color", syncFieldColors);
            list.add(cv);
            return list;
        }

        @Override
        public void onCopyLocalToServer(ContentValues record, String serverFolder)
                throws MessagingException {
            MimeMessage mimeMsg = createMsgConfig(record);
            final Message gmailMsg = MyGmailHelper.mimeMessage2Message(mimeMsg, serverFolder);
            try {
                Message message = mGmail.users().messages().insert("me", gmailMsg).execute();

            } catch (IOException e) {
                e.printStackTrace();
                throw new MessagingException("insert config", e);
            }
            AxTools.setPrefStr("prefWaitSyncConfig", "N");
        }

        @Override
        public boolean onCopyServerToLocal(MimeMessage mailMimeMessage, String subject, String content,
                                        String modifyDate, List<Attachment> attachments,
                                        String gmailMsgId, boolean isDeleteServerCopy) {
            final String[] sysSettings = content.split(DELIMITER_ROW);
            boolean existSetting = false;
            for (String item : sysSettings) {
                String[] configData = item.split(DELIMITER_FIELD);
                if (configData[0].startsWith("syncColor_")) {
                    if (configData.length >= 2) {
                        AxTools.setPrefStr(configData[0], configData[1]);
                        existSetting = true;
                    }

                } else if (configData[0].equalsIgnoreCase("prefListenOkList") ||
                            configData[0].equalsIgnoreCase("prefListenOkDate")) {
                    if (configData.length >= 2) {
                        AxTools.setPrefStr(configData[0], configData[1]);
                        existSetting = true;
                    }
                }
            }

            AxTools.setPrefStr("prefWaitSyncDate", modifyDate);
            AxTools.setPrefStr("prefWaitSyncConfig", "N");
            AxTools.setPrefStr("prefSyncConfigGlobalID", gmailMsgId);
            if (existSetting)
                AxTools.setPrefStr("prefWaitUpdateTitle", "Y");

            return true;
        }
    };

    private final CallbackActions callbackTask = new CallbackActions() {

        @Override
        public String getCallbackName() {
            return "GTask";
        }

        @Override
        public void deleteRecord(long msgId) {
            final String sql = " DELETE FROM GTask WHERE _id = " + msgId;
            SQLiteDatabase dbRw = TxContentProvider.getGTaskDbDatabase(mContext);
            dbRw.execSQL(sql);
        }

        @Override
        public ContentValues getLastRecord() {
            return MyDB.getDB().getLastInsertRecord("GTask", mContext);
        }

        @Override
        public List<ContentValues> getLocalRecords() {
            SQLiteDatabase dbR = TxContentProvider.getGTaskDbDatabase(mContext);
            final String sqlGetTasks = " SELECT * FROM GTask ORDER BY ModifiedDate DESC";
            Cursor instances = dbR.rawQuery(sqlGetTasks, null);
            List<ContentValues> tasks = MyDB.cursor2ContentValues(instances, sqlGetTasks);
            return tasks;
        }

        @Override
        public void onCopyLocalToServer(ContentValues record, String targetFolder)
                throws MessagingException, IOException {
            MimeMessage mimeMsg = createMsgTask(record);
            Message gmailMsg = MyGmailHelper.mimeMessage2Message(mimeMsg, targetFolder,
                    starredLabelId, unreadLabelId);
            mGmail.users().messages().insert("me", gmailMsg).execute();
        }

        @Override
        public boolean onCopyServerToLocal(MimeMessage mailMimeMessage, String subject, String content,
                                        String modifyDate, List<Attachment> attachments,
                                        String gmailMsgId, boolean isDeleteServerCopy) {
            ContentValues newRecord = new ContentValues();
            if (TextUtils.isEmpty(getMsgHeader(mailMimeMessage, HEADER_MSG_DTSTART))) {
                newRecord.put("dtstart", ExHelper.getNewEventStartTime(mContext, 0, 0));
                newRecord.put("duration", "P1S");
                newRecord.put("dtend", (String)null);
                newRecord.put("eventColor", 0);
                newRecord.put("calendar_color", 0);
                newRecord.put("calendar_id", 0);
                if (!subject.startsWith(":::"))
                    subject = ":::" + subject;

                newRecord.put("title", subject);

                EventModel model = new EventModel();
                model.mDescription = "";
                model.mTaskLogs.add(new TxTaskJson.TaskLog(AxTools.removeAllHtmlBracket(content).trim(), 0.0, false));
                String desc = TxTaskJson.copyEventModelToDescField(model);

                newRecord.put("description", desc);
                newRecord.put("GlobalID", MyApp.getGlobalID());
                newRecord.put("eventTimezone", "UTC");
                newRecord.put("typeIndex", 0);
                newRecord.put("ModifiedDate", MyDB.getCurrentTime());
                newRecord.put("LastAction", "A");

            } else {
                newRecord.put("dtstart", Long.parseLong(getMsgHeader(mailMimeMessage, HEADER_MSG_DTSTART)));
                newRecord.put("duration", getMsgHeader(mailMimeMessage, HEADER_MSG_DURATION));
                try {
                    newRecord.put("dtend", Long.parseLong(getMsgHeader(mailMimeMessage, HEADER_MSG_DTEND)));
                } catch (Exception ex) { // end time is optional
                    newRecord.put("dtend", ( String ) null);
                }

                newRecord.put("eventColor", getValidLong(mailMimeMessage, HEADER_MSG_COLOR));
                newRecord.put("calendar_color", getValidLong(mailMimeMessage, HEADER_MSG_CALENDAR_COLOR));
                newRecord.put("calendar_id", getValidLong(mailMimeMessage, HEADER_MSG_TOPIC));
                newRecord.put("title", subject);
                newRecord.put("description", content);
                newRecord.put("GlobalID", gmailMsgId);
                newRecord.put("eventTimezone", getMsgHeader(mailMimeMessage, HEADER_MSG_TIMEZONE));
                newRecord.put("_id", getMsgHeader(mailMimeMessage, HEADER_MSG_EVENT_ID));
            }

            TxContentProvider.TxDb instances = TxContentProvider.getGTaskDbInstance(mContext);
            if (isDeleteServerCopy) {
                String sql = "SELECT _id from GTask WHERE GlobalID = ? ";
                SQLiteDatabase db = instances.getWritableDatabase();
                Cursor cur = db.rawQuery(sql, new String[] { gmailMsgId });
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        cur.moveToFirst();
                        int index = cur.getColumnIndex("_id");
                        if (index >= 0) {
                            long id = cur.getLong(index);
                            instances.updateTask(String.valueOf(id), newRecord, null, null);
                        }
                    }

                    cur.close();
                } else {
                    AxDebug.fix(this, "Copy Server to Local error; GlobalId=" + gmailMsgId);
                }

            } else {
                instances.addNewTask(newRecord);
            }

            return true;
        }
    };

    private final CallbackActions callbackNote = new CallbackActions() {

        @Override
        public String getCallbackName() {
            return "Notepad";
        }

        @Override
        public void deleteRecord(long msgId) {
            MyDB.getDB().deleteNotepad(msgId);
        }

        @Override
        public ContentValues getLastRecord() {
            return MyDB.getDB().getNotepadLastRecord();
        }

        @Override
        public List<ContentValues> getLocalRecords() {
            return MyDB.getDB().getNotepadRecordByDate();
        }

        @Override
        public void onCopyLocalToServer(final ContentValues record, String serverFolder)
                throws MessagingException, IOException {
            insertMsg(createMsgNote(record), serverFolder);
        }

        @Override
        public boolean onCopyServerToLocal(final MimeMessage mailMimeMessage, String subject,
                                        final String content, final String modifyDate,
                                        final List<Attachment> attachments,
                                        final String uuid, final boolean isDeleteServerCopy) {
            int colorIndex;
            String colorStr = "";
            try {
                colorStr = getMsgHeader(mailMimeMessage, HEADER_MSG_COLOR);
                colorIndex = Integer.parseInt(colorStr);

            } catch (Exception ex) {
                colorIndex = CxFunc.getColorIndex(subject);
                colorIndex = colorIndex == -1 ? 0 : colorIndex;
                AxDebug.error(MyGmailSyncCallback.TAG, "ColorError_" + colorStr + ex.getMessage());
            }

            final String type = getMsgHeader(mailMimeMessage, HEADER_MSG_TYPE);
            if (isDeleteServerCopy) {
                long msgId = MyDB.getDB().getNotepadMsgID(uuid);
                MyDB.getDB().updateNotepadRecordOnSync(uuid, msgId, colorIndex, type,
                    modifyDate, mailMimeMessage, content, attachments);

            } else {
                MyDB.getDB().insertNotepadRecord(uuid, colorIndex, type, modifyDate,
                        mailMimeMessage, content, attachments);
            }

            AxDebug.debug(MyGmailSyncCallback.TAG, "###ToDevice:IsReplaceCopy:" +
                    (isDeleteServerCopy ? "Y," : "N,") +
                    content.substring(0, Math.min(30, content.length())));
            return true;
        }
    };

    private final CallbackActions callbackStar = new CallbackActions() {

        @Override
        public String getCallbackName() {
            return "Star";
        }

        @Override
        public void deleteRecord(long msgId) {
            MyDB.getDB().deleteStarRecord(msgId);
        }

        @Override
        public ContentValues getLastRecord() {
            return MyDB.getDB().getStarLastRecord();
        }

        @Override
        public List<ContentValues> getLocalRecords() {
            return MyDB.getDB().getStarRecordsByDate();
        }

        @Override
        public void onCopyLocalToServer(final ContentValues record, String serverFolder)
                throws MessagingException, IOException {
            insertMsg(createMsgStar(record), serverFolder);
        }

        @Override
        public  boolean onCopyServerToLocal(final MimeMessage mailMimeMessage, String subject,
                                            final String content, final String modifyDate,
                                            final List<Attachment> attachments,
                                            final String uuid, final boolean isDeleteServerCopy) {

            MyEBCV ebcv = MyEBCV.createEbcvFromString(subject, true);
            if (ebcv == null)
                return false;

            String scriptureBook = MyDB.getDB().getBookAbbrev(ebcv);
            String scripture = MyDB.getDB().getScriptureContent(ebcv);
            if (scripture.equals("")) {
                String versionName = MyDB.getEditionName(ebcv.edition);
                scripture = String.format(mContext.getResources().getString(R.string.ShopStateNotInstall), versionName);
            }

            final String starredName = getMsgHeader(mailMimeMessage, HEADER_MSG_DATE);
            if (isDeleteServerCopy) {
                long msgId = MyDB.getDB().getStarMsgID(uuid);
                MyDB.getDB().updateStarRecord(uuid, msgId, starredName,
                        modifyDate, scripture, content);

            } else {
                MyDB.getDB().insertStarRecord(uuid, starredName, modifyDate, ebcv,
                        scriptureBook, scripture, content);
            }
            return true;
        }
    };

    private final CallbackActions callbackVerse = new CallbackActions() {

        @Override
        public String getCallbackName() {
            return "MyVerse";
        }

        @Override
        public void deleteRecord(long msgId) {
            MyDB.getDB().deleteMyVerseRecord(msgId);
        }

        @Override
        public ContentValues getLastRecord() {
            return MyDB.getDB().getMyVerseLastRecord();
        }

        @Override
        public List<ContentValues> getLocalRecords() {
            return MyDB.getDB().getMyVerseRecordsByDate();
        }

        @Override
        public void onCopyLocalToServer(final ContentValues record, String serverFolder)
                throws MessagingException, IOException {
            insertMsg(createMsgVerse(record), serverFolder);
        }

        @Override
        public boolean onCopyServerToLocal(final MimeMessage mailMimeMessage, String subject,
                                        final String content, final  String modifyDate,
                                        final List<Attachment> attachments,
                                        final String uuid, final boolean isDeleteServerCopy) {
            final String markedDate = getMsgHeader(mailMimeMessage, HEADER_MSG_DATE);

            String verseDevotionType, verseDevotionDate;
            int indexOfTypeAndDate = subject.indexOf(",");
            if (indexOfTypeAndDate <= 0)
                return false;

            verseDevotionType = subject.substring(0, indexOfTypeAndDate).trim();
            verseDevotionDate = subject.substring(indexOfTypeAndDate + 1).trim();
            if (verseDevotionType.trim().equals("") || verseDevotionDate.trim().equals(""))
                return false;

            MyEBCV ebcv = MyEBCV.createEbcvFromString(content, true);
            if (ebcv == null)
                return false;

            if (isDeleteServerCopy) {
                long msgId = MyDB.getDB().getMyVerseMsgID(uuid);
                MyDB.getDB().updateMyVerseRecord(uuid, msgId, markedDate, modifyDate,
                        ebcv, verseDevotionType, verseDevotionDate, "",
                        MyDB.getDB().getScriptureContent(ebcv));
            } else {
                MyDB.getDB().insertMyVerseRecord(uuid, markedDate, modifyDate, ebcv,
                        verseDevotionType, verseDevotionDate, "",
                        MyDB.getDB().getScriptureContent(ebcv));
            }
            return true;
        }
    };

    // Msg-gmail received from server
    // function-Mail-@Runtime * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    private void runDeviceToServer(ContentValues cv) throws MessagingException, IOException {
        this.errorLabel = "runDeviceToServer";
        mCallbackActions.onCopyLocalToServer(cv, serverFolder);
    }

    private void runDeleteDeviceAndServer(Message serverMsg, ContentValues deviceRecord, String autoDeletedFrom) {
        boolean isDeviceDeleteAllowed;
        boolean isServerDeleteAllowed;

        switch (autoDeletedFrom) {
            case "L": // Server's record miss
                Calendar lastAction = MyDB.getCurrentTimeByString(deviceRecord.getAsString("ModifiedDate"));
                isServerDeleteAllowed = false;
                isDeviceDeleteAllowed = myCalendar.compareTo(lastAction) > 0;
                break;

            case "LS": // Both server and local are deleted
                String deviceDeletedTime = deviceRecord.getAsString("ModifiedDate");
                String serverDeletedTime = getMsgHeader(MyGmailHelper.message2mimeMessage(serverMsg),
                        HEADER_MSG_MODIFY_DATE);
                Calendar deviceDeleted = MyDB.getCurrentTimeByString(deviceDeletedTime);
                Calendar serverDeleted = MyDB.getCurrentTimeByString(serverDeletedTime);
                isDeviceDeleteAllowed = myCalendar.compareTo(deviceDeleted) > 0
                        && myCalendar.compareTo(serverDeleted) > 0;
                isServerDeleteAllowed = myCalendar.compareTo(deviceDeleted) > 0
                        && myCalendar.compareTo(serverDeleted) > 0;
                break;

            case "S": // Device's record miss
                String lastModify = getMsgHeader(MyGmailHelper.message2mimeMessage(serverMsg),
                        HEADER_MSG_MODIFY_DATE);
                Calendar serverLastModify = MyDB.getCurrentTimeByString(lastModify);
                isServerDeleteAllowed = myCalendar.compareTo(serverLastModify) > 0;
                isDeviceDeleteAllowed = false;
                break;

            default:
                isServerDeleteAllowed = false;
                isDeviceDeleteAllowed = false;
                break;
        }

        try {
            if (isServerDeleteAllowed && trashMsg(serverMsg.getId()) != 0) {
                throw new MessagingException("trash issues");
            }

        } catch (MessagingException e) {
            this.errorLabel = "runDeleteServermsg:";
            e.printStackTrace();
        }

        if (isDeviceDeleteAllowed) {
            long Id = deviceRecord.containsKey("MsgID") ?
                    deviceRecord.getAsLong("MsgID") :
                    deviceRecord.getAsLong("_id");
            mCallbackActions.deleteRecord(Id);
        }
    }

     private void runDeleteDevice(ContentValues cv) {
         long id = cv.containsKey("MsgID") ?
	             cv.getAsLong("MsgID") : cv.containsKey("_id") ?
                 cv.getAsLong("_id") : 0L;

        mCallbackActions.deleteRecord(id);
     }

    private boolean runServerToDeviceMsg(Message msg, boolean isForceUpdate,
                                         boolean updateByIdOnly, boolean sendRepository) throws MessagingException, IOException {
        List<Attachment> attachments = new ArrayList<>();
        MimeMessage mailMimeMessage = MyGmailHelper.message2mimeMessage(msg);
        final String modifyDate = getMsgHeader(mailMimeMessage, HEADER_MSG_MODIFY_DATE);
        String msgBody = "";
        String msgUuid = isForceUpdate ? "" : getMsgHeader(mailMimeMessage, HEADER_MSG_ID);
        String title = "";
        Object msgContent = "";
        try {
            title = mailMimeMessage.getSubject();

            // the content is read only when the subject could be read
            try {
                msgContent = mailMimeMessage.getContent();
                if (isForceUpdate && TextUtils.isEmpty(title))
                    return true;

            } catch (Exception ex) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }

        final boolean isAlternative = mailMimeMessage.getContentType().toUpperCase(Locale.US).contains("MULTIPART/ALTERNATIVE");
        this.errorLabel = "runServerToDeviceMsg:MimeMultipart";
        if (msgContent instanceof String) {
            msgBody = (String) msgContent;

        } else if (msgContent instanceof MimeMultipart) {
            MimeMultipart multipart = (MimeMultipart) msgContent;
            for ( int i = 0; i < multipart.getCount(); i++) {
                BodyPart bodyPart = multipart.getBodyPart(i);
                MimeBodyPart mimeBodyPart = (MimeBodyPart) bodyPart;
                String disposition = bodyPart.getDisposition();
                if (disposition != null && disposition.equalsIgnoreCase(MimeBodyPart.ATTACHMENT)) {
                    InputStream is = bodyPart.getDataHandler().getInputStream();
                    Bitmap bitmap = AxGraphics.getBitmapUponDevicePixels(is);
                    if (bitmap != null)
                        attachments.add(new Attachment(Attachment.IMAGE, (AxGraphics.bitmapToByte(bitmap))));
                    else
                        msgBody += "<File Error>";

                } else if (isAlternative && mimeBodyPart.getContentType().toUpperCase(Locale.US).contains("TEXT/PLAIN"))
                    ;

                else {
                    Object beCx = bodyPart.getContent();
                    msgBody += beCx instanceof String ? beCx : "";
                }
            }
        }

        boolean serverMsgTransferred = mCallbackActions.onCopyServerToLocal(mailMimeMessage, title, msgBody,
                modifyDate, attachments, msgUuid, updateByIdOnly);
        if (serverMsgTransferred) {
            if (isForceUpdate) {
                errorLabel = "setDelete";
                AxDebug.debug(TAG, "InvalidMsgID;DeleteServerCopy");
                runTrueDeleteServerMsg(msg);
            }

            if (sendRepository) {
                errorLabel = "getLastRecord";
                ContentValues lastRecord = mCallbackActions.getLastRecord();
                if (lastRecord != null)
                    mCallbackActions.onCopyLocalToServer(lastRecord, serverFolder);
            }
        }

        return serverMsgTransferred;
    }

    private void runTrueDeleteServerMsg(Message msg) { // mMessages side
        if (trashMsg(msg.getId()) != 0)
            errorLabel = "runTrueDeleteServermsg:";
    }

    private void runSoftDeleteServerMsg(Message msg) { // mMessages side
        try {
            MimeMessage mailMimeMessage = MyGmailHelper.message2mimeMessage(msg);
            MimeMessage updateServerMimeMessage = new MimeMessage(mailMimeMessage); // re-created
            updateServerMimeMessage.setHeader(HEADER_MSG_DELETED, "Y");
            if (updateServerMimeMessage.isSet(Flags.Flag.FLAGGED)) // clear the star flag
                updateServerMimeMessage.setFlag(Flags.Flag.FLAGGED, false);

            String deletedSubject = updateServerMimeMessage.getSubject();
            if (!deletedSubject.startsWith(mDeletedWord))
                updateServerMimeMessage.setSubject(mDeletedWord + deletedSubject);

            updateServerMimeMessage.saveChanges();

            insertMsg(updateServerMimeMessage, serverFolder);
            if (trashMsg(msg.getId()) != 0) { // old message is replaced by the soft-deleted copy
                throw new MessagingException("trash issues");
            }

        } catch (MessagingException e) {
            this.errorLabel = "runSoftDeleteServermsg:";
            e.printStackTrace();

        } catch (IOException e) {
            this.errorLabel = "runSoftInsertOldServermsg:";
            e.printStackTrace();
        }
    }

    // function-Mail-Create/Modify * * * * * *


    private MimeMessage createMsgConfig(final ContentValues record) throws MessagingException {
        this.errorLabel = "createConfigMsg";
        return createMsg("Config", record, "Configuration Mail", record.getAsString("Color"));
    }

    private MimeMessage createMsgNote(final ContentValues record) throws MessagingException {
        this.errorLabel = "createNoteMsg";
        final String colorKey = MyTool.getColorTitlePrefKeyByIndex(record.getAsInteger("Color"));
        return createMsg("Note", record, AxTools.getPrefStr(colorKey, ""), record.getAsString("Content"));
    }

    private MimeMessage createMsgStar(final ContentValues record) throws MessagingException {
        this.errorLabel = "createStarMsg";
        final MyEBCV starredEbcv = MyEBCV.createEbcvFromContentValues(record);
        final String subject = MyEBCV.getEbcvDisplay(starredEbcv, true);
        return createMsg("Star", record, subject, record.getAsString("Note"));
    }

    private MimeMessage createMsgVerse(final ContentValues record) throws MessagingException {
        this.errorLabel = "createVerseMsg";
        final MyEBCV markedEbcv = MyEBCV.createEbcvFromContentValues(record);
        String subject = record.getAsString("Type") + "," + record.getAsString("Key");
        String body = record.getAsString("Content") + MyEBCV.getEbcvDisplay(markedEbcv, true);
        return createMsg("Verse", record, subject, body);
    }

    private MimeMessage createMsgTask(final ContentValues record) throws MessagingException {
        this.errorLabel = "createTaskMsg";
        String subject = record.getAsString("title");
        String body = record.getAsString("description");
        return createMsg("Task", record, subject, body);
    }

    private MimeMessage createMsgSysEmail(int msgId, String subject) {
        try {
            this.errorLabel = "createSyncMsg";
            Properties props = new Properties();
            Session session = Session.getDefaultInstance(props, null);

            // Create a new mail message
            MimeMessage massage = new MimeMessage(session);
            massage.setHeader(HEADER_MSG_ID, String.valueOf(msgId));
            InternetAddress mailAddress = new InternetAddress(mSyncEmailAccount);
            massage.setFrom(mailAddress);
            massage.setRecipient(javax.mail.Message.RecipientType.TO, mailAddress);
            massage.setSentDate(new Date());
            massage.setSubject(subject, "utf-8");

            Multipart content = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();
            body.setContent("", "text/html; charset=utf-8");
            content.addBodyPart(body);
            massage.setContent(content);
            massage.setFlag(Flags.Flag.FLAGGED, true);
            massage.setHeader(HEADER_MSG_DELETED, "N");
            massage.saveChanges();
            return massage;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private MimeMessage createMsgSysWip() {
        return createMsgSysEmail(SYS_WIP_EMAIL_ID, CONTROL_SYNC_SUBJECT_PREFIX + "Do not delete this mail. It is for Cydelin Sync.");
    }

    private MimeMessage createMsgSysLastTime(String subject) {
        return createMsgSysEmail(SYS_LAST_EMAIL_ID, subject);
    }


    // Common-function-Mail * * * * * *

    private MimeMessage createMsg(String type, final ContentValues record,
                                  String subject, String body) throws MessagingException {
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);

        // Create a new mail message
        MimeMessage massage = new MimeMessage(session);
        massage.setHeader(HEADER_MSG_ID, getDeviceUUID(record));

        if (TextUtils.isEmpty(record.getAsString("ModifiedDate")))
            massage.setHeader(HEADER_MSG_MODIFY_DATE, MyDB.getCurrentTime());
        else
            massage.setHeader(HEADER_MSG_MODIFY_DATE, record.getAsString("ModifiedDate"));

        if (type.equalsIgnoreCase("Note")) {
            massage.setHeader(HEADER_MSG_COLOR, record.getAsInteger("Color").toString());
            massage.setHeader(HEADER_MSG_CREATE_DATE, record.getAsString("CreatedDate"));
            massage.setHeader(HEADER_MSG_TYPE, record.getAsString("Type"));

        } else if (type.equalsIgnoreCase("Task")) {
            massage.setHeader(HEADER_MSG_EVENT_ID, record.getAsInteger("_id").toString());

            massage.setHeader(HEADER_MSG_TOPIC, record.getAsString("calendar_id"));
            massage.setHeader(HEADER_MSG_DTSTART, record.getAsLong("dtstart").toString());

            if (record.getAsLong("dtend") == null) {
                massage.setHeader(HEADER_MSG_DTEND, "");

            } else {
                massage.setHeader(HEADER_MSG_DTEND, record.getAsLong("dtend").toString());
            }

            massage.setHeader(HEADER_MSG_DURATION, record.getAsString("duration"));
            massage.setHeader(HEADER_MSG_TIMEZONE, record.getAsString("eventTimezone"));

            if (record.getAsLong("eventColor") == null) {
                massage.setHeader(HEADER_MSG_COLOR, "");

            } else {
                massage.setHeader(HEADER_MSG_COLOR, record.getAsInteger("eventColor").toString());
            }
            if (record.getAsInteger("calendar_color") == null) {
                massage.setHeader(HEADER_MSG_CALENDAR_COLOR, "");

            } else {
                massage.setHeader(HEADER_MSG_CALENDAR_COLOR, record.getAsInteger("calendar_color").toString());
            }


        } else {
            massage.setHeader(HEADER_MSG_DATE, record.getAsString("Date"));
        }

        InternetAddress mailAddress = new InternetAddress(mSyncEmailAccount);
        massage.setFrom(mailAddress);
        massage.setRecipient(javax.mail.Message.RecipientType.TO, mailAddress);
        massage.setSentDate(new Date());
        if (record.getAsString("LastAction").equalsIgnoreCase("D")) {
            massage.setHeader(HEADER_MSG_DELETED, "Y");
            massage.setSubject(mDeletedWord + subject);
        } else {
            massage.setHeader(HEADER_MSG_DELETED, "N");
            massage.setSubject(subject);
        }

        Multipart content = new MimeMultipart();
        MimeBodyPart textBody = new MimeBodyPart();
        textBody.setContent(body, "text/html; charset=utf-8");
        content.addBodyPart(textBody);

        if (type.equalsIgnoreCase("Note")) {
            final List<ContentValues> images = MyDB.getDB().getNotepadImages(record.containsKey("MsgID") ?
                    record.getAsLong("MsgID") : record.getAsLong("_id"), true);
            int index = 0;
            for (ContentValues image : images) {
                index++;
                byte[] bitmapData = image.getAsByteArray("BigData");
                MimeBodyPart imageBody = new MimeBodyPart();
                final String imageName = "image-" + String.valueOf(index) + ".png";
                imageBody.setDisposition(MimeBodyPart.ATTACHMENT);
                imageBody.setFileName(imageName);
                imageBody.setHeader("Content-ID", imageName);
                ByteArrayDataSource imageSource = new ByteArrayDataSource(bitmapData, "image/jpeg");
                imageBody.setDataHandler(new DataHandler(imageSource));
                content.addBodyPart(imageBody);
            }
        }

        massage.setContent(content);
        massage.setFlag(Flags.Flag.FLAGGED, true);

        massage.saveChanges();
        return massage;
    }

    //***********************************************************************************

    private String insertMsg(MimeMessage mimeMessage, String folder) throws IOException {
        final Message msg = MyGmailHelper.mimeMessage2Message(mimeMessage, folder, starredLabelId, unreadLabelId);
        Message message = mGmail.users().messages().insert("me", msg).execute();
        return message.getId();
    }

    // ***********************************************************************************

    private String getDeviceUUID(final ContentValues rec) {
        if (!rec.containsKey("GlobalID"))
            AxDebug.error(TAG, "NoFieldRecord:GlobalID");
        return rec.getAsString("GlobalID");
    }

    private List<Message> getGmailMsgs(String folder, String searchWords) throws Exception {
        try {
            List<Message> msgs;
            List<String> removingList = new ArrayList<>();
            removingList.add(folder);

            msgs = MyGmailHelper.getMessagesByLabels(mGmail, "me", removingList, searchWords);
            return msgs;

        } catch (GoogleJsonResponseException ex) {
            if (ex.getStatusCode() == 403) {
                AxDebug.warn(this, "GmailSync No Permission");
                throw new Exception("403");
            }
        } catch (Exception ex) { // unknown error from any other
        }

        throw new Exception("");
    }

    private String getMsgHeader(MimeMessage mailMimeMessage, String key) {
        try {
            String[] msgHeaders = mailMimeMessage.getHeader(key);
            if (msgHeaders == null || msgHeaders.length == 0)
                return "";

            if (msgHeaders[0] != null)
                return msgHeaders[0];

        }  catch (MessagingException e) {
        }

        return "";
    }

    private long getValidLong(final MimeMessage msg, final String key) {
        final String value = getMsgHeader(msg, key);
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private int trashMsg(final String msgId) {
        try {
            List<String> removeLabelIds = new ArrayList<>();
            removeLabelIds.add(unreadLabelId); // for moving UNREAD or STARRED
            removeLabelIds.add(starredLabelId);
            ModifyMessageRequest mods = new ModifyMessageRequest().setRemoveLabelIds(removeLabelIds);
            mGmail.users().messages().modify("me", msgId, mods).execute();

            mGmail.users().messages().trash("me", msgId).execute();
        } catch (Exception e) {
            return RESULT_ERR_ON_TRASH;
        }

        return 0;
    }

    // The general operation about transferred Data * * * * * * * * * * * * * * * * * * * * * *

	public static class Attachment {
        public static final int IMAGE = 1;

        public final int type;
        public final byte[] data;

        public Attachment(int type, byte[] data) {
            this.type = type; this.data = data;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public enum SyncFolder {
        ALL, VERSE, STAR, NOTE, CONFIG, TASK
    }

    @SuppressWarnings( {"WeakerAccess", "unused"} )
    public static abstract class CallbackActions {
	    public abstract String getCallbackName(); // For debugging or message to the end user
        public abstract void deleteRecord(long msgId);
	    public abstract ContentValues getLastRecord();
        public abstract List<ContentValues> getLocalRecords();
        public abstract void onCopyLocalToServer(final ContentValues record, String serverFolder)
                throws MessagingException, IOException ;
        public abstract boolean onCopyServerToLocal(final MimeMessage msg, String title, final String content,
                                        final String modifyDate, final List<Attachment> attachments,
                                        final String uuid, final boolean isDeleteServerCopy);
    }

}
