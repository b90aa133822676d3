package org.cydelin.nx;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.cydelin.cnote.MyAsyncTaskForGinger;
import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.MyCalendarUtil;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyDialogUserPwd;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDialogList;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyScrollView;
import org.cydelin.myclass.MySpan;
import org.cydelin.myclass.MyTime;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;
import org.cydelin.share.AxGraphics;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

@SuppressLint("InlinedApi")
public class NxActivity extends MyActivityWithCustomBar {
    private static final String TAG = "NxActivity";
    public static final String TEMP_IMAGE_FILE_NAME = "tempImage";
    public static final String TEMP_IMAGE_FULL_NAME = "tempImage.jpg";
    private static final SimpleDateFormat utcHM = new SimpleDateFormat(MyTime.sdf_HHMM.toPattern(), Locale.US);
    private static final SimpleDateFormat utcEEE = new SimpleDateFormat(MyTime.sdfEEE.toPattern());
    private static final SimpleDateFormat utcYMD = new SimpleDateFormat(MyTime.sdf_YYYYMMDD.toPattern(), Locale.US);

    static {
        utcHM.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcEEE.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcYMD.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private boolean isUserEdited = false;
    private LinearLayout imagePanel;
    private ImageButton longClickImage;
    private NxRichTextEditor htmlEdit;
    private static long editingMsgID = 0;
    public String curEventID = "";
    private View mPasswordProtect;
    private boolean isCallFromWidget = false;
    private static String currentGlobalID;
    private static int currentColorIndex;
    private static int currentColor;

    private enum ExitType {BACK_PRESS, HOME_BUTTON, BACK_BUTTON}

    private static class LoadBigData extends MyAsyncTaskForGinger<String, String, Spanned> {
        private final ProgressBar progressBar;
        private final NxRichTextEditor htmlEdit;
        private final ContentValues record;
        private final WeakReference<NxActivity> _postActivity;

        public LoadBigData(NxActivity activity, ProgressBar progressBar, NxRichTextEditor htmlEdit, ContentValues record) {
            this.progressBar = progressBar;
            this.htmlEdit = htmlEdit;
            this.record = record;
            this._postActivity = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }

        @Override
        protected Spanned doInBackground(String... params) {
            if (_postActivity.get() == null) return null;
            return MySpan.str2Span(_postActivity.get(), record.getAsString("Content"), false, false, true);
        }

        @Override
        protected void onPostExecute(Spanned spanned) {
            super.onPreExecute();
            if (_postActivity.get() == null || _postActivity.get().isFinishing())
                return;
            if (spanned != null) {
                progressBar.setVisibility(View.GONE);
                htmlEdit.setText(null);
                htmlEdit.setText(spanned);
            }
        }

        @Override
        protected void onProgressUpdate(String... params) {
            super.onProgressUpdate(params);
        }
    }

    public NxActivity() {
        super(false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nx_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AxDebug.debug(this);
        setResult(RESULT_CANCELED); //The user may cancel to edit
        setTitle(R.string.MainBtnNote);
        AxTools.setPrefStr("prefAppSelectBook", "N");
        mPasswordProtect = findViewById(R.id.xmlPasswordProtect);
        imagePanel = findViewById(R.id.xmlImagePanel);
        htmlEdit = findViewById(R.id.xmlRichTextEditor);
        if (MyBasePref.getBool(this, R.string.bxKeyNoteSuggestion, false))
            htmlEdit.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        else
            htmlEdit.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        htmlEdit.editText.setSingleLine(false);

        //Set content:
        htmlEdit.callbackRTE = new NxRichTextEditor.CallbackRTE() {
            @Override
            public void onEdit() {
                setEditedNotSave();
            }

            @Override
            public void onSave() {
                saveIfAnyChange();
            }
        };

        //Action:
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askToSave(ExitType.BACK_BUTTON);
            }
        });
        btnBack.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                askToSave(ExitType.HOME_BUTTON);
                return true;
            }
        });
        boolean isVisibleOK = MyBasePref.getBool(this, R.string.bxKeyNoteShowOk, true);
        btnOk.setVisibility(isVisibleOK ? View.VISIBLE : View.GONE);
        setSaveButtonState(false);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveIfAnyChange();
                finish();
            }
        });
        boolean isVisibleDelete = MyBasePref.getBool(this, R.string.bxKeyNoteShowDelete, true);
        btnTrash.setVisibility(isVisibleDelete ? View.VISIBLE : View.GONE);
        btnTrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editingMsgID != 0) askDeleteNotepad(false);
                else if (isUserEdited) saveIfAnyChange();
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        //Data restore:
        Intent intent = getIntent();
        MyWidgetCaller caller = getWidgetCaller(intent, new int[]{R.id.CALL_EDITOR, R.id.CALL_MSG_EDIT, R.id.CALL_MSG_ADD});
        if (caller != null) {
            isCallFromWidget = true;
            if (caller.actionID == R.id.CALL_MSG_ADD) {
                AxDebug.trackClick(NxActivity.class.getSimpleName() + "_A", "W");
                editingMsgID = 0;
                currentColor = MyTool.getTabColor(AxTools.getPrefInt("prefNotepadActiveIndex", 0));
                currentColorIndex = 0;
                currentGlobalID = "";
                htmlEdit.setText("");
                htmlEdit.setBtnPinState(MyBasePref.getBool(this, R.string.bxKeyNoteToWidget, true), false);
            } else if (caller.actionID == R.id.CALL_MSG_EDIT) {
                AxDebug.trackClick(NxActivity.class.getSimpleName() + "_E", "W");
                editingMsgID = Long.parseLong(caller.extra);
                restoreRecord(editingMsgID);
            } else if (caller.actionID == R.id.CALL_EDITOR) {
                AxDebug.trackClick(NxActivity.class.getSimpleName() + "_B", "W");
                editingMsgID = 0;
                currentColor = MyTool.getTabColor(AxTools.getPrefInt("prefNotepadActiveIndex", 0));
                currentColorIndex = 0;
                currentGlobalID = "";
                htmlEdit.setText("");
                htmlEdit.setBtnPinState(MyBasePref.getBool(this, R.string.bxKeyNoteToWidget, true), false);
                String customInfo = intent.getStringExtra("customInfo");
                String[] tokens = customInfo.split(" ");
                String title = "";
                for (int i = 2; i < tokens.length; i++) {
                    title += (i > 2 ? " " : "") + tokens[i];
                }
                if (!customInfo.equals("")) {
                    MyEBCV ebcv = MyEBCV.createEbcvFromString(customInfo, false);
                    htmlEdit.setText(null);
                    htmlEdit.setText(MyHtml.fromHtml(MyEBCV.getTextFromEbcvString(this, ebcv, title, 30, "<br>")));
                }
            }
        } else {//Editor is called internally. Not from widget
            String extraType = intent.getStringExtra("extraType");
            if (extraType == null || extraType.equalsIgnoreCase("extraTypeAppend")) {
                if (extraType == null)
                    AxDebug.fix(this, "Unknown EditMode ");
                editingMsgID = 0;
                currentColorIndex = intent.getIntExtra("extraKey", 0);
                currentColor = MyTool.getTabColor(currentColorIndex);
                currentGlobalID = "";
                if (MyTool.autoGoEBCV != null && !MyTool.autoGoEBCV.equals("")) {
                    String[] split = MyTool.autoGoEBCV.split("\u0001");
                    MyEBCV ebcv = new MyEBCV();
                    ebcv.edition = split[1];
                    ebcv.bookNbr = Integer.parseInt(split[2]);
                    ebcv.chapterNbr = Integer.parseInt(split[3]);
                    ebcv.verseNbr = Integer.parseInt(split[4]);
                    int maxVerse = Math.min(ebcv.verseNbr, MyEBCV.getNbrOfVerses(ebcv.bookNbr, ebcv.chapterNbr));
                    try {
                        maxVerse = Integer.parseInt(split[5]);
                        maxVerse = Math.max(maxVerse, ebcv.verseNbr);
                        maxVerse = Math.min(maxVerse, MyEBCV.getNbrOfVerses(ebcv.bookNbr, ebcv.chapterNbr));
                    } catch (Exception e) {
                    }
                    htmlEdit.setText(null);
                    htmlEdit.setText(MyHtml.fromHtml(MyEBCV.getTextFromEbcvString(this, ebcv, "" + ebcv.chapterNbr + ":" + ebcv.verseNbr + "-" + maxVerse, 30, "<br>")));
                } else {
                    htmlEdit.setText("");
                }
                htmlEdit.setBtnPinState(MyBasePref.getBool(this, R.string.bxKeyNoteToWidget, true), false); //isPin
            } else {
                editingMsgID = intent.getIntExtra("extraKey", 0);
                restoreRecord(editingMsgID);
            }
        }

        //Prepare GUI:
        if (isCallFromWidget) { //from Widget
            Toast.makeText(this, R.string.MsgHoldOkToStay, Toast.LENGTH_LONG).show();
            btnTrash.setVisibility(View.VISIBLE);
            btnTrash.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AxDebug.debug(this, "Vibrate");
                    AxTools.vibrate(NxActivity.this);
                    askDeleteNotepad(true);
                    return true;
                }
            });
        }
        //Encrypt:
        boolean isPasswordEnabled = MyBasePref.getBool(this, R.string.bxKeyNotePasswordEnable, false);
        if (isPasswordEnabled
                && htmlEdit.getBtnLockState()//Lock is wanted
                && !MyDialogUserPwd.isValidPasswordWithinPeriod(this)//InvalidPassword or Expired
        ) {
            MyDialogUserPwd pwdDialog = new MyDialogUserPwd(this, R.string.PasswordEnter, new MyDialogUserPwd.Callback() {
                @Override
                public void onFinish(MyDialogUserPwd dialog, String password) {
                    if (password == null) {
                        dialog.dismiss();
                        NxActivity.this.finish();
                    } else if (dialog.isValidPassword(password)) {
                        dialog.dismiss();
                        mPasswordProtect.setVisibility(View.GONE);
                        NxActivity.this.doToolbarAnimation();
                    } else {
                        dialog.clearPasscode();
                        Toast.makeText(NxActivity.this, R.string.PasswordInvalid, Toast.LENGTH_SHORT).show();
                    }
                }
            }, true);
            pwdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AxDebug.debug(TAG, "OnCancel");
                    dialog.dismiss();
                    NxActivity.this.finish();
                }
            });
            pwdDialog.show();
        } else {
            mPasswordProtect.setVisibility(View.GONE);
            doToolbarAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        htmlEdit.setEditorColor(currentColor);
        AxTools.hideKeyboard(htmlEdit.editText);
    }

    private void doToolbarAnimation() {
        MyScrollView.scrollAnimation(htmlEdit.toolBarScroller);
    }

    @Override
    public void onPause() {
        super.onPause();
        AxTools.hideKeyboard(htmlEdit.editText);
        if (isUserEdited) {
            saveRecord();
            setSaveButtonState(false);
        }
    }

    private void setEditedNotSave() {
        isUserEdited = true;
        setResult(RESULT_OK);
        setSaveButtonState(true);
    }

    @Override
    public void onBackPressed() {
        askToSave(ExitType.BACK_PRESS);
    }

    private void askToSave(final ExitType exitType) {
        boolean isBackEnabled = MyBasePref.getBool(this, R.string.bxKeyNoteAskSave, false);
        if (isBackEnabled && isUserEdited) {
            MyAlert.show(this, MyApp.getStr(R.string.BtnExit),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitAction(exitType);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isUserEdited = false;
                            exitAction(exitType);
                        }
                    },
                    getString(R.string.BtnSaveExit),
                    getString(R.string.BtnCancelExit));
        } else {
            exitAction(exitType);
        }
    }

    private void exitAction(ExitType exitType) {
        switch (exitType) {
            case BACK_PRESS: {
                if (!isFinishing()) super.onBackPressed();
                break;
            }
            case HOME_BUTTON: {
                onClickHome(true);
                break;
            }
            case BACK_BUTTON: {
                onClickBack(null);
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("stateMode", 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AxDebug.info(TAG, "onActivityResult:" + requestCode + "," + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MyConst.REQUEST_CAMERA: { //Camera
                if (resultCode == RESULT_OK) {
                    setEditedNotSave();
                    Uri mCapturedImageURI = NxRichTextEditor.getExtStorageTempFileUri(this, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), false);
                    if (mCapturedImageURI != null) {
                        saveRecord();
                        addImageViewToScreen(getImageViewFromIntent(mCapturedImageURI, requestCode));
                        setSaveButtonState(true);
                    }
                }
                break;
            }
            case MyConst.REQUEST_PHOTO: { //Gallery
                if (resultCode == RESULT_OK) {
                    setEditedNotSave();
                    saveRecord();
                    Uri selectedImageUri = data.getData();
                    addImageViewToScreen(getImageViewFromIntent(selectedImageUri, requestCode));
                    setSaveButtonState(true);
                }
                break;
            }
            case MyConst.REQUEST_EVENT: { //Calendar event
                if (resultCode == RESULT_OK) {
                    doOnAfterEventEdit(data);
                }
                break;
            }
            case MyConst.REQUEST_CONTACT: { //Contact
                if (resultCode == RESULT_OK) {
                    setEditedNotSave();
                    Uri uri = data.getData();
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                            String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                            htmlEdit.pasteCustomURL("3", id + " " + name);
                        }
                        cursor.close();
                    }
                } else {
                    AxTools.showKeyboard(htmlEdit.editText, imagePanel);
                }
                break;
            }
        }
    }

    private void addImageViewToScreen(ImageButton imageButton) {
        if (imageButton == null)
            return;
        imagePanel.addView(imageButton);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageButton.getLayoutParams();
        layoutParams.setMargins(4, 0, 4, 0);
        imageButton.setLayoutParams(layoutParams);
    }

    private ImageButton getImageViewFromIntent(Uri selectedImageUri, int requestCode) {
        ImageButton imageButton = null;
        Bitmap bmBigMem = getHalfDeviceSizeBitmap(selectedImageUri);
        if (bmBigMem == null) {
            return null;
        }
        float rotate = 0;
        if (requestCode == MyConst.REQUEST_CAMERA)
            rotate = 0;
        else
            rotate = getOrientation(this, selectedImageUri);
        if (rotate != 0) {
            Matrix mtx = new Matrix();
            mtx.postRotate(rotate);
            Bitmap rotatedBMBig;
            Bitmap rotatedBMSmall;
            try {
                rotatedBMBig = Bitmap.createBitmap(bmBigMem, 0, 0, bmBigMem.getWidth(), bmBigMem.getHeight(), mtx, true);
                rotatedBMSmall = AxGraphics.getThumbnail(rotatedBMBig);
            } catch (Exception err) {
                AxDebug.fix(TAG, "Memory Full Error" + err.getMessage());
                return imageButton;
            }
            MyDB.getDB().insertNotepadImage(-1, MyDB.NotepadImage.IMAGE, AxGraphics.bitmapToByte(rotatedBMBig), AxGraphics.bitmapToByte(rotatedBMSmall));
            long dataID = MyDB.getDB().getNotepadJustInsertImageID();
            MyDB.getDB().updateNotepadImageMsgID(dataID, NxActivity.editingMsgID);
            imageButton = getNewImageButton(dataID, rotatedBMSmall);
        } else {
            Bitmap bmSmall = AxGraphics.getThumbnail(bmBigMem);
            MyDB.getDB().insertNotepadImage(-1, MyDB.NotepadImage.IMAGE, AxGraphics.bitmapToByte(bmBigMem), AxGraphics.bitmapToByte(bmSmall));
            long dataID = MyDB.getDB().getNotepadJustInsertImageID();
            MyDB.getDB().updateNotepadImageMsgID(dataID, NxActivity.editingMsgID);
            imageButton = getNewImageButton(dataID, bmSmall);
        }
        return imageButton;
    }

    private int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor == null || cursor.getCount() != 1) {
                if (cursor != null) cursor.close();
                return 0;
            }
            cursor.moveToFirst();
            int orientation = cursor.getInt(0);
            cursor.close();
            return orientation;
        } catch (Exception e) {
            return 0;
        }
    }

    private Bitmap getHalfDeviceSizeBitmap(Uri uri) {
        InputStream is = null;
        Bitmap bmBigMem = null;
        try {
            is = getContentResolver().openInputStream(uri);
            bmBigMem = AxGraphics.getBitmapUponHalfDevicePixels(is);
            if (is != null)
                is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmBigMem;
    }

    private ImageButton getNewImageButton(long id, Bitmap bitmap) {
        ImageButton imageButton = new ImageButton(this);
        imageButton.setTag(R.id.TAG_IMAGE_ID, id);
        imageButton.setImageBitmap(bitmap);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickImage(v);
            }
        });
        //Long Touch:
        imageButton.setLongClickable(true);
        imageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClickImage = (ImageButton) v;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onLongClickImage();
                    }
                });
                return false;
            }
        });
        return imageButton;
    }

    private void onLongClickImage() {
        Resources res = getResources();
        String[] choices = {res.getString(R.string.TxtDelete), res.getString(R.string.TxtIdeaTitleShare)};
        new MyDialogList(this, null, 0, choices, 0, new MyDialogList.ReadyListener() {
            @Override
            public void ready(MyDialogList dialog, int which) {
                if (which == -1)
                    return;
                switch (which) {
                    case 0: {
                        askDeleteImage();
                        break;
                    }
                    case 1: {
                        askShare();
                        break;
                    }
                }
                dialog.dismiss();
            }
        }).show();
    }

    private void askDeleteImage() {
        MyAlert.show(this, MyApp.getStr(R.string.TxtDelete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long id = Long.parseLong(longClickImage.getTag(R.id.TAG_IMAGE_ID).toString());
                MyDB.getDB().deleteNotepadFiles(id);
                longClickImage.setImageBitmap(null);
                imagePanel.removeView(longClickImage);
                saveRecord();
            }
        }, MyAlert.CANCEL_LISTENER);
    }

    private void askShare() {
        File file = prepareImageForExternalAccess(longClickImage);
        if (file != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            if (Build.VERSION.SDK_INT < 24) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", file));
            }
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.TxtIdeaTitleShare)));
        }
    }

    private void onClickImage(final View v) {
        htmlEdit.progressBar.setVisibility(View.VISIBLE);
        AxTools.runFollow(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = prepareImageForExternalAccess(v);
                    if (file != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (Build.VERSION.SDK_INT < 24) {
                            intent.setDataAndType(Uri.fromFile(file), "image/*");
                        } else {
                            intent.setDataAndType(FileProvider.getUriForFile(NxActivity.this, getPackageName() + ".provider", file), "image/*");
                        }
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.TxtIdeaTitleView)));
                    }
                } catch (Exception e) {
                    AxDebug.error(this, "Image " + e.getMessage());
                }
                htmlEdit.progressBar.setVisibility(View.GONE);
            }
        });
    }

    private File prepareImageForExternalAccess(View v) {
        List<ContentValues> values = MyDB.getDB().getNotepadImagesByDataID(Integer.parseInt(v.getTag(R.id.TAG_IMAGE_ID).toString()));
        if (values.size() > 0) {
            String error = getString(R.string.MsgSystemError);
            ContentValues rec = values.get(0);
            byte[] byteArray = rec.getAsByteArray("BigData");
            if (byteArray == null) {
                AxToast.toast(AxToast.MsgType.ERROR, this, error + " 0");
                return null;
            }
            ByteArrayInputStream bytesarray = new ByteArrayInputStream(byteArray);
            Bitmap bmp = BitmapFactory.decodeStream(bytesarray);
            File mFileTemp = NxRichTextEditor.getExtStorageTempFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), true);
            if (mFileTemp == null) {
                try {
                    mFileTemp.createNewFile();
                } catch (Exception e) {
                    AxToast.toast(AxToast.MsgType.ERROR, this, error + " 1");
                }
                return null;
            }
            AxDebug.info(this, "Image File Location:" + mFileTemp.getAbsolutePath());
            FileOutputStream fo1 = null;
            try {
                fo1 = new FileOutputStream(mFileTemp);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, fo1);
                fo1.flush();
                fo1.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                AxToast.toast(AxToast.MsgType.ERROR, this, error + " 3");
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                AxToast.toast(AxToast.MsgType.ERROR, this, error + " 4");
                return null;
            }
            Uri mPicUri = Uri.fromFile(mFileTemp);
            AxDebug.info(this, "Image File Location:" + mPicUri.toString());
            return mFileTemp;
        } else {
            AxToast.toast(AxToast.MsgType.WARN, this, R.string.MsgNoRecord);
        }
        return null;
    }

    private void saveRecord() {
        setResult(RESULT_OK); //Really User edit => Update the widgets
        String str = MySpan.span2Str(this, htmlEdit.editText.getText());
        boolean isPin = htmlEdit.getBtnPinState();
        boolean isLock = htmlEdit.getBtnLockState();
        String lockPin = "";
        if (isPin)
            if (isLock)
                lockPin = "PL";
            else
                lockPin = "P";
        else if (isLock)
            lockPin = "L";
        if (editingMsgID == 0)
            editingMsgID = MyDB.getDB().insertNotepadRecord("", "", lockPin, currentColorIndex, str, curEventID);
        else {
            MyDB.getDB().updateNotepadRecord(currentGlobalID, editingMsgID, lockPin, currentColorIndex, null, str,
                    curEventID);
        }
        resetEditedAfterSave();
        MyBroadcastReceiver.updateAllWidget(this);
    }

    private void saveIfAnyChange() {
        saveRecord();
        setSaveButtonState(false);
        Toast.makeText(this, R.string.MsgSaved, Toast.LENGTH_SHORT).show();
        AxEvents.getInstances().sendEvent(new AxEvents.AxEventInfo(this, -1, MyConst.AX_EVENT_TYPE_REFRESH_NX));
    }

    private void setSaveButtonState(boolean isOn) {
        htmlEdit.setBtnSaveState(isOn);
    }

    private void resetEditedAfterSave() {
        isUserEdited = false;
        setResult(RESULT_OK);
        setSaveButtonState(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isNoPermission = MyPermission.getInstance().onNoPermission(requestCode, permissions, grantResults, new MyPermission.Callback() {
            @Override
            public void onRequestResult(int requestCode, boolean isSuccess) {
                if (requestCode == 6 && isSuccess) {
                    htmlEdit.onPermissionGo(true);
                }
            }
        });
        if (isNoPermission)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean restoreRecord(long selectedMsgID) {
        List<ContentValues> values = MyDB.getDB().getNotepadRecordByMsgID(selectedMsgID);
        if (values.size() > 0) {
            ContentValues notepadCursor = values.get(0);
            currentColorIndex = notepadCursor.getAsInteger("Color");
            currentColor = MyTool.getTabColor(currentColorIndex);
            currentGlobalID = notepadCursor.getAsString("GlobalID");
            curEventID = notepadCursor.getAsString("EventID");
            AxDebug.info(TAG, "EventID:" + curEventID);
            boolean isLock = notepadCursor.getAsString("Type").equals("L") || notepadCursor.getAsString("Type").equals("PL");
            boolean isPin = notepadCursor.getAsString("Type").equals("P") || notepadCursor.getAsString("Type").equals("PL");
            htmlEdit.setBtnPinState(isPin, false);
            htmlEdit.setBtnLockState(isLock, false);
            String str = notepadCursor.getAsString("Content");
            if (str.length() > 4096) {
                LoadBigData runner = new LoadBigData(this, htmlEdit.progressBar, htmlEdit, notepadCursor);
                runner.executeOnExecutor(MyAsyncTaskForGinger.THREAD_POOL_EXECUTOR);
            } else {
                htmlEdit.setText(null);
                htmlEdit.setText(MySpan.str2Span(this, str, false, false, true));
            }
            setOldContent(notepadCursor);
            return true;
        } else {
            htmlEdit.setText("");
            doRefreshEventPanel("");
            return false;
        }

    }

    private void setOldContent(ContentValues notepadCursor) {
        long selectedMsgID = notepadCursor.getAsLong("MsgID");
        if (selectedMsgID != NxActivity.editingMsgID)
            selectedMsgID = NxActivity.editingMsgID;
        List<ContentValues> values = MyDB.getDB().getNotepadImages(selectedMsgID, false);
        for (ContentValues rec : values) {
            addImageViewToScreen(getNewImageButton(
                    rec.getAsLong("DataID"),
                    AxGraphics.getBitmapUponDevicePixels(rec.getAsByteArray("SmallData"))));
        }
        doRefreshEventPanel(curEventID);
    }

    private void askDeleteNotepad(final boolean gotoHome) {
        MyAlert.show(this,
                (curEventID.equals("") && imagePanel.getChildCount() <= 0) ?
                        getResources().getString(R.string.TxtDelete)
                        : getResources().getString(R.string.TxtDeleteNotepadAndEvent),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDeleteNotepad(gotoHome);
                    }
                }, MyAlert.CANCEL_LISTENER);
    }

    private void doDeleteNotepad(boolean gotoHome) {
        MyDB.getDB().deleteNotepad(editingMsgID);
        if (isCallFromWidget) { //From the widget
            if (gotoHome) {
                onClickHome(false);
            } else {
                finish();
            }
        } else {
            setResult(RESULT_OK);
            finish();
        }
        MyBroadcastReceiver.updateAllWidget(this);
    }

    private void doRefreshEventPanel(String eventID) {
        curEventID = eventID;
        LinearLayout panel = htmlEdit.findViewById(R.id.xmlRichTimerPanel);
        if (curEventID.equals("")) {
            panel.setVisibility(View.GONE);
            return;
        }
        HashMap<String, String> map = MyCalendarUtil.getEventCursor(this, curEventID);
        if (map.size() <= 0) {
            curEventID = "";
            saveRecord();
            panel.setVisibility(View.GONE);
            return;
        }
        panel.setVisibility(View.VISIBLE);
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                htmlEdit.onClickTimeButton();
            }
        });
        TextView textViewTime = htmlEdit.findViewById(R.id.xmlRichEventTime);
        textViewTime.setText(null);
        String[] prep = getFrToDateTime(this, map);
        if (prep[0].equals("1")) {//All day
            if (prep[1].compareTo(prep[3]) == 0)
                textViewTime.setText(prep[1] + " " + map.get("title"));
            else
                textViewTime.setText(prep[1] + " - " + prep[3] + " " + map.get("title"));
        } else {
            if (prep[1].compareTo(prep[3]) == 0)
                textViewTime.setText(prep[1] + " " + prep[2] + " - " + prep[4] + " " + map.get("title"));
            else
                textViewTime.setText(prep[1] + " " + prep[2] + " - " + prep[3] + " " + prep[4] + " " + map.get("title"));
        }

        ImageView imageViewCancel = htmlEdit.findViewById(R.id.xmlRichEventTimeCancel);
        imageViewCancel.setTag(R.id.TAG_ID, curEventID);
        imageViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askDeleteEvent(Long.parseLong(v.getTag(R.id.TAG_ID).toString()));
            }
        });
    }

    private void askDeleteEvent(final long id) {
        MyAlert.show(this, MyApp.getStr(R.string.TxtDelete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDeleteEvent(id);
                    }
                }, MyAlert.CANCEL_LISTENER);
    }

    private void doDeleteEvent(long id) {
        ContentResolver cr = getContentResolver();
        Uri deleteUri = ContentUris.withAppendedId(MyCalendarUtil.getEventUri(), id);
        int rows = cr.delete(deleteUri, null, null);
        if (rows >= 1) {
            curEventID = "";
            saveRecord();
            Toast.makeText(this, R.string.MsgDeleted, Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(this, R.string.MsgNotFind, Toast.LENGTH_SHORT).show();
        doRefreshEventPanel("");
        MyBroadcastReceiver.updateAllWidget(this);
    }

    private void doOnAfterEventEdit(Intent data) {
        String newEventID = data.getStringExtra("extraEventID");
        AxDebug.info(TAG, "doOnAfterEventEdit:" + curEventID + "," + newEventID);
        if (curEventID.equals("")) {
            if (!newEventID.equals("")) {
                doRefreshEventPanel(newEventID);
                saveRecord();
            }
        } else {
            if (newEventID.equals("")) {
                curEventID = "";
                doRefreshEventPanel(curEventID);
                saveRecord();
            } else {
                doRefreshEventPanel(newEventID);
                saveRecord();
            }
        }
    }

    static private String[] getFrToDateTime(Context context, HashMap<String, String> map) {
        String[] map2 = new String[6];
        map2[0] = getMapString(map, "allDay");
        Calendar from = null;
        if (map2[0].equals("1")) { //All day
            from = Calendar.getInstance();
            from.setTimeInMillis(Long.parseLong(map.get("dtstart")));
            map2[1] = MyCalendarUtil.getUtcDate(from);
            map2[2] = MyCalendarUtil.getUtcTime(from);
        } else {
            from = Calendar.getInstance();
            from.setTimeInMillis(Long.parseLong(map.get("dtstart")));
            map2[1] = MyCalendarUtil.getLocalDate(from);
            map2[2] = MyCalendarUtil.getLocalTime(from);
        }
        Calendar to = (Calendar) from.clone();
        Long timeEnd = getMapLong(map, "dtend");
        if (timeEnd == 0) {
            String duration = getMapString(map, "duration");
            if (duration.equals("")) {
                Toast.makeText(context, R.string.MsgCalendarErrorEndDura, Toast.LENGTH_SHORT).show();
            } else {
                String durationUnit = duration.substring(duration.length() - 1, duration.length());
                try {
                    if (durationUnit.equalsIgnoreCase("S"))
                        to.add(Calendar.SECOND, Integer.parseInt(duration.substring(1, duration.length() - 1)));
                    else if (durationUnit.equalsIgnoreCase("D")) //P1D
                        to.add(Calendar.DATE, Integer.parseInt(duration.substring(1, duration.length() - 1)) - 1);
                    else
                        Toast.makeText(context, context.getString(R.string.MsgCalendarErrorDuration) + ":" + duration, Toast.LENGTH_SHORT).show();
                } catch (NumberFormatException e) {
                    AxDebug.fix(TAG, "DurationError:" + duration);
                }
            }
            map2[3] = MyTime.sdf_YYYYMMDD.format(to.getTime()) + " " + MyTime.sdfEEE.format(to.getTime());
            map2[4] = MyTime.sdf_HHMM.format(to.getTime());
        } else {
            to.setTimeInMillis(timeEnd);
            if (map2[0].equals("1")) { //All day
                to.add(Calendar.MINUTE, -1);
                map2[3] = utcYMD.format(to.getTime()) + " " + utcEEE.format(to.getTime());
                map2[4] = utcHM.format(to.getTime());
            } else {
                map2[3] = MyTime.sdf_YYYYMMDD.format(to.getTime()) + " " + MyTime.sdfEEE.format(to.getTime());
                map2[4] = MyTime.sdf_HHMM.format(to.getTime());
            }
        }
        map2[5] = String.valueOf(from.getTimeInMillis());
        return map2;
    }

    static private Long getMapLong(HashMap<String, String> map, String key) {
        Long ret = 0L;
        if (map.containsKey(key)) {
            try {
                ret = Long.parseLong(NxActivity.getMapString(map, key));
            } catch (Exception e) {
            }
        }
        return ret;
    }

    static private String getMapString(HashMap<String, String> map, String key) {
        String str = "";
        if (map.containsKey(key))
            str = map.get(key);
        if (str == null)
            str = "";
        return str;
    }

}
