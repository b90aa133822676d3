/*
 * Settings screen built on MyBasePref. It binds language, theme, wallpaper, widget style, the
 * old-menu switch, backup reminder days, hint reset, import and export, and handles each change in
 * two stages. First, onPreferenceChange can refuse a value and updates summaries; then
 * onSharedPreferenceChanged acts on the stored key, often by offering a restart. Listeners are
 * attached in onStart and removed in onStop, so onCreate must look up every bound preference
 * before then. Export zips the database and preference folders into the cache, shares the zip and
 * records the time that the static backupRemind later checks. Static BxTopic and ThemeTopic
 * helpers keep per-tab state in separate private preference files.
 */
package org.cydelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyLicense;
import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.cnote.SyncActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyIntListPreference;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

/**
 * Registers itself as both listeners. Only values that onPreferenceChange accepts are stored, so
 * only those reach onSharedPreferenceChanged.
 */
public class GxPref extends MyBasePref implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener {

    /**
     * File name of the export archive. It is written inside the cache Export folder, and its name
     * is the title of the share chooser.
     */
    public static final String BACKUP_ZIP_FILE_NAME = "cydelin.data";
    /**
     * Byte size of both the copy buffer and the BufferedInputStream used for each file added to
     * the zip.
     */
    public static final int BACKUP_FILE_BUFFER = 2048;

    private Preference mResetHint;
    private ListPreference mLang;
    private MyIntListPreference mTheme;
    private MyIntListPreference mWallpaper;
    private MyIntListPreference mWidgetStyle;
    private Preference mExportData;
    private Preference mImportData;
    private CheckBoxPreference mShowOldMenu;
    /**
     * Text preference for backup reminder days. Each accepted value is mirrored into the int key
     * prefRemindDays, which backupRemind reads.
     */
    private EditTextPreference mRemindDays;
    /**
     * Set when the widget style changes and checked in onStop, so widgets are refreshed once on
     * leaving the screen rather than on every change.
     */
    private boolean isAnyUpdateOnWidget = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The int copy under prefRemindDays, default 30, is pushed into the text field and its
        // summary so both show the same number.
        int remindDays = AxTools.getPrefInt("prefRemindDays", 30);

        this.mRemindDays = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.gxKeyBackupRemindDays));
        this.mRemindDays.setText(String.valueOf(remindDays));
        this.mRemindDays.setSummary(String.valueOf(remindDays));

        // Each prepare step looks up its preference by key. onStart later attaches listeners to
        // every field, so a missing one would throw inside onStart's try block, which then clears
        // the shared preferences.
        this.prepareAppLang();
        this.prepareResetHint();
        this.prepareImportData();
        this.backupExportData();
        this.mShowOldMenu = (CheckBoxPreference) findPreference(getString(R.string.gxKeyShowOldMenu));

        prepareThemeColor();
        prepareWallpaper();
        prepareWidgetStyle();
    }

    private void prepareAppLang() {
        mLang = (ListPreference) findPreference(getString(R.string.gxKeyLang));

        // Stored language code, falling back to the first LANG_NAME row. Each row holds a code at
        // index 0 and a display name at index 1.
        String currentLang = MyBasePref.getString(
                this.getActivity(), R.string.gxKeyLang, MyConst.LANG_NAME[0][0]);

        // A code that matches no row leaves langCode at 0, so the summary shows the first
        // language; a match on row i gives langCode i.
        int langCode = 0;
        for (int i = 0; i < MyConst.LANG_NAME.length; ++i) {
            if (currentLang.equals(MyConst.LANG_NAME[i][0])) {
                langCode = i;
                break;
            }
        }
        this.mLang.setSummary(MyConst.LANG_NAME[langCode][1]);

        String[] langDesc = new String[MyConst.LANG_NAME.length];
        String[] langVal = new String[MyConst.LANG_NAME.length];

        for (int i = 0; i < MyConst.LANG_NAME.length; i++) {
            langVal[i] = MyConst.LANG_NAME[i][0];
            // Entries read as the name followed by the code in parentheses, while entry values are
            // the bare codes that onChangeLang receives.
            langDesc[i] = MyConst.LANG_NAME[i][1] + "(" + MyConst.LANG_NAME[i][0] + ")";

            if (currentLang.equals(MyConst.LANG_NAME[i][0]))
                langCode = i;
        }
        this.mLang.setEntries(langDesc);
        this.mLang.setDefaultValue(MyConst.LANG_NAME[langCode][0]);
        this.mLang.setValue(MyConst.LANG_NAME[langCode][0]);
        this.mLang.setEntryValues(langVal);
    }

    private void prepareResetHint() {
        mResetHint = findPreference(getString(R.string.gxKeyRestHint));
        this.mResetHint.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MyAlert.show(getActivity(), MyApp.getStr(R.string.ConfigResetHint),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Every stored key that begins with ShowHint is set back to true,
                                // so each such hint shows again without naming them one by one.
                                for (Map.Entry<String, ?> entry : AxTools.getPrefAll().entrySet()) {
                                    if (entry.getKey().startsWith("ShowHint"))
                                        AxTools.setPrefBoolean(entry.getKey(), true);
                                }
                                // These four hint flags are stored as "N" strings rather than
                                // booleans, so they are reset separately.
                                AxTools.setPrefStr("prefHintExitBiblePage", "N");
                                AxTools.setPrefStr("prefHintFirstHelp", "N");
                                AxTools.setPrefStr("prefHintCxHelp", "N");
                                AxTools.setPrefStr("prefHintListenDaily", "N");

                                // reset to new style
                                setBool(getActivity(), R.string.gxKeyShowOldMenu, false);

                                AxToast.toast(AxToast.MsgType.INFO, getActivity(), R.string.ConfigResetHint);
                            }
                        }, MyAlert.CANCEL_LISTENER);

                return true;
            }
        });
    }

    private void prepareImportData() {
        mImportData = findPreference(getString(R.string.gxKeyImportData));
        this.mImportData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The action is replaced by ACTION_GET_CONTENT two lines down. With any MIME type
                // and the openable category, the picker offers files that can be opened as
                // streams.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("*/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Started on the hosting activity, so that activity's onActivityResult receives
                // the pick with REQUEST_CODE, not this fragment.
                getActivity().startActivityForResult(Intent.createChooser(intent, "Select file"),
                        REQUEST_CODE);
                return true;
            }
        });
    }

    /**
     * Request code sent with the import picker. The result handler must compare against this same
     * value.
     */
    public static int REQUEST_CODE = 1010;

    private void backupExportData() {
        mExportData = findPreference(getString(R.string.gxKeyExportData));
        this.mExportData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The progress toast is shown first, and the export is posted 500 ms later on the
                // main looper, so the toast can appear before the export holds the main thread.
                AxToast.toast(AxToast.MsgType.PROGRESS,
                        getActivity(), R.string.MsgInSetup);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(exportTask, 500);

                return true;
            }
        });
    }

    /**
     * Runs on the main thread in this order: rebuild the Export cache folder, gather paths from
     * the database and preference folders, zip them, open the share chooser, record the backup
     * time. Any exception, including the RuntimeException from backupZip, is shown in an alert and
     * skips the later steps, so a failed export leaves the last backup date unchanged.
     */
    Runnable exportTask = new Runnable() {
        public void run() {
            try {
                String exportFolderName = getActivity().getCacheDir().getAbsolutePath() + "/Export/";
                // Clearing first means the zip is written into an empty folder, with no earlier
                // export left in it.
                backupCleanAndCreateFolder(getActivity(), exportFolderName);

                String databaseFolderName = MyDB.getDatabaseFolderName(getActivity());
                // A trailing separator lets plain concatenation with entry names build full paths.
                databaseFolderName = backupFolderAddSlashIfNot(databaseFolderName);
                File file = new File(databaseFolderName);
                String[] files_db = file.list();

                String prefFolderName = MyDB.getSharePrefFolderName(getActivity());
                prefFolderName = backupFolderAddSlashIfNot(prefFolderName);
                file = new File(prefFolderName);
                String[] files_pref = file.list();

                // Sized for the case where no file is skipped. Skipped names leave null slots at
                // the end, which backupZip_AndroidZip passes over.
                String[] files = new String[files_db.length + files_pref.length];

                int file_count = 0;
                // From the database folder, the export skips .xml files, names starting with
                // "cydelin" or "crash", and names ending in "backup", ignoring case.
                for (int i = 0; i < files_db.length; ++i) {
                    String _file = files_db[i].toLowerCase();
                    if (_file.endsWith(".xml")) continue;
                    if (_file.startsWith("cydelin")) continue;
                    if (_file.startsWith("crash")) continue;
                    if (_file.endsWith("backup")) continue;
                    files[file_count++] = databaseFolderName + files_db[i];
                }

                // From the preferences folder, only names starting with "cydelin" or ending in
                // "backup" are skipped, so the .xml preference files are included.
                for (int i = 0; i < files_pref.length; ++i) {
                    String _file = files_pref[i].toLowerCase();
                    if (_file.startsWith("cydelin")) continue;
                    if (_file.endsWith("backup")) continue;
                    files[file_count++] = prefFolderName + files_pref[i];
                }

                backupZip(files, exportFolderName + BACKUP_ZIP_FILE_NAME);
                // Sharing comes after backupZip has closed the zip stream, so the file is complete
                // when offered.
                backupSendFile(exportFolderName + BACKUP_ZIP_FILE_NAME);

                // Stored with sdf_YYYYMMDDHHMM; backupRemind parses it with the same formatter.
                backupRegisterLastDo();
            } catch (Exception e) {
                MyAlert.show(getActivity(), MyApp.getStr(R.string.MsgSystemError) + e.getMessage());
            }
        }
    };

    /**
     * Compares the last character with File.separator; subtracting the separator length works
     * because the separator is one character. For example, "/data/db" becomes "/data/db/", and
     * "/data/db/" is returned unchanged.
     */
    public static String backupFolderAddSlashIfNot(String folderName) {

        if (!String.valueOf(folderName.charAt(folderName.length() - File.separator.length())).equals(File.separator)) {
            folderName += File.separator;
        }
        return folderName;
    }

    /**
     * Deletes only the folder's direct entries, then the folder, then creates it again. If mkdir
     * returns false, createNewFile is tried at the same path. Exceptions from either call are
     * shown in an alert rather than thrown to the caller.
     */
    public static void backupCleanAndCreateFolder(Activity a, String folderName) {
        File exportFolder = new File(folderName);
        if (exportFolder.exists()) {
            File[] files = exportFolder.listFiles();

            if (files != null && files.length != 0) {
                for (int i = 0; i < files.length; ++i) {
                    files[i].delete();
                }
            }
            exportFolder.delete();
        }
        try {
            boolean b = exportFolder.mkdir();
            if (!b) exportFolder.createNewFile();
        } catch (Exception e) {
            MyAlert.show(a, MyApp.getStr(R.string.MsgSystemError) + e.getMessage());
        }
    }

    /**
     * Stamps the current time so that backupRemind counts days from this export.
     */
    private void backupRegisterLastDo() {
        AxTools.setPrefStr("prefLastBackupDate", MyTime.sdf_YYYYMMDDHHMM.format(Calendar.getInstance().getTime()));
    }

    /**
     * Returns true when a backup reminder is due, and in that case stamps prefLastRemindDate so
     * the next true comes at least seven days later. A missing or unparsable date falls back to a
     * far-past year, which gives a large day gap. Example with the default 30: a backup 40 days
     * ago and a reminder 10 days ago give true; a backup 20 days ago gives false.
     */
    public static boolean backupRemind() {

        String lastBackupDate = AxTools.getPrefStr("prefLastBackupDate", "");

        Calendar lastBackupDateCalendar = Calendar.getInstance();
        if (lastBackupDate.equals("")) {
            lastBackupDateCalendar.set(Calendar.YEAR, 2000);
        } else {
            try {
                Date locDate = MyTime.sdf_YYYYMMDDHHMM.parse(lastBackupDate);
                lastBackupDateCalendar.setTime(locDate);
            } catch (Exception ex) {
                lastBackupDateCalendar.set(Calendar.YEAR, 2000);
            }
        }

        String lastNotifyDate = AxTools.getPrefStr("prefLastRemindDate", "");
        Calendar lastNotifyDateCalendar = Calendar.getInstance();
        if (lastNotifyDate.equals("")) {
            lastNotifyDateCalendar.set(Calendar.YEAR, 2000);
        } else {
            try {
                Date locDate = MyTime.sdf_YYYYMMDDHHMM.parse(lastNotifyDate);
                lastNotifyDateCalendar.setTime(locDate);
            } catch (Exception ex) {
                lastNotifyDateCalendar.set(Calendar.YEAR, 2000);
            }
        }
        long systemRemindMillis = lastBackupDateCalendar.getTimeInMillis();
        long notifyRemindMillis = lastNotifyDateCalendar.getTimeInMillis();

        Calendar rightNow = Calendar.getInstance();
        long todayRemindMillis = rightNow.getTimeInMillis();

        long diffRemindMillis = todayRemindMillis - systemRemindMillis;
        // A date in the future is clamped to a gap of 0 rather than a negative one.
        if (diffRemindMillis < 0) diffRemindMillis = 0;
        // Whole days by truncation: 47 hours counts as 1 day.
        int diffRemindDays = (int) (diffRemindMillis / 1000 / 60 / 60 / 24);

        long diffNotifyMillis = todayRemindMillis - notifyRemindMillis;
        if (diffNotifyMillis < 0) diffNotifyMillis = 0;
        int diffNotifyDays = (int) (diffNotifyMillis / 1000 / 60 / 60 / 24);

        int minReminderDays = AxTools.getPrefInt("prefRemindDays", 30);
        // A stored 0 turns reminders off, although the settings screen itself accepts only 1 to
        // 99.
        if (minReminderDays == 0) return false;

        if (diffRemindDays < minReminderDays) return false;

        // Throttle: at most one reminder every seven days, even while a backup stays overdue.
        if (diffNotifyDays < 7) return false;

        AxTools.setPrefStr("prefLastRemindDate",
                MyTime.sdf_YYYYMMDDHHMM.format(rightNow.getTime()));

        return true;
    }


    private void backupSendFile(String fileName) {
        Intent sendFile = new Intent(Intent.ACTION_SEND);

        File file = new File(fileName);
        if (!file.exists()) return;

        if (Build.VERSION.SDK_INT >= 24) {
            Uri uri = FileProvider.getUriForFile(getActivity(),
                    getActivity().getPackageName() + ".provider", file);
            sendFile.putExtra(Intent.EXTRA_STREAM, uri);
            sendFile.setType(getActivity().getContentResolver().getType(uri));
            sendFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            Uri uri = Uri.parse("file://" + fileName);
            sendFile.putExtra(Intent.EXTRA_STREAM, uri);
            sendFile.setType(getActivity().getContentResolver().getType(uri));
        }
        sendFile.putExtra(Intent.EXTRA_SUBJECT, "Cydelin Backup");
        sendFile.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(sendFile, file.getName()));
    }

    /**
     * Writes each non-null path as a zip entry named only by its last path component, so every
     * entry sits at the archive root. Any failure is rethrown as a RuntimeException, which
     * exportTask catches and shows.
     */
    private void backupZip_AndroidZip(String[] _files, String zipFileName) {
        try {
            File zipFile = new File(zipFileName);
            // createNewFile does nothing if the file already exists; FileOutputStream then
            // truncates it.
            zipFile.createNewFile();

            OutputStream os = new FileOutputStream(zipFile);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(os));
            byte[] data = new byte[BACKUP_FILE_BUFFER];

            int i;
            try {
            for (i = 0; i < _files.length; ++i) {
                String unmodifiedFilePath = _files[i];

                Log.v("Compress", "Adding: " + unmodifiedFilePath);

                // Null slots are the unused tail of exportTask's path array.
                if (_files[i] == null)
                    continue;

                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                BufferedInputStream origin = new BufferedInputStream(fi, BACKUP_FILE_BUFFER);

                try {
                    String relativePath = unmodifiedFilePath.substring(unmodifiedFilePath.lastIndexOf("/") + 1);
                    ZipEntry entry = new ZipEntry(relativePath);
                    zos.putNextEntry(entry);

                    int count;
                    // Copies in chunks of up to BACKUP_FILE_BUFFER bytes until read returns -1.
                    while ((count = origin.read(data, 0, BACKUP_FILE_BUFFER)) != -1) {
                        zos.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
            } finally {
                // Closing the zip stream writes the central directory; without it the archive
                // would be unreadable.
                zos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Public entry point for zipping; it delegates to the single implementation above.
     */
    public void backupZip(String[] files, String zipFileName) {
        backupZip_AndroidZip(files, zipFileName);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == this.mTheme) {
            return onChangeThemeColor((int) newValue);
        } else if (preference == this.mLang) {
            String langVal = ((String) newValue);
            return onChangeLang(langVal);
        } else if (preference == this.mResetHint) {
            return true;
        } else if (preference == this.mShowOldMenu) {
            setBool(getActivity(), R.string.gxKeyShowOldMenu, (boolean) newValue);
            return true;
        } else if (preference == this.mWallpaper) {
            return onChangeWallpaper((int) newValue);
        } else if (preference == this.mWidgetStyle) {
            return onChangeWidgetStyle((int) newValue);
        } else if (preference == this.mRemindDays) {
            // Accepts whole numbers from 1 to 99. Non-numbers and 0 are refused, so reminders
            // cannot be turned off here. Example: "45" passes and the summary becomes 45; "100" or
            // "abc" is refused.
            int remindDays = 0;
            try {
                remindDays = Integer.valueOf((String) newValue);
                if (remindDays <= 0 || remindDays > 99) {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }
            this.mRemindDays.setSummary(String.valueOf(remindDays));
            return true;
        } else {
            return true;
        }
    }

    private boolean onChangeThemeColor(int newValue) {
        this.mTheme.setValue(newValue);
        this.mTheme.setSummary(this.mTheme.getEntry());
        return true;
    }

    private boolean onChangeWallpaper(int newValue) {

        // If the license check fails, the change is refused and the stored wallpaper stays as it
        // was.
        if (!MyLicense.isAllowToRun(this.getActivity(), true, true, false)) return false;
        mWallpaper.setValue(((int) newValue));

        mWallpaper.setSummary(mWallpaper.getEntry());
        return true;
    }

    private boolean onChangeWidgetStyle(int newValue) {
        mWidgetStyle.setValue(newValue);
        mWidgetStyle.setSummary(mWidgetStyle.getEntry());
        return true;
    }

    private boolean onChangeLang(String newLang) {
        String fromLang = MyBasePref.getString(
                getActivity(), R.string.gxKeyLang, MyConst.LANG_NAME[0][0]);

        // Color titles can be rewritten only on a real switch between two languages; an empty
        // stored code skips this.
        if (!fromLang.equals("") && !fromLang.equals(newLang)) {

            // Titles are relabelled only if each checked title still equals the current language's
            // default, so custom names are left alone. Example: with defaults "A,B,C" and stored
            // titles A, B, C, the new language's defaults replace them; if one title is X, nothing
            // is replaced.
            String[] defaultColorTitle = getString(R.string.TxtColorTitleDefault).split(",");

            int maxColor = MyTool.getTabColorLength();
            // Compares only as many titles as both the tab color count and the default list allow.
            int checkLen = Math.min(maxColor, defaultColorTitle.length);
            boolean isDefault = true;
            for (int i = 0; i < checkLen; ++i) {
                String colorTitleVal = AxTools.getPrefStr(MyTool.getColorTitlePrefKeyByIndex(i), "");
                if (!colorTitleVal.equals(defaultColorTitle[i])) {
                    isDefault = false;
                    AxDebug.info(this, colorTitleVal + " VS " + defaultColorTitle[i]);
                    break;
                }
            }
            if (isDefault) {
                Locale myLocale = null;
                // HK and TW map to traditional Chinese, CN to simplified Chinese, and every other
                // code to English. The result is used to load the new language's default titles.
                if (newLang.equalsIgnoreCase("HK")) {
                    myLocale = Locale.TRADITIONAL_CHINESE;
                } else if (newLang.equalsIgnoreCase("TW")) {
                    myLocale = Locale.TRADITIONAL_CHINESE;
                } else if (newLang.equalsIgnoreCase("CN")) {
                    myLocale = Locale.SIMPLIFIED_CHINESE;
                } else {
                    myLocale = Locale.ENGLISH;
                }
                Configuration conf = getActivity().getResources().getConfiguration();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    conf.setLocales(new LocaleList(myLocale));
                } else {
                    conf.locale = myLocale;
                }
                // Locale.setDefault also changes the process-wide default at once, before any
                // restart.
                Locale.setDefault(myLocale);
                Context langCtx = getActivity();
                // From API N, a configuration context is created to read the new language's
                // strings; older versions update the activity's resources in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    langCtx = getContext().createConfigurationContext(conf);
                } else {
                    getActivity().getResources()
                            .updateConfiguration(conf, getActivity().getResources().getDisplayMetrics());
                }

                String[] newStrings = langCtx.getString(R.string.TxtColorTitleDefault).split(",");
                // Never writes more titles than the new language's list holds.
                checkLen = Math.min(checkLen, newStrings.length);
                for (int i = 0; i < checkLen; ++i) {
                    AxTools.setPrefStr(MyTool.getColorTitlePrefKeyByIndex(i), newStrings[i]);
                }
            }
        }
        // Runs for every accepted language change, including a reselect of the same code.
        AxDebug.trackLang(fromLang + "_to_" + newLang);
        mLang.setValue(newLang);
        mLang.setSummary(mLang.getEntry());
        return true;
    }

    private void onPermissionGo(boolean isGranted) {
        // Opens SyncActivity and expects its result under REQUEST_SYNC.
        startActivityForResult(new Intent(getActivity(), SyncActivity.class), MyConst.REQUEST_SYNC);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When MyPermission.onNoPermission returns true, the result is also passed to the base
        // class handler.
        if (MyPermission.getInstance().onNoPermission(requestCode, permissions, grantResults,
                new MyPermission.Callback() {
                    @Override
                    public void onRequestResult(int code, boolean isGranted) {
                        // Only a granted result for code 5 opens SyncActivity, with request code
                        // REQUEST_SYNC.
                        if (code == 5 && isGranted) {
                            onPermissionGo(true);
                        }
                    }
                })) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Applies the stored language through MyApp, then offers a restart so every screen picks it
     * up.
     */
    private void wasChangedLang() {
        MyApp.setLocaleLang(getActivity());
        popRestart(getActivity());
    }

    private void wasChangedOldMenu() {
        popRestart(getActivity());
    }

    private void wasChangedTheme() {
        popRestart(getActivity());
    }

    private void wasChangedWallpaper() {

        // Same license check as onChangeWallpaper; on failure no colors are set and no event is
        // sent.
        if (!MyLicense.isAllowToRun(this.getActivity(), true, true, false)) return;

        // Sets the theme color from the wallpaper, repaints the left menu's wallpaper and title,
        // then broadcasts a theme-color event.
        MyTheme.setColor(getActivity(), MyTheme.getWallpaperBkgColorId(getActivity()));
        TabLeftMenu.setWallpaperAndTitleColor(getActivity());
        AxEvents.getInstances().sendEvent(new AxEvents.AxEventInfo(this, -1,
                MyConst.AX_EVENT_TYPE_THEME_CHANGE_COLOR));
    }

    private void wasChangedWidgetStyle() {
        // Only sets the flag; the widgets are refreshed in onStop.
        isAnyUpdateOnWidget = true;
    }


    /**
     * Shows a cancellable restart prompt. OK finishes the given activity unless it is a
     * MainActivity, then calls AxTools.restartApp with MyApp.mMainActivity. Cancelling keeps the
     * new setting without restarting.
     */
    public static void popRestart(Activity a) {
        AlertDialog alert = new AlertDialog.Builder(a).create();
        alert.setCancelable(true);
        alert.setCanceledOnTouchOutside(true);
        alert.setTitle(R.string.gxAppTitle);
        alert.setMessage(a.getString(R.string.gxAppPref_restart_message));
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, a.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (a != null) {
                            if (!(a instanceof MainActivity))
                                a.finish();

                            AxTools.restartApp(a.getApplicationContext(),
                                    MyApp.mMainActivity, "");
                        }
                    }
                });
        alert.show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Every stored change notifies BackupManager that app data changed; this is skipped when
        // the fragment is detached.
        Context ctx = getActivity();
        if (ctx != null) {
            BackupManager.dataChanged(ctx.getPackageName());
        }

        if (key.equals(getString(R.string.gxKeyLang))) {
            wasChangedLang();
        } else if (
                key.equals(getString(R.string.gxKeyRestHint))) {
            // do nothing
        } else if (key.equals(getString(R.string.gxKeyBackupRemindDays))) {
            // Mirrors the accepted text into the int prefRemindDays used by backupRemind.
            // onPreferenceChange has already made sure it parses to a value from 1 to 99.
            Integer remindDays = Integer.valueOf(mRemindDays.getText());
            AxTools.setPrefInt("prefRemindDays", remindDays);
        } else if (
                key.equals(getString(R.string.gxKeyImportData)) ||
                        key.equals(getString(R.string.gxKeyExportData))) {
            // do nothing
        } else if (
                key.equals(getString(R.string.gxKeyShowOldMenu))) {
            wasChangedOldMenu();
        } else if (key.equals(getString(R.string.gxKeyWallpaper))) {
            wasChangedWallpaper();
        } else if (
                key.equals(getString(R.string.gxKeyTheme))) {
            wasChangedTheme();
        } else if (key.equals(getString(R.string.gxKeyWidgetStyle))) {
            wasChangedWidgetStyle();
        }
    }

    /**
     * Attaches the listener to every bound preference, or detaches it when given null; onStart and
     * onStop call it as a pair.
     */
    private void setPreferenceListeners(Preference.OnPreferenceChangeListener listener) {
        this.mLang.setOnPreferenceChangeListener(listener);
        this.mTheme.setOnPreferenceChangeListener(listener);
        this.mResetHint.setOnPreferenceChangeListener(listener);
        this.mWallpaper.setOnPreferenceChangeListener(listener);
        this.mWidgetStyle.setOnPreferenceChangeListener(listener);
        this.mShowOldMenu.setOnPreferenceChangeListener(listener);
        this.mRemindDays.setOnPreferenceChangeListener(listener);
    }

    @Override
    protected int getPreferenceResId() {

        return R.xml.gx_preferences;
    }

    /**
     * One private preference file per module and tab, named "org.cydelin.pref.<modName>.<subCode>";
     * for example, module "M" tab 3 uses "org.cydelin.pref.M.3".
     */
    private static SharedPreferences getSubShareFilePref(Context ctx, String modName, int subCode) {
        return ctx.getSharedPreferences("org.cydelin.pref." + modName + "." + subCode,
                Activity.MODE_PRIVATE);
    }

    /**
     * Per-tab flag read from the Bible tab's file; false when unset.
     */
    public static Boolean getBxTopicStartAndGo(Context ctx, int tabCode) {
        return getBxTopicBoolean(ctx, tabCode, R.string.gxKeyTopicStartAndGo, false);
    }

    public static void setBxTopicStartAndGo(Context ctx, int tabCode, boolean isStartAndGo) {
        setBxTopicBoolean(ctx, tabCode, R.string.gxKeyTopicStartAndGo, isStartAndGo);
    }


    /**
     * Defaults to true, so a tab counts as pinned until something else is stored.
     */
    public static Boolean getBxTopicIsPin(Context ctx, int tabCode) {
        return getBxTopicBoolean(ctx, tabCode, R.string.gxKeyTopicBiblePin, true);
    }

    public static void setBxTopicIsPin(Context ctx, int tabCode,
                                       boolean pinIt) {
        setBxTopicBoolean(ctx, tabCode, R.string.gxKeyTopicBiblePin, pinIt);
    }

    /**
     * Empty string when unset.
     */
    public static String getBxTopicEbcv(Context ctx, int tabCode) {
        return getBxTopicStr(ctx, tabCode, R.string.gxKeyTopicEbcv);
    }

    public static void setBxTopicEbcv(Context ctx, int tabCode,
                                      String ebcv) {
        // Asterisks are stripped before storing; for example "A*1" is stored as "A1".
        ebcv = ebcv.replace("*", "");
        setBxTopicStr(ctx, tabCode, R.string.gxKeyTopicEbcv, ebcv);
    }


    /**
     * Unlike the BxTopic helpers, this takes the module name from the caller instead of using
     * TabBible.TAG; returns an empty string when unset.
     */
    public static String getThemeTopicTitle(Activity ctx, String modName, int tabCode) {
        modName = getSubShareFilePref(ctx, modName, tabCode).getString(ctx.getString(R.string.gxKeyTopicTitle), "");
        return modName;
    }

    public static void setThemeTopicTitle(Activity ctx, String modName, int tabCode, String newTitle) {
        // Asterisks are removed, as in setBxTopicEbcv.
        newTitle = newTitle.replace("*", "");
        getSubShareFilePref(ctx, modName, tabCode)
                .edit()
                .putString(ctx.getString(R.string.gxKeyTopicTitle),
                        newTitle)
                .apply();
    }

    /**
     * Defaults to true when unset.
     */
    public static Boolean getBxTopicScaleCell(Context ctx, int tabCode) {
        return getBxTopicBoolean(ctx, tabCode, R.string.gxKeyTopicScaleCell, true);
    }

    /**
     * Every BxTopic getter and setter follows this pattern: resolve the key from a string
     * resource, open the TabBible.TAG file for the tab, then read with a default or write.
     */
    private static boolean getBxTopicBoolean(Context ctx,
                                             int tabCode, int keyCode,
                                             boolean defaultVal) {
        String key = ctx.getString(keyCode);

        SharedPreferences pref = getSubShareFilePref(ctx,
                TabBible.TAG,
                tabCode);
        boolean data = pref.getBoolean(key, defaultVal);

        return data;
    }

    public static void setBxTopicScaleCell(Context ctx, int tabCode,
                                           boolean ebcv) {

        setBxTopicBoolean(ctx, tabCode, R.string.gxKeyTopicScaleCell, ebcv);
    }

    private static void setBxTopicBoolean(Context ctx,
                                          int tabCode, int keyCode,
                                          boolean data) {

        String key = ctx.getString(keyCode);

        SharedPreferences pref = getSubShareFilePref(ctx,
                TabBible.TAG,
                tabCode);
        // apply writes asynchronously: the value is visible in memory at once but may reach disk
        // later.
        pref.edit().putBoolean(key, data).apply();

    }

    /**
     * Returns -1 when no index is stored, through getBxTopicInt.
     */
    public static int getBxTopicScrollIndex(Context ctx, int tabCode) {
        return getBxTopicInt(ctx, tabCode, R.string.gxKeyTopicScrollIndex);
    }

    public static void setBxTopicScrollIndex(Context ctx, int tabCode,
                                             int ebcv) {

        setBxTopicInt(ctx, tabCode, R.string.gxKeyTopicScrollIndex, ebcv);
    }

    public static int getBxTopicScrollTop(Context ctx, int tabCode) {
        return getBxTopicInt(ctx, tabCode, R.string.gxKeyTopicScrollTop);
    }

    public static void setBxTopicScrollTop(Context ctx, int tabCode,
                                           int ebcv) {

        setBxTopicInt(ctx, tabCode, R.string.gxKeyTopicScrollTop, ebcv);
    }

    private static int getBxTopicInt(Context ctx, int tabCode, int val) {

        String key = ctx.getString(val);

        SharedPreferences pref = getSubShareFilePref(ctx,
                TabBible.TAG,
                tabCode);
        // -1 marks an unset scroll value.
        int data = pref.getInt(key, -1);

        return data;

    }

    private static void setBxTopicInt(Context ctx, int tabCode, int val,
                                      int data) {

        String key = ctx.getString(val);

        SharedPreferences pref = getSubShareFilePref(ctx,
                TabBible.TAG,
                tabCode);
        pref.edit().putInt(key, data).apply();
    }

    public static String getBxTopicFindKey(Context ctx, int tabCode) {
        return getBxTopicStr(ctx, tabCode, R.string.gxKeyTopicSearchKey);
    }

    public static void setBxTopicFindKey(Context ctx, int tabCode,
                                         String ebcv) {

        setBxTopicStr(ctx, tabCode, R.string.gxKeyTopicSearchKey, ebcv);
    }


    private static String getBxTopicStr(Context ctx, int tabCode, int val) {

        String key = ctx.getString(val);

        SharedPreferences pref = getSubShareFilePref(ctx,
                TabBible.TAG,
                tabCode);
        // An empty string marks an unset value.
        String data = pref.getString(key, "");

        return data;

    }

    private static void setBxTopicStr(Context ctx, int tabCode, int val,
                                      String data) {

        String key = ctx.getString(val);

        SharedPreferences pref = getSubShareFilePref(ctx,
                TabBible.TAG,
                tabCode);
        pref.edit().putString(key, data).apply();
    }

    /**
     * Registers both listeners. If either step throws, the default shared preferences are cleared
     * instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            this.setPreferenceListeners(this);

        } catch (Exception ex) {
            Log.e("#", "SharePreference is clear");
            MyBasePref.getSharedPref(getActivity()).edit().clear().apply();
        }
    }

    @Override
    public void onStop() {
        // Listeners are removed before super.onStop; the widget refresh runs last, and only if a
        // style change was seen.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        this.setPreferenceListeners(null);

        super.onStop();

        if (isAnyUpdateOnWidget) {
            MyBroadcastReceiver.updateAllWidget(getActivity());
        }
    }

    private void prepareThemeColor() {
        mTheme = (MyIntListPreference) findPreference(getString(R.string.gxKeyTheme));
        // The summary shows the entry for the stored theme.
        mTheme.setSummary(mTheme.getEntry());
    }

    private void prepareWallpaper() {
        // Wallpaper names come from a comma-separated string resource, and the entry values are
        // their indices, so the stored int is a position in that list.
        String[] wallpaperStr = getString(R.string.ConfigStyleWallpaperMenu).split(",");
        int[] values = new int[wallpaperStr.length + 1];
        for (int i = 0; i < values.length; ++i) {
            values[i] = i;
        }

        mWallpaper = (MyIntListPreference) findPreference(getString(R.string.gxKeyWallpaper));

        int myIdx = MyBasePref.getInt(getActivity(), R.string.gxKeyWallpaper, MyConst.DEFAULT_WALLPAPER);
        // A stored index past the end of the list, such as 5 with 4 names, falls back to 0 so the
        // summary lookup stays in range.
        if (myIdx >= wallpaperStr.length) myIdx = 0;

        mWallpaper.setSummary(wallpaperStr[myIdx]);
        mWallpaper.setEntries(wallpaperStr);

        // Here the default value is the current index, while the widget style uses 0 as its
        // default.
        mWallpaper.setDefaultValue(myIdx);
        mWallpaper.setValue(myIdx);

        mWallpaper.setEntryValues(values);
    }

    private void prepareWidgetStyle() {
        // Built the same way as the wallpaper list; the index falls back to 0 when nothing is
        // stored or the stored value is past the end of the list.
        String[] widgetStyleStr = getString(R.string.ConfigStyleWidgetMenu).split(",");
        int[] values = new int[widgetStyleStr.length + 1];
        for (int i = 0; i < values.length; ++i) {
            values[i] = i;
        }

        mWidgetStyle = (MyIntListPreference) findPreference(getString(R.string.gxKeyWidgetStyle));

        int myIdx = MyBasePref.getInt(getActivity(), R.string.gxKeyWidgetStyle, 0);
        if (myIdx >= widgetStyleStr.length) myIdx = 0;

        mWidgetStyle.setSummary(widgetStyleStr[myIdx]);
        mWidgetStyle.setEntries(widgetStyleStr);

        mWidgetStyle.setDefaultValue(0);
        mWidgetStyle.setValue(myIdx);

        mWidgetStyle.setEntryValues(values);
    }


}
