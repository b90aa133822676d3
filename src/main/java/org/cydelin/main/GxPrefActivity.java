/*
 * Settings screen that shows one preference fragment at a time in the content area, picked from a
 * vertical tab strip whose tab indices match the POPMENU_* constants. onCreate builds the tabs,
 * wires the action-bar buttons and opens the page requested by the intent. setNewPage swaps the
 * fragment and recolours the tabs. The activity also handles the document picked by GxPref
 * (matched by GxPref.REQUEST_CODE). After a confirmation dialog it extracts the zip into the cache
 * folder, copies the database and shared-preference files into "backup" subfolders, closes the
 * databases and offers an app restart.
 */
package org.cydelin.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cydelin.bx.BxPref;
import org.cydelin.cnote.R;
import org.cydelin.cnote.ShareActivity;
import org.cydelin.cx.CxPref;
import org.cydelin.ex.ExPref;
import org.cydelin.mybase.MyBaseFragmentActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyVerticalTextView;
import org.cydelin.nx.NxPref;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;
import org.cydelin.tx.TxPref;

public class GxPrefActivity extends MyBaseFragmentActivity implements View.OnClickListener {

	public static final int POPMENU_GENERAL = 0;
	public static final int POPMENU_BIBLE = 1;
	public static final int POPMENU_CALENDAR = 2;
	public static final int POPMENU_TASK = 3;
	public static final int POPMENU_NOTE = 4;
	public static final int POPMENU_EVENT = 5;
	/**
	 * Text colours for unselected and selected tabs, set once in onCreate and applied by
	 * setTextViewAppearance.
	 */
	private int mNormalColor;
	private int mHightlightColor;
	private int mTopPadding;
	private ViewGroup mRightMenuContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApp.init(this);
		// The selected colour contrasts with the theme: black on the white theme, white otherwise.
		mHightlightColor = ContextCompat.getColor(this, MyTheme.sIsWhiteTheme ? R.color.black : R.color.white);
		mNormalColor = ContextCompat.getColor(GxPrefActivity.this, R.color.lightGrey);
		setContentView(LayoutInflater.from(this).inflate(R.layout.gx_pref_layout, null));

		String[] mTopicTitle;
		// With the Bible-only preference set, only the General and Bible tabs are built. Title
		// order must match POPMENU_* so that tab i opens page i.
		if (MyBasePref.getBool(this,R.string.gxKeyShowBibleOnly, false)) {
			mTopicTitle = new String[] { getString(R.string.gxAppPref_title_general), getString(R.string.gxThemeTitle_Bible)};
		} else {
			mTopicTitle = new String[] { getString(R.string.gxAppPref_title_general), getString(R.string.gxThemeTitle_Bible), getString(R.string.gxThemeTitle_Calendar), getString(R.string.gxThemeTitle_Task), getString(R.string.gxThemeTitle_Note),getString(R.string.gxWordEvent)};
			}
		View v = findViewById(R.id.xmlVerticalLine);
		v.setBackground(MyTheme.getVerticalLineDrawable(this, !MyTheme.sIsWhiteTheme));

		mRightMenuContainer = (ViewGroup) findViewById(R.id.xmlRightMenuContainer);
		// Each tab carries its index as a tag, which onClick reads back to pick the page.
		for (int i = 0; i < mTopicTitle.length; i++) {
			mRightMenuContainer.addView(getVerticalTextView(this, mTopicTitle[i], i));
		}

		View actionBarLayout = MyApp.getActionBarTitle(getActionBar());

		TextView txt= (TextView) actionBarLayout.findViewById(R.id.title_txt);
		txt.setText(getString(R.string.preferences_title));

		ImageButton mInfo = (ImageButton) actionBarLayout.findViewById(R.id.title_btn_info);
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The info button shows a dismissable dialog with the device information text.
				AlertDialog.Builder AlertInfo = new AlertDialog.Builder(GxPrefActivity.this);
				AlertInfo.setTitle(getString(R.string.TxtIdeaDeviceInfo));
				AlertInfo.setMessage(ShareActivity.getDeviceInfo(GxPrefActivity.this));
				AlertInfo.setCancelable(true);
				AlertInfo.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertInfo.create().show();
			}
		});
		
		ImageButton mBack = (ImageButton) actionBarLayout.findViewById(R.id.title_btn_back);
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The page comes from the int extra "extraKey". If that is 0, the string extra
		// "customInfo" is parsed, so "3" opens Task. A missing or non-numeric string throws inside
		// the try and leaves 0, which opens General.
		int pageOpen = 0;
		if (getIntent() != null) {
			pageOpen = getIntent().getIntExtra("extraKey", 0);
			if (pageOpen == 0) {
				try {
					pageOpen = Integer.valueOf(getIntent().getStringExtra("customInfo"));
				} catch (Exception e) {
				}
			}
		}

		setNewPage(pageOpen);
	}

	/**
	 * Replaces the fragment in xmlContent and then highlights the tab at popId. An id outside
	 * 0..5, such as 7, falls to the default General page, but no tab has index 7, so every tab is
	 * drawn unselected. An id of -1 also opens General and skips the recolouring, so the old
	 * highlight stays.
	 */
	private void setNewPage(int popId) {
		switch (popId) {
		case POPMENU_BIBLE:
			getFragmentManager().beginTransaction().replace(R.id.xmlContent, new BxPref()).commit();
			break;
		case POPMENU_CALENDAR:
			// Without calendar permission the General page opens instead, and popId is reset so
			// that the General tab is the one highlighted.
			if (checkCalendarPermission()) {
				AxDebug.warn(this, "No Permission to display Calendar Pref");
				getFragmentManager().beginTransaction().replace(R.id.xmlContent, new CxPref()).commit();
			} else {
				getFragmentManager().beginTransaction().replace(R.id.xmlContent, new GxPref()).commit();
				popId = POPMENU_GENERAL;
			}
			break;
		case POPMENU_TASK:
			getFragmentManager().beginTransaction().replace(R.id.xmlContent, new TxPref()).commit();
			break;
		case POPMENU_NOTE:
			getFragmentManager().beginTransaction().replace(R.id.xmlContent, new NxPref()).commit();
			break;
		case POPMENU_EVENT:
			getFragmentManager().beginTransaction().replace(R.id.xmlContent, new ExPref()).commit();
			break;
		default:
			getFragmentManager().beginTransaction().replace(R.id.xmlContent, new GxPref()).commit();
			break;
		}

		/* Change color for menu items etc... */
		if (popId != -1) {
			for (int i = 0; i < mRightMenuContainer.getChildCount(); i++) {
				MyVerticalTextView v = (MyVerticalTextView) mRightMenuContainer.getChildAt(i);
				setTextViewAppearance(v, i == popId);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The index was stored by getVerticalTextView under TAG_INDEX, so only those tabs may use
		// this listener.
		int index = (Integer) v.getTag(R.id.TAG_INDEX);
		setNewPage(index);
	}

	private MyVerticalTextView getVerticalTextView(Context context, String text, int index) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		MyVerticalTextView textView = new MyVerticalTextView(context);
		textView.setText(text);
		textView.setLayoutParams(lp);
		textView.setTag(R.id.TAG_INDEX, index);
		textView.setOnClickListener(this);
		return textView;
	}

	private void setTextViewAppearance(MyVerticalTextView textView, boolean isHighlight) {
		textView.setTextColor(isHighlight ? mHightlightColor : mNormalColor);
		textView.setTypeface(isHighlight ? Typeface.BOLD : Typeface.NORMAL, mHightlightColor);
		// Stores the colour just applied under the R.id.color tag, next to the text colour itself.
		textView.setTag(R.id.color, textView.getTextColor());
	}

	/**
	 * Empties the destination (creating it if absent), then copies each regular file of the source
	 * into it. Subfolders, including the "backup" folder itself, are skipped. The destination name
	 * is built by plain concatenation, so "to" must end with a separator.
	 */
	private void backupFolder(String from, String to) {

		emptyFolder(to);
		File sourceFolder = new File(from);
		File[] listFiles = sourceFolder.listFiles();
		for (int s = 0; s < listFiles.length; s++) {
			if (listFiles[s].isFile()) {
				File destination = new File(to + listFiles[s].getName());
				copyFileByChannel(listFiles[s], destination);
			}
		}
	}

	/**
	 * Runtime permission checks exist only from API 23 (M). Below that the method returns true. A
	 * denial shows an info toast and returns false.
	 */
	private boolean checkCalendarPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
				AxToast.toast(AxToast.MsgType.INFO, this, R.string.gxAppPref_NoCalendarPermission);
				return false;
			}
		}
		return true;
	}

	/**
	 * Capability for rapid data copy
	 */
	public static boolean copyFileByChannel(File source, File dest) { // Rapid file copy
		FileChannel inChannel = null, outChannel = null;
		try {
			if (dest.exists())
				dest.delete();

			inChannel = new FileInputStream(source).getChannel();
			outChannel = new FileOutputStream(dest).getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				inChannel.close();
				outChannel.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes only the direct children, and File.delete cannot remove a subfolder that still has
	 * files. A missing folder is created with mkdir, which needs its parent to exist.
	 */
	private void emptyFolder(String pathName) {
		File file = new File(pathName);
		if (file.exists()) {
			File[] fileList = file.listFiles();
			for (int u = 0; u < fileList.length; u++)
				fileList[u].delete();
		} else
			file.mkdir();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reacts only to a successful pick for GxPref's request code. The user confirms the named
		// file before the import runs, and the negative button does nothing.
		if (requestCode == GxPref.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// The URI of the selected document is contained in the returned intent
			Uri uri = null;
			if (data != null) {
				uri = data.getData();
				AxDebug.debug(this, uri.toString());	
				final Uri uri2 = uri;
				MyAlert.show(this, MyApp.getStr(R.string.ConfigImportData)+" "+restoreGetFileName(uri2), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						restoreImportData(GxPrefActivity.this, uri2);
						// After the import a second dialog restarts the app through the main
						// activity.
						MyAlert.show(GxPrefActivity.this, MyApp.getStr(R.string.gxAppPref_restart_message), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AxTools.restartApp(GxPrefActivity.this, MyApp.mMainActivity, "");
							}
						});
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {;
					}
				});
			}
		}
	}

	/**
	 * For a content URI the name comes from the provider's DISPLAY_NAME column. If that is absent,
	 * or for other schemes, the name is the last segment of the URI path, so "/storage/x/data.zip"
	 * gives "data.zip".
	 */
	private String restoreGetFileName (Uri uri) {
		String pathString = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (columnIndex != -1) {
						pathString = cursor.getString(columnIndex);
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		if (pathString == null) {
			pathString = uri.getPath();
			int cut = pathString.lastIndexOf('/');
			if (cut != -1) {
				pathString = pathString.substring(cut + 1);
			}
		}
		return pathString;
	}

	/**
	 * Runs only when extraction into the cache Import folder succeeds. Each of the two folder
	 * paths gets a trailing slash so that backupFolder's concatenation yields paths like
	 * ".../databases/backup/name".
	 */
	private void restoreImportData(Activity context, Uri inUri) {
		if (restoreUnzip(context, inUri, context.getCacheDir().getAbsolutePath()+"/Import/")) {
			String DBPath = GxPref.backupFolderAddSlashIfNot(MyDB.getDatabaseFolderName(context));
			String DBBackPath = GxPref.backupFolderAddSlashIfNot(MyDB.getSharePrefFolderName(context));
			backupFolder(DBPath, DBPath + "backup" + File.separator);
			backupFolder(DBBackPath, DBBackPath + "backup" + File.separator);
			// Closes all open databases once the files have been copied.
			MyDB.getDB().closeAllDatabase();
		}
	}

	/**
	 * Works in two stages. First it copies the picked stream to unzipFolder/cydelin.data, then it
	 * extracts that zip into the same folder. It returns false on an entry path outside the folder
	 * or on an extraction error.
	 */
	public boolean restoreUnzip(Activity activity, Uri inUri, String unzipFolder) {
		final int BUFFER = 1024;
		// Clears the target first so files from an earlier import do not mix with this one.
		GxPref.backupCleanAndCreateFolder(activity, unzipFolder);
		FileOutputStream fileOutputStream = null; // Write file to storage
		FileInputStream fileInputStream = null; // Read file into installation
		ZipInputStream zis = null;
		File untapFile = null;
		try {
			InputStream inputStream = activity.getContentResolver().openInputStream(inUri);
			// Entries whose lowercased name starts with "cydelin" are skipped below, so an entry
			// cannot overwrite this archive while it is being read.
			untapFile = new File(unzipFolder + "cydelin.data");
			try {
				byte[] buffer = new byte[BUFFER];
				fileOutputStream = new FileOutputStream(untapFile);
				int cnt = 0;
				// Stream copy of the picked document. The loop stops when read returns 0 or -1.
				while ((cnt = inputStream.read(buffer)) > 0)
					fileOutputStream.write(buffer, 0, cnt);
			} catch (Exception e) {
				e.printStackTrace();
				MyAlert.show(activity, MyApp.getStr(R.string.MsgInputError) + " " + e.getMessage());
				return false;
			} finally {
				try {
					if (fileOutputStream != null)
						fileOutputStream.close();
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		try {
			fileInputStream = new FileInputStream(untapFile);
			zis = new ZipInputStream(fileInputStream);
			// Canonical form of the extraction folder, used as the containment base for every
			// entry.
			String destinationPath = untapFile.getParentFile().getCanonicalPath();

			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				File destinationFolder = new File(destinationPath, ze.getName());
				// Rejects entries whose canonical path leaves the target folder, e.g. "../x".
				// The canonical parent path has no trailing slash, so the separator is added for the
				// comparison.
				if (!destinationFolder.getCanonicalPath().startsWith(destinationPath + File.separator)) {
					// problem create fake zip
					MyAlert.show(activity, MyApp.getStr(R.string.MsgFileError)+"(Invalid Path)");
					zis.closeEntry();
					zis.close();
					return false;
				}
				AxDebug.debug(this, ze.getName());
				// Directory entries recreate (and clean) the matching subfolder before any files
				// inside it are written.
				if (ze.isDirectory()) {
					GxPref.backupCleanAndCreateFolder(activity, unzipFolder + ze.getName());
				} else {
					String tmp = ze.getName();
					// Lowercasing makes the skip case-insensitive, so "Crash.log" is not imported
					// either.
					tmp = tmp.toLowerCase();
					if (tmp.startsWith("crash") || tmp.startsWith("cydelin")) { // Do not import crash log files
						;
					} else {
						int count;
						byte[] buffer = new byte[BUFFER];
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
								new FileOutputStream(unzipFolder + ze.getName()));
						try {
							while ((count = zis.read(buffer)) != -1) {
								bufferedOutputStream.write(buffer, 0, count);
							}
						} finally {
							bufferedOutputStream.close();
						}
					}
				}
				zis.closeEntry();
			}
			zis.close();
		} catch (Exception e) {
			System.out.println(e);
			try {
				if (zis != null)
					zis.close();
				else if (fileInputStream != null)
					fileInputStream.close();
			} catch (IOException e2) {
			}
			MyAlert.show(activity, MyApp.getStr(R.string.MsgInputError) + " " + e.getMessage());
			return false;
		}
		return true;
	}

}
