/*
 * Builds a note editor from a LinearLayout. It inflates a layout with a pinch-zoomable scroll view
 * around an EditText and a scrolling toolbar, and wires each toolbar button to a handler that
 * edits spans, moves the caret, deletes text or inserts content. Inserted content can be a time
 * stamp, a reading plan, verse text or a verse link, a contact, or a request for a photo or camera
 * image. Typed changes pass through HtmlWatcher into EditHistory, which undo and redo replay with
 * recording switched off. The host must set callbackRTE before any edit, because nearly every
 * change path calls onEdit. The host must also call setText, which is the only place the watcher
 * and the link-aware movement method are attached.
 */
package org.cydelin.nx;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.KeyListener;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.cydelin.bx.BxActivity;
import org.cydelin.cnote.BlankActivity;
import org.cydelin.cnote.MyCalendarUtil;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyDialogForActivity;
import org.cydelin.cnote.MyDialogForPost;
import org.cydelin.cnote.MyDialogUserPwd;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.MyLicense;
import org.cydelin.cnote.MyOnScaleGestureListener;
import org.cydelin.cnote.MyPHP;
import org.cydelin.cnote.MyPermission;
import org.cydelin.cnote.MyScrollViewGesture;
import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.ex.ExActivity;
import org.cydelin.ex.ExHelper;
import org.cydelin.main.MainActivity;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDBobj;
import org.cydelin.myclass.MyDialogList;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MySpan;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxGraphics;
import org.cydelin.share.AxTools;

/**
 * The toolbar lock, pin and save buttons keep their on/off state in their view tags. The public
 * get and set state methods read and write those tags, so they only work after the constructor has
 * run addListeners.
 */
public class NxRichTextEditor extends LinearLayout {

    private static final String TAG = "NxRichTextEditor";

    public EditText editText;
    public ProgressBar progressBar;
    public HorizontalScrollView toolBarScroller;

    /**
     * Holds a pair of offsets into the editor text. When built by getBegEndPos, begPos is never
     * greater than endPos, even if the user selected backwards.
     */
    private static class Range {
        private int begPos;
        private int endPos;
    }

    /**
     * Decides what postCallback.onFinish inserts. LINK inserts a tappable reference span. TEXT
     * inserts the verse text itself.
     */
    private enum DialogType {LINK, TEXT}

    /**
     * The constructor casts its context to NxActivity, so the view can only be inflated inside
     * that activity; any other host throws a ClassCastException during construction.
     */
    private NxActivity mActivity;
    private Context context;

    private ImageButton btnSave;
    private ImageButton btnLock;
    private ImageButton btnPin;
    private MyDialogForPost postDialog;
    private DialogType postDialogType;

    /**
     * Kept as a field so the time-stamp dialog listener can index the strings that were formatted
     * when the dialog opened.
     */
    private String[] timeItemList;

    private EditHistory editHistory;
    private HtmlWatcher htmlWatcher;
    private MyScrollViewGesture scrollView;
    /**
     * Non-null only while a network verse fetch is running. onFinish refuses a second request
     * until onPostExecute clears this in its finally block.
     */
    private AsyncBibleData asyncBibleData;

    /**
     * When true, afterTextChanged moves the caret one place left after the next change and resets
     * the flag, so the move happens only once.
     */
    private boolean mScheduleMoveLeft;
    private boolean mIsUndoOrRedo = false; //skips history recording while undoing/redoing
    private View onRequestView;

    /**
     * Book records are loaded by doPastePlan and emptied again when it finishes. getLink indexes
     * this list by book number minus one, so it may only be called while the list is filled.
     */
    private static List<ContentValues> books;

    /**
     * Must be assigned by the host before the user edits anything. onEdit fires on every text
     * change, including undo and redo, and on every toolbar edit. onSave fires only when the save
     * button's tag is true.
     */
    public CallbackRTE callbackRTE;

    public static abstract class CallbackRTE {
        public abstract void onEdit();
        public abstract void onSave();
    }

    public NxRichTextEditor(Context context) {
        super(context);

        initSetup(context);
    }

    public NxRichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        initSetup(context);
    }
    /**
     * The order of steps matters here. The layout must be added before any findViewById call.
     * EditHistory must exist before HtmlWatcher, which keeps a reference to it. The EditText's
     * original key listener is stored in a tag so that setReadOnly(false) can restore it. The
     * watcher itself is not attached here; setText attaches it.
     */
    private void initSetup(Context context) {
        mActivity = (NxActivity) context;
        this.context = context;

        addView(MyTool.getLayout(context, R.layout.nx_rich_text_editor));

        editHistory = new EditHistory();
        htmlWatcher = new HtmlWatcher(editHistory);

        progressBar = findViewById(R.id.xmlRichProgressBar);
        progressBar.setVisibility(View.GONE);

        // A positive gesture value from the pinch listener grows the text by one 2 px step, and
        // any other value shrinks it, through the same handlers used by the font buttons.
        ScaleGestureDetector gDetector = new ScaleGestureDetector(context, new MyOnScaleGestureListener( new MyOnScaleGestureListener.CallBack() {
            @Override
            public void onChange(int gesture) {
                if (gesture > 0)
                    onClickFontIncrease();
                else
                    onClickFontDecrease();
            }
        }));

        scrollView = findViewById(R.id.xmlScrollView);
        MyTheme.setRoundEditText(scrollView);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.gDectector = gDetector; //scrollView intercept scale event

        //Inside ScrollView
        editText = findViewById(R.id.xmlEditText);
        MyTheme.setEditText(editText);
        // The minimum height is the longer side of the screen, so the editable area is at least a
        // full screen tall whether the device is held upright or sideways.
        editText.setMinimumHeight( Math.max(AxTools.getScreenHeight(), AxTools.getScreenWidth()) );

        // The stored size is in pixels, because the font handlers save the value they apply with
        // COMPLEX_UNIT_PX. Zero means nothing has been saved yet, so the layout's own size is
        // kept. The saved value is passed through sizeRange before it is applied.
        int fSize = AxTools.getPrefInt("prefNotepadFontSize", 0);
        if ( fSize != 0 ) {
            fSize = sizeRange(fSize);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fSize);
        }

        // TAG_READONLY starts false, meaning editable. isInReadMode casts this tag to Boolean, so
        // it must be set before any toolbar handler runs.
        editText.setTag(R.id.TAG_READONLY, false);
        editText.setTag(R.id.TAG_LISTENER_KEY, editText.getKeyListener());
        addListeners();

        toolBarScroller = findViewById(R.id.xmlScroller);
        LinearLayout toolBar = findViewById(R.id.xmlToolbar);
        for (int i = 0; i < toolBar.getChildCount(); i++) {
            MyTheme.setRichTextMenu(toolBar.getChildAt(i));
        }

    }

    /*
     *  Events
     */
    private int sizeRange(int nextSize) {
        int minSize = AxTools.dp2px(12f);
        int maxSize = AxTools.dp2px(32f);

        return AxTools.getValueBetweenMaxMin(nextSize, minSize, maxSize);
    }

    /**
     * getTextSize returns pixels. The new size is therefore applied and saved in pixels too, which
     * keeps the preference in the unit that initSetup reapplies. For example, a current size of
     * 30.0f becomes 32, and it is then passed through sizeRange.
     */
    private void onClickFontIncrease() {
        int nextSize = (int) editText.getTextSize();

        nextSize += 2;
        nextSize = sizeRange(nextSize);

        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nextSize);

        AxTools.setPrefInt("prefNotepadFontSize", nextSize);
    }

    /**
     * This mirrors onClickFontIncrease with a 2 px step down. For example, 26 px becomes 24 px,
     * which the same sizeRange bounds then limit.
     */
    private void onClickFontDecrease() {
        int nextSize = (int) editText.getTextSize();

        nextSize -= 2;
        nextSize = sizeRange(nextSize);

        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nextSize);

        AxTools.setPrefInt("prefNotepadFontSize", nextSize);
    }

    /**
     * The button's tag is true while the editor is editable. A click flips both the tag and the
     * mode. The keyboard is hidden before the field stops being focusable.
     */
    private void onClickReadButton(View v) {

        ImageButton readButton = (ImageButton) v;
        if ((Boolean) readButton.getTag()) {
            AxTools.hideKeyboard(editText);
            setReadOnly(true);

            readButton.setTag(false);
            readButton.setImageResource( R.drawable.img_action_edit_disable);

            Toast.makeText(context, R.string.MsgModeRead, Toast.LENGTH_SHORT).show();
        }
        else {
            setReadOnly(false);

            readButton.setTag(true);
            readButton.setImageResource( R.drawable.img_action_edit_white);

            Toast.makeText(context, R.string.MsgModeEdit, Toast.LENGTH_SHORT).show();
        }
    } //onClickReadButton

    /**
     * The click only reaches onSave when the tag set by setBtnSaveState is true. A disabled save
     * icon does nothing.
     */
    private void onClickSaveButton(View v) {

        ImageButton btn = (ImageButton) v;
        if ( (Boolean) btn.getTag() )
            callbackRTE.onSave();

    } //onClickSaveButton

    /**
     * onEdit is reported before the pin state toggles, so the host treats a pin change as an
     * unsaved edit.
     */
    private void onClickPinButton() {
        if (isInReadMode())
            return;

        callbackRTE.onEdit();

        setBtnPinState( !(Boolean) btnPin.getTag(), true );
    } //onClickPinButton

    /**
     * showToast is false for silent restores of the state; only user clicks pass true.
     */
    public void setBtnPinState(boolean state, boolean showToast) {
        if (state) {
            btnPin.setTag(true);
            btnPin.setImageResource( R.drawable.img_tb_pin_enable );

            if (showToast)
                Toast.makeText(context, R.string.MsgModePin, Toast.LENGTH_SHORT).show();
        }
        else {
            btnPin.setTag(false);
            btnPin.setImageResource( R.drawable.img_tb_pin_disable );

            if (showToast)
                Toast.makeText(context, R.string.MsgModeUnPin, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean getBtnPinState(){
        return (Boolean) btnPin.getTag();
    }

    /**
     * The tag written here is the only gate for onClickSaveButton.
     */
    public void setBtnSaveState(boolean state) {
        if (state) {
            btnSave.setTag(true);
            btnSave.setImageResource( R.drawable.img_action_ok_white );
        }
        else {
            btnSave.setTag(false);
            btnSave.setImageResource( R.drawable.img_action_ok_disable );
        }
    }

    /**
     * A stored value of -2 means no passcode was ever saved. In that case the user is walked
     * through the two-dialog set-passcode flow, and the lock toggles only once both entries match.
     * Otherwise the lock toggles at once, and turning it on warns the user if the note-password
     * preference is still off.
     */
    private void onClickLockButton() {
        if (isInReadMode())
            return;

        if ( !MyLicense.isAllowToRun(context, false, true, false) )
            return;

        callbackRTE.onEdit();

        long pwd = AxTools.getPrefLong("prefPasscodeNumber", -2L);
        if ( pwd == -2 ) {
            new MyDialogUserPwd(context, R.string.PasswordEnter, new MyDialogUserPwd.Callback() {
                @Override
                public void onFinish(MyDialogUserPwd dialog, String newPwd) {
                    dialog.dismiss();
                    if (newPwd == null)
                        return;

                    askPasscodeAgain(newPwd);
                }
            }).show();
        }
        else {
            setBtnLockState(!(Boolean) btnLock.getTag(), true);

            if (getBtnLockState()) {
                if ( !MyBasePref.getBool(context, R.string.bxKeyNotePasswordEnable, false) )
                    Toast.makeText(context, R.string.PasswordDisable, Toast.LENGTH_SHORT).show();
            }
        }
    } //onClickLockButton

    /**
     * A null result means the dialog was cancelled. The second entry must equal the first. For
     * example, "1234" then "1234" stores 1234 and toggles the lock, while "1234" then "1235" only
     * shows the mismatch toast. An empty matching entry stores -1. Turning the lock on also
     * enables the note-password preference, and fills the minutes preference from the integer
     * resource when it still reads -1.
     */
    private void askPasscodeAgain(final String passcode) {
        new MyDialogUserPwd(context, R.string.PasswordReenter, new MyDialogUserPwd.Callback() {
            @Override
            public void onFinish(MyDialogUserPwd dialog, String pwd) {
                dialog.dismiss();
                if (pwd == null)
                    return;

                if (pwd.equals(passcode)) {
                    long setTo = -1;
                    if (!pwd.equals(""))
                        setTo = Integer.valueOf(pwd);

                    AxTools.setPrefLong("prefPasscodeNumber", setTo);

                    setBtnLockState(!(Boolean) btnLock.getTag(), true);
                    if (getBtnLockState()) {
                        MyBasePref.setBool(getContext(), R.string.bxKeyNotePasswordEnable, true);

                        if (MyBasePref.getInt(getContext(), R.string.bxKeyNotePasswordMins, -1) == -1)
                            MyBasePref.setInt(getContext(), R.string.bxKeyNotePasswordMins, getResources().getInteger(R.integer.cxValueNotePasswordMins));
                    }
                }
                else
                    Toast.makeText(context, R.string.PasswordSame, Toast.LENGTH_SHORT).show();
            }
        }).show();
    } //askPasscodeAgain

    /**
     * The tag written here is what getBtnLockState returns and what the lock handlers flip.
     */
    public void setBtnLockState(boolean state, boolean showToast) {
        if (state) {
            btnLock.setTag(true);
            btnLock.setImageResource( R.drawable.img_tb_lock_white);

            if (showToast)
                Toast.makeText(context, R.string.EditorModeLock, Toast.LENGTH_SHORT).show();
        }
        else {
            btnLock.setTag(false);
            btnLock.setImageResource( R.drawable.img_tb_lock_disable);

            if (showToast)
                Toast.makeText(context, R.string.EditorModeUnLock, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean getBtnLockState(){
        return (Boolean) btnLock.getTag();
    }

    /**
     * The clicked view is remembered, and permission request 6 is checked. The insert menu opens
     * immediately only when checkPermission returns true; otherwise nothing more happens in this
     * call.
     */
    private synchronized void onClickInsertButton(View v, boolean forcePermission) {
        if (isInReadMode())
            return;

        onRequestView = v;
        if ( MyPermission.getInstance().checkPermission(mActivity, 6, forcePermission) )
            onPermissionGo(false);
    }//onClickInsertButton

    /**
     * The menu items come from a comma-separated string resource. A result of -1 means the dialog
     * was dismissed without a choice. The chosen action is handed to AxTools.runLater, and the
     * dialog is dismissed right after scheduling it.
     */
    public void onPermissionGo(final boolean noPermission) {
        final String[] valueItemList = context.getString(R.string.NoteInsertMenu).split(",");
        final MyDialogList valueList = new MyDialogList(context, context.getString(R.string.NoteInsertTitle), 1, valueItemList, -1, new MyDialogList.ReadyListener() {
            @Override
            public void ready(MyDialogList dialog, int which) {
                if (which == -1)
                    return;

                final int valueIndex = which;
                AxTools.runLater( new Runnable() {
                    @Override
                    public void run() {
                        // These indexes must follow the order of the items in the NoteInsertMenu
                        // string. Reordering either one without the other would run the wrong
                        // action.
                        switch (valueIndex) {
                            case 0:
                                onClickStampButton();
                                break;
                            case 1:
                                onClickBibleTextButton();
                                break;
                            case 2:
                                onClickBibleLinkButton();
                                break;
                            case 3:
                                onClickContactAddButton();
                                break;
                            case 4:
                                onClickPhotoButton();
                                break;
                            case 5:
                                onClickCameraButton();
                                break;
                            case 6:
                                onClickPlanButton();
                                break;
                            default:
                                break;
                        }
                    }
                });

                dialog.dismiss();
            }
        });
        valueList.show();

    } //onPermissionGo

    /**
     * The picked image comes back through the host activity's onActivityResult under
     * REQUEST_PHOTO. Nothing is inserted here.
     */
    private void onClickPhotoButton() {
        if (isInReadMode())
            return;

        Intent pick = new Intent();
        pick.setType("image/*");
        pick.setAction(Intent.ACTION_GET_CONTENT);
        mActivity.startActivityForResult(pick, MyConst.REQUEST_PHOTO);
    }

    /**
     * Always points to tempImage.jpg inside saveDIR. With renew true, any old file is deleted and
     * the path is returned for a fresh capture, even though the file does not exist yet. With
     * renew false, null is returned unless the file already exists, so a caller can tell whether a
     * capture was written.
     */
    public static File getExtStorageTempFile(File saveDIR, boolean renew) {
        File photo = new File(saveDIR + File.separator + "tempImage.jpg");

        if (renew) {
            if (photo.exists())
                photo.delete();
        }
        else {
            if (!photo.exists())
                return null;
        }

        return photo;
    }

    /**
     * Before API 24 a plain file Uri is returned. From API 24 on, a FileProvider Uri is returned
     * under the authority made of the package name plus ".provider". FileProvider throws when the
     * path is not covered by the provider's configuration; that is logged and null is returned.
     */
    public static Uri getExtStorageTempFileUri(Activity activity, File saveDIR, boolean renew) {
        File photo = getExtStorageTempFile(saveDIR, renew);

        if (photo == null)
            return null;

        if (android.os.Build.VERSION.SDK_INT < 24)
            return Uri.fromFile(photo);
        else {
            try {

                // Rebuilds the same tempImage.jpg path that getExtStorageTempFile used; saveDIR is
                // reassigned here to hold the file path rather than the folder.
                saveDIR = new File(saveDIR.getAbsolutePath() + File.separator + "tempImage.jpg");
                return FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", saveDIR);
            }
            catch (Exception e) {
                AxDebug.error(activity, "Create temp file " + e.getMessage());
                return null;
            }
        }
    } //getExtStorageTempFileUri

    /**
     * The temp file in the public DCIM folder is renewed and passed as EXTRA_OUTPUT, so the camera
     * writes the full image there. From Android N on, the read grant flag lets the camera app open
     * the content Uri. The result arrives under REQUEST_CAMERA.
     */
    private void onClickCameraButton() {
        if (isInReadMode())
            return;

        if ( mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) ) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Uri srcUri = getExtStorageTempFileUri(mActivity, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), true);
            if (srcUri == null) {
                Toast.makeText(context, "Create temp file error", Toast.LENGTH_LONG).show();
                return;
            }

            camera.putExtra(MediaStore.EXTRA_OUTPUT, srcUri);
            mActivity.startActivityForResult(camera, MyConst.REQUEST_CAMERA);
        }
        else
            Toast.makeText(context, "Camera is not available", Toast.LENGTH_LONG).show();
    }

    /**
     * The picked contact returns to the host activity under REQUEST_CONTACT.
     */
    private void onClickContactAddButton() {
        if (isInReadMode())
            return;

        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        mActivity.startActivityForResult(intent, MyConst.REQUEST_CONTACT);
    }

    /**
     * Each list index selects a plan type and an inclusive range of 0-based day indexes. Type 1
     * covers days 0 to 259 in four slices of 65 days. Type 2 covers days 0 to 369 in five slices
     * of 74 days. A result of -1 means the dialog was dismissed.
     */
    private void onClickPlanButton() {
        if (isInReadMode())
            return;

        String menuName = context.getResources().getString(R.string.NoteReadBiblePlan);
        String[] itemNames = menuName.split(",");

        final MyDialogList dlg = new MyDialogList(context, null, 3, itemNames, -1, new MyDialogList.ReadyListener() {

            @Override
            public void ready(MyDialogList dialog, int index) {
                if (index == -1)
                    return;

                switch (index){
                    case 0:
                        doPastePlan(1, 0, 64);
                        break;
                    case 1:
                        doPastePlan(1, 65, 129);
                        break;
                    case 2:
                        doPastePlan(1, 130, 194);
                        break;
                    case 3:
                        doPastePlan(1, 195, 259);
                        break;
                    case 4:
                        doPastePlan(2, 0, 73);
                        break;
                    case 5:
                        doPastePlan(2, 74, 147);
                        break;
                    case 6:
                        doPastePlan(2, 148, 221);
                        break;
                    case 7:
                        doPastePlan(2, 222, 295);
                        break;
                    case 8:
                        doPastePlan(2, 296, 369);
                        break;
                    default:
                        break;
                }

                dialog.dismiss();
            }
        });
        dlg.show();
    } //onClickPlanButton

    /**
     * Builds one markup string: the header resource, then for each day a line break, the day label
     * formatted with the 1-based day number, and that day's chapter links. Days before start are
     * still walked through, with their links thrown away, so the Plan cursors reach the right
     * chapter. For example, slice 65..129 of type 1 first makes 5 × 65 discarded getLink calls.
     * The inclusive end is turned into an exclusive loop bound by end++.
     */
    private void doPastePlan(int type, int start, int end) {
        String str = context.getResources().getString(R.string.NoteReadBible);

        books = MyDB.getDB().getBooksRecords(MyDB.getDefaultEditionCode());

        String tag;
        String val =  context.getResources().getString(R.string.NoteReadBibleDay);

        if (type == 1) {
            // Type 1 produces five links a day: two chapters from books 1 to 17, then one each
            // from books 18 to 22, 23 to 39 and 40 to 66. When a Plan runs out, getLink returns an
            // empty string, so later days carry fewer links.
            Plan plan1 = new Plan(1, 17);
            Plan plan2 = new Plan(18, 22);
            Plan plan3 = new Plan(23, 39);
            Plan plan4 = new Plan(40, 66);

            end++;
            for (int i = 0; i < start; i++) {
                getLink(plan1);
                getLink(plan1);
                getLink(plan2);
                getLink(plan3);
                getLink(plan4);
            }

            for (int i = start; i < end; i++) {
                tag = "<br>" + String.format(val, i + 1); //add 1 to day numbers, 1-based
                str += tag;

                str += getLink(plan1);
                str += getLink(plan1);
                str += getLink(plan2);
                str += getLink(plan3);
                str += getLink(plan4);

            }
        }
        else if (type == 2) {
            // Type 2 takes two chapters a day from books 1 to 18 while the day index is below 239,
            // and from books 20 to 66 after that. It also takes one chapter a day from book 19,
            // whose cursor is reset to chapter 1 after day index 149. The catch-up loop applies
            // the same rules so that both loops stay in step.
            Plan planPro = new Plan(1, 18);
            Plan planNt  = new Plan(20, 66);
            Plan planPsa = new Plan(19, 19);

            end++;
            for (int i = 0; i < start; i++) {
                if (i < 239) {
                    getLink(planPro);
                    getLink(planPro);
                }
                else {
                    getLink(planNt);
                    getLink(planNt);
                }

                getLink(planPsa);
                if (i == 149)
                    planPsa.curChapterNbr = 1;
            }

            for (int i = start; i < end; i++) {
                tag = "<br>" + String.format(val, i + 1); //Add 1 to day numbers, 1-based
                str += tag;

                if (i < 239) {
                    str += getLink(planPro);
                    str += getLink(planPro);
                }
                else {
                    str += getLink(planNt);
                    str += getLink(planNt);
                }

                str += getLink(planPsa);

                if (i == 149)
                    planPsa.curChapterNbr = 1;

            }
        }

        // getLink needs this list filled, so it can only be used between the load above and this
        // line.
        books.clear();

        // The markup is turned into spans. It replaces the selection (or is inserted at the
        // caret), a space is added after it, and the caret is placed after that space.
        CharSequence cs = MySpan.str2Span(mActivity, str, false, false, true);

        Range range = getBegEndPos();
        Editable et = editText.getText();
        et.replace(range.begPos, range.endPos, cs, 0, cs.length());

        range.endPos = range.begPos + cs.length();
        et.replace(range.endPos, range.endPos, " ");

        range.endPos = range.endPos + 1;
        safeSetSelection(range.endPos);

        callbackRTE.onEdit();

    } //doPastePlan

    /**
     * A cursor over a run of books. curBookNbr runs up to toBookNbr inclusive, and curChapterNbr
     * is the next chapter to emit.
     */
    private static class Plan{
        public final int toBookNbr;
        public int curBookNbr;
        public int curChapterNbr;

        public Plan(int curBookNbr, int toBookNbr) {
            this.toBookNbr = toBookNbr;
            this.curBookNbr = curBookNbr;
            curChapterNbr = 1; //1-based
        }
    }

    /**
     * Emits the next chapter as "<bible>Abbrev  N</bible>  " and advances the cursor. When the
     * chapter number passes the current book's chapter count, the cursor moves to chapter 1 of the
     * next book and emits that chapter instead. For example, Plan(18, 22) finishing book 18 emits
     * book 19, chapter 1. Once past toBookNbr, an empty string is returned on every call.
     */
    private String getLink(Plan plan){
        String link;

        if (plan.curBookNbr <= plan.toBookNbr){
            if (plan.curChapterNbr <= MyEBCV.getNbrOfChapters(plan.curBookNbr)) {
                link = "<bible>" + books.get(plan.curBookNbr - 1).getAsString("Abbrev") + "  " +
                        plan.curChapterNbr + "</bible>  ";
                plan.curChapterNbr++;
                return link;
            } else { //next Book
                plan.curBookNbr++;
                plan.curChapterNbr = 1;

                if (plan.curBookNbr <= plan.toBookNbr) {
                    link = "<bible>" + books.get(plan.curBookNbr - 1).getAsString("Abbrev") + "  " +
                            plan.curChapterNbr + "</bible>  "; // as above: a space inside the tag would end up in the link
                    plan.curChapterNbr++;
                    return link;
                }
            }
        }

        return "";
    }

    /**
     * Only the mode is recorded here; the inserted content is decided later in
     * postCallback.onFinish, when the picker finishes.
     */
    private void onClickBibleLinkButton() {
        if (isInReadMode())
            return;

        postDialogType = DialogType.LINK;

        MyEBCV ebcv = new MyEBCV();
        postDialog = new MyDialogForPost(mActivity, postCallback, ebcv);
    }

    /**
     * The version count from preferences is copied into MyTool.webRequestVersion before the picker
     * opens.
     */
    private void onClickBibleTextButton() {
        if (isInReadMode())
            return;

        MyTool.webRequestVersion = AxTools.getPrefInt("prefNbrOfVersions", 0);

        postDialogType = DialogType.TEXT;

        MyEBCV ebcv = new MyEBCV();
        postDialog = new MyDialogForPost(mActivity, postCallback, ebcv);
    }

    private final MyDialogForActivity.Callback postCallback = new MyDialogForActivity.Callback() {
        @Override
        public boolean onSelect(MyDialogForActivity.TabType tabType, MyEBCV ebcv, int activeBookNbr, int showBookNbr) {
            return true;
        }

        @Override
        public void onFinish(MyDialogForActivity.TabType tabType, MyEBCV ebcv, int cntOfChap, int cntOfVerse, MyDialogForActivity dialog) {
            // The selection is normalized first. The reference is then built as chapter:verse,
            // with -toVerse added only when the dialog's end verse is greater. For example, 3:16
            // with an end verse of 18 gives "3:16-18". LINK mode inserts that as a type "1" span
            // and returns. TEXT mode continues only from the verse or to-verse tab. It reads local
            // editions through getBibleText, limited to 20 verses, and starts an AsyncBibleData
            // fetch for editions where isNet is true.
            String activeEdition = MyDB.getLocalEditionCode( ebcv.edition );
            ebcv = MyEBCV.getValidEBCV(ebcv, true);
            String verseAbbrev = MyDB.getDB().getBookAbbrev(activeEdition, ebcv.bookNbr);
            String verseList = ebcv.chapterNbr + ":" + ebcv.verseNbr;
            if (dialog.getToVerse() > ebcv.verseNbr)
                verseList += "-" + dialog.getToVerse();

            if (postDialogType == DialogType.LINK) {
                pasteCustomURL("1", verseAbbrev + " " +  verseList);
                return;
            }

            if (tabType != MyDialogForActivity.TabType.VERSE && tabType != MyDialogForActivity.TabType.TO_VERSE)
                return;

            List<MyEBCV.Ranges> rangeList = new ArrayList<>();
            MyEBCV.Ranges ranges = new MyEBCV.Ranges(verseList);
            ranges.frCV = new MyEBCV.ChapterVerse(ebcv.chapterNbr, ebcv.verseNbr);
            if (dialog.getToVerse() > ebcv.verseNbr)
                ranges.toCV = new MyEBCV.ChapterVerse(ebcv.chapterNbr, dialog.getToVerse());
            rangeList.add(ranges);

            MyDBobj dbObj = MyDB.getDB().getDBobj(ebcv.edition);
            boolean offLine = !dbObj.isNet();
            // The second array element is "Y" when more than one verse was read. In that case the
            // book name and a tappable reference are inserted first, followed by a line break
            // before the verses.
            String[] ary = getBibleText(rangeList, ebcv.bookNbr, verseAbbrev, activeEdition, context, 20);
            String str = ary[0];
            boolean hasBookName = ary[1].equals("Y");
            if (offLine && !str.equals("")) {
                if ( hasBookName ) { //paste book name and link before several verses
                    String bookName = MyDB.getDB().getBookName(activeEdition, ebcv.bookNbr);
                    pasteText(bookName + " ", true);

                    pasteCustomURL("1", verseAbbrev + " " +  verseList);
                    str = "<br>" + str;
                }
                pasteBibleText(str, true);
            }

            if (!offLine) {
                if (AxTools.isOnline(context)) {
                    if (asyncBibleData == null) {
                        String subStr = "";
                        // Each accepted range is encoded as BBCCCVVV-BBCCCVVV with zero padding,
                        // and ranges are joined with ';'. For example, book 43, 3:16 to 3:18 gives
                        // "43003016-43003018". The loop's trailing ';' is cut off below. The end
                        // values come from getBibleText, which rewrote toCV to the last verse it
                        // read.
                        for (MyEBCV.Ranges r : rangeList) {
                            if (r.isOK)
                               subStr += String.format("%02d", ebcv.bookNbr) +
                                       String.format("%03d", r.frCV.chapterNbr) +
                                       String.format("%03d", r.frCV.verseNbr) +
                                       "-" +
                                       String.format("%02d", ebcv.bookNbr) +
                                       String.format("%03d", r.toCV.chapterNbr) +
                                       String.format("%03d", r.toCV.verseNbr) +
                                        ";";
                        }
                        if (!subStr.equals(""))
                            subStr = subStr.substring(0, subStr.length() - 1);
                        asyncBibleData = new AsyncBibleData(mActivity, ebcv.edition, verseAbbrev, subStr, verseList);
                        asyncBibleData.execute();
                    }
                    else
                        Toast.makeText(context, R.string.MsgDoItLater, Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(context, R.string.MsgNoInternet, Toast.LENGTH_SHORT).show();
            }
        } //onFinish

        // Each header view maps to a tab. Tapping the tab that is already shown, or any other
        // view, finishes the dialog. Tapping a different tab switches to it. True is returned in
        // every case.
        @Override
        public boolean onMenuClick(View view, MyEBCV ebcv, MyDialogForActivity.TabType tabType) {
            MyDialogForActivity.TabType newTabType = MyDialogForActivity.TabType.NONE;
            if (view.getId() == R.id.xmlDailyBook)
                newTabType = MyDialogForActivity.TabType.BOOK;
            else if (view.getId() == R.id.xmlDailyChapter)
                newTabType = MyDialogForActivity.TabType.CHAPTER;
            else if (view.getId() == R.id.xmlDailyVerse)
                newTabType = MyDialogForActivity.TabType.VERSE;
            else if (view.getId() == R.id.xmlDailyOptions)
                newTabType = MyDialogForActivity.TabType.OPTIONS;
            else if (view.getId() == R.id.xmlDailyToVerse)
                newTabType = MyDialogForActivity.TabType.TO_VERSE;
            else {
                postDialog.onFinish();
            }

            if (newTabType != MyDialogForActivity.TabType.NONE) {
                if (tabType == newTabType)
                    postDialog.onFinish();
                else
                    postDialog.showTab(newTabType, null);
            }

            return true;
        } //onMenuClick
    }; //callback

    /**
     * Reads the verses for each range, up to maxVerses in total. A range without frCV is skipped.
     * A null toCV is treated as a single verse and filled in. If a range would push the total past
     * the limit, a toast is shown, only the remaining allowance is read, and the loop stops. For
     * example, with a limit of 20 and ranges of 15 and 10 verses, the second range reads 5. A null
     * list returns an empty string and "N".
     */
    public static String[] getBibleText(List<MyEBCV.Ranges> rangeList, int bookNbr, String abbrev, String edition, Context context, int maxVerses) {
        String text = "";
        boolean multiVerses = false;

        if (rangeList != null) {
            int verseCount = 0;
            boolean tooMuch = false;

            for (MyEBCV.Ranges ranges : rangeList) {
                ranges.isOK = false;

                MyEBCV.ChapterVerse frCV = ranges.frCV;
                if (frCV == null)
                    continue;

                MyEBCV ebcv = MyEBCV.createEbcvFromEBCV(edition, bookNbr, frCV.chapterNbr, frCV.verseNbr);
                MyEBCV.ChapterVerse toCV = ranges.toCV;
                int nbrOfVerses;
                if (toCV == null) { //single verse
                    MyEBCV toEbcv = MyEBCV.createEbcvFromEBCV(edition, ebcv.bookNbr, ebcv.chapterNbr, ebcv.verseNbr);
                    MyEBCV.ChapterVerse verse = new MyEBCV.ChapterVerse("");
                    ranges.toCV = verse;
                    verse.chapterNbr = toEbcv.chapterNbr;
                    verse.verseNbr = toEbcv.verseNbr;
                    nbrOfVerses = 1;
                }
                else
                    nbrOfVerses = MyEBCV.getNbrOfVerses(ebcv, MyEBCV.createEbcvFromEBCV(edition, bookNbr, toCV.chapterNbr, toCV.verseNbr));

                // verseCount is only advanced after the break check, so a truncated range never
                // adds to it.
                int newCount = verseCount + nbrOfVerses;
                if (newCount > maxVerses) {
                    Toast.makeText(context, String.format(context.getResources().getString(R.string.MsgRequestTooMuch), String.valueOf(maxVerses)), Toast.LENGTH_SHORT).show();
                    tooMuch = true;
                }

                ranges.isOK = true;
                int limit = tooMuch ? maxVerses - verseCount : nbrOfVerses;
                List<ContentValues> records = MyDB.getDB().getScriptureRecords(ebcv, limit);

                // This is worked out per range from that range's size and the count before it, so
                // the last range read decides the choice between numbered lines and single-verse
                // citations.
                multiVerses = nbrOfVerses > 1 || verseCount > 1;

                // If no records come back, both numbers stay 1 and are written into toCV as they
                // are.
                int chapterNbr = 1;
                int verseNbr = 1;
                for (ContentValues row : records) {
                    String word = MyDB.getRecordContent(row);
                    chapterNbr = row.getAsInteger("ChapterNbr");
                    verseNbr = row.getAsInteger("VerseNbr");

                    if (multiVerses)
                        text += "<sup>" + chapterNbr + ":" + verseNbr + "</sup> " + word + "<br>";
                    else
                        text += word + " [" + abbrev + " " + chapterNbr + ":" + verseNbr + "] <br>";
                }

                //last verse actually read
                ranges.toCV.chapterNbr = chapterNbr;
                ranges.toCV.verseNbr = verseNbr;

                if (tooMuch)
                    break;

                verseCount = newCount;
            }
        }

        return new String[]{text, multiVerses ? "Y" : "N"};
    } //getBibleText

    private void onClickUndoButton() {
        if (isInReadMode())
            return;

        undo();
    }

    private void onClickRedoButton() {
        if (isInReadMode())
            return;

        redo();
    }

    /**
     * Uses the selection, or the caret's whole line when nothing is selected, and covers it with a
     * yellow background span. An empty line only gets the no-selection toast.
     */
    private void onClickBoldTextButton() {
        if (isInReadMode())
            return;

        Range range = getSelectOrLine(editText);

        if (range == null || range.begPos == range.endPos)
            Toast.makeText(context, R.string.MsgBoldNoSelection, Toast.LENGTH_SHORT).show();
        else {
            Editable et = editText.getText();
            doSetSpan(et, new BackgroundColorSpan(Color.YELLOW), range.begPos, range.endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            callbackRTE.onEdit();
        }
    } //onClickBoldTextButton

    /**
     * The watcher is attached after the text is set, so loading a note is neither recorded in the
     * history nor reported through onEdit. The movement method is what makes tapping a link span
     * run it.
     */
    public void setText(CharSequence text) {
        editText.setText(text);

        editText.addTextChangedListener(htmlWatcher);
        editText.setMovementMethod(LinkArrowKeyMovementMethod.getInstance());
    }

    public Editable getText() {
        return editText.getText();
    }

    private void onClickStdTextButton() {
        if (isInReadMode())
            return;

        // Uses the same selection-or-line rule as the other span buttons, then hands that range to
        // MySpan.clearSpan.
        Range range = getSelectOrLine(editText);
        if (range == null || range.begPos == range.endPos)
            Toast.makeText(context, R.string.MsgStdNoSelection, Toast.LENGTH_SHORT).show();
        else {
            SpannableStringBuilder ssb = (SpannableStringBuilder) editText.getText();

            MySpan.clearSpan(ssb, range.begPos, range.endPos, false);

            callbackRTE.onEdit();
        }
    } //onClickStdTextButton

    private void onClickStrikeButton() {
        if (isInReadMode())
            return;

        Range range = getSelectOrLine(editText);

        Editable et = editText.getText();
        if (range != null && range.begPos != range.endPos) {
            doSetSpan(et, new StrikethroughSpan(), range.begPos, range.endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            callbackRTE.onEdit();
        }
    } //onClickStrikeButton

    /**
     * Removes every strikethrough span that touches the range, then re-adds the parts that lie
     * outside it. For example, a span over 0..20 with a range of 5..10 becomes two spans, 0..5 and
     * 10..20, leaving 5..10 plain.
     */
    private void onClickUnstrikeButton() {
        if (isInReadMode())
            return;

        Range range = getSelectOrLine(editText);

        if (range != null && range.begPos != range.endPos) {
            Editable et = editText.getText();

            StrikethroughSpan[] spans = et.getSpans(range.begPos, range.endPos, StrikethroughSpan.class);

            for (StrikethroughSpan span : spans) {

                int spanF = et.getSpanStart(span);
                int spanL = et.getSpanEnd(span);

                if (range.begPos == spanF && range.endPos == spanL)
                    et.removeSpan(span);
                else {
                    et.removeSpan(span);

                    if (spanF < range.begPos)
                        doSetSpan(et, new StrikethroughSpan(), spanF, range.begPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (spanL > range.endPos)
                        doSetSpan(et, new StrikethroughSpan(), range.endPos, spanL, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            }

            callbackRTE.onEdit();
        }

    } //onClickUnstrikeButton

    /**
     * With no selection this deletes the caret's whole layout line, including its line break when
     * it has one.
     */
    private void onClickDelineButton() {
        if (isInReadMode())
            return;

        Range range = getSelectOrLine(editText);

        if (range != null && range.begPos != range.endPos) {
            Editable et = editText.getText();
            et.delete(range.begPos, range.endPos);

            callbackRTE.onEdit();
        }
    } //onClickDelineButton

    /**
     * With a bare caret, the single character after it is deleted, and nothing happens at the end
     * of the text. With a selection, the selection is deleted.
     */
    private void onClickDelButton() {
        if (isInReadMode())
            return;

        Range range = getBegEndPos();
        if (range == null)
            return;

        Editable et = editText.getEditableText();
        if (range.begPos == range.endPos) {
            if (range.endPos == editText.length())
                return;
            else
                et.delete(range.begPos, range.begPos + 1);
        }
        else
            et.delete(range.begPos, range.endPos);

        callbackRTE.onEdit();

    } //onClickDelButton

    /**
     * Returns silently unless calendar write permission is granted and at least one calendar
     * exists. If the note already has an event id, that event is queried first, and the user gets
     * a toast instead of the editor when it no longer exists. Any exception, such as an id that
     * cannot be parsed, shows the no-calendar message.
     */
    public void onClickTimeButton() {
        if (isInReadMode())
            return;

        if ( ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED )
            return;

        try {
            if (MyCalendarUtil.getCalendars(context).length > 0) { //calendar exists
                if (!mActivity.curEventID.isEmpty()) { //event has been set
                    Cursor curs = context.getContentResolver().query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(mActivity.curEventID)), ExHelper.EVENT_PROJECTION, null, null, null);
                    if (curs == null)
                        return;
                    if (curs.getCount() == 0) {
                        curs.close();
                        Toast.makeText(context, R.string.exNotExist, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    curs.close();
                }

                Intent intent = new Intent(context, ExActivity.class);
                intent.putExtra("extraType", "extraTypeEdit");
                intent.putExtra("extraEventID", mActivity.curEventID);
                intent.putExtra("extraAnimation", R.anim.slide_in_right);
                mActivity.startActivityForResult(intent, MyConst.REQUEST_EVENT);
                mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left); //from Right
            } else
                Toast.makeText(context, R.string.MsgCalendarNoDefault, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, R.string.MsgCalendarNoDefault, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Five forms of the current time are formatted once, when the dialog opens. In
     * SimpleDateFormat, "kk" counts hours 1 to 24, so midnight shows as 24. The chosen string is
     * pasted with a trailing space.
     */
    private void onClickStampButton() {
        if (isInReadMode())
            return;

        Calendar calendar = Calendar.getInstance();

        timeItemList = new String[5];
        timeItemList[0] = new SimpleDateFormat("yyyy-MM-dd kk:mm", Locale.US).format(calendar.getTime());
        timeItemList[1] = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US).format(calendar.getTime());
        timeItemList[2] = new SimpleDateFormat("MM-dd", Locale.US).format(calendar.getTime());
        timeItemList[3] = new SimpleDateFormat("kk:mm", Locale.US).format(calendar.getTime());
        timeItemList[4] = new SimpleDateFormat("E", Locale.US).format(calendar.getTime());
        MyDialogList dialog = new MyDialogList(context, context.getResources().getString(R.string.TxtInputTime), 0, timeItemList, -1, new MyDialogList.ReadyListener() {
            @Override
            public void ready(MyDialogList dialog, int index) {
                if (index < 0)
                    return;

                pasteText(timeItemList[index], true);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * A bare caret moves one place left and stops at 0. With a selection, only its start is
     * extended one place left; the end stays where it is.
     */
    private void onClickLeftButton() {
        if (isInReadMode())
            return;

        int startSelection = Math.min( editText.getSelectionStart(), editText.getSelectionEnd() );
        int endSelection = Math.max( editText.getSelectionStart(), editText.getSelectionEnd() );

        if (startSelection == endSelection)
            safeSetSelection(startSelection == 0 ? 0 : startSelection - 1);
        else
            editText.setSelection((startSelection == 0 ? 0 : startSelection - 1), endSelection);

    } //onClickLeftButton

    /**
     * A bare caret moves one place right and stops at the text length. With a selection, only its
     * end is extended one place right.
     */
    private void onClickRightButton() {
        if (isInReadMode())
            return;

        int startSelection = Math.min( editText.getSelectionStart(), editText.getSelectionEnd() );
        int endSelection = Math.max( editText.getSelectionStart(), editText.getSelectionEnd() );

        if (startSelection == endSelection)
            safeSetSelection( endSelection == editText.getText().length() ? endSelection :endSelection + 1 );
        else
            editText.setSelection(startSelection, (endSelection == editText.getText().length() ? endSelection :endSelection + 1));
    } //onClickRightButton

    /**
     * Opens BxActivity with extraTag set to 888. No result is requested, so nothing comes back
     * into the editor.
     */
    private void onClickPopBibleButton() {
        Intent bxActivity = new Intent(context, BxActivity.class);
        bxActivity.putExtra("extraTag", 888);
        mActivity.startActivity(bxActivity);
    }

    /**
     * Shares the selected text, or the whole note when nothing is selected. The text is also
     * copied to the clipboard under the share title before the chooser opens.
     */
    private void onClickShareButton() {
        Range range = getBegEndPos();
        if (range == null)
            return;

        String str;
        if (range.begPos == range.endPos)
            str = editText.getText().toString();
        else
            str = editText.getText().subSequence(range.begPos, range.endPos).toString();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        String subject = getResources().getString(R.string.MainBtnShare);
        MyTool.setClipboardText(context, subject, str);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, str);
        mActivity.startActivity( Intent.createChooser(intent, getResources().getString(R.string.TxtIdeaTitleShare)) );
    } //onClickShareButton

    private void onClickOffScreenButton() {
        BlankActivity.screenOff(context, 0);
    }

    /**
     * Returns the full length of the history, including items that have been undone, not the
     * current undo position.
     */
    public int getHistorySize() {
        return editHistory.getSize();
    }

    /*
     *  Tools
     */
    private void pasteText(String text, boolean ignored) {
        Range range = getBegEndPos();
        if (range == null)
            return;

        text += " ";
        Editable et = editText.getText();
        et.replace(range.begPos, range.endPos, text, 0, text.length());

        int pos = text.indexOf("</");
        if (pos == -1)
            pos = text.length();

        pos += range.begPos;
        safeSetSelection(pos);

        callbackRTE.onEdit();
    }

    /**
     * The markup is converted before it is inserted. The caret lands one place before the end of
     * the inserted text, and safeSetSelection keeps that position inside the text.
     */
    private void pasteBibleText(String text, boolean ignored) {
        Range range = getBegEndPos();
        if (range == null)
            return;

        Editable et = editText.getText();
        CharSequence cs = MyHtml.fromHtml(text);
        et.replace(range.begPos, range.endPos, cs, 0, cs.length());

        range.endPos = range.begPos + cs.length();
        safeSetSelection(range.endPos -1);

        callbackRTE.onEdit();
    }

    /**
     * Falls back to the layout line that holds the caret. getLineEnd includes the line's break
     * character, so in "ab\ncd" a caret at 1 gives 0..3, while a caret at 4 gives 3..5.
     */
    private Range getSelectOrLine(EditText editText) {
        Range range = null;

        range = getBegEndPos();
        if (range == null || range.begPos == range.endPos) { //nothing selected, use the current line
            int selStart = Selection.getSelectionStart(editText.getText());
            int lineNbr = editText.getLayout().getLineForOffset(selStart);

            range = new Range();
            range.begPos = editText.getLayout().getLineStart(lineNbr);
            range.endPos = editText.getLayout().getLineEnd(lineNbr);
            AxDebug.info(TAG, "lineNbr:" + lineNbr + "selectStart:" + selStart + "," + range.begPos + "," + range.endPos);
        }
        else
            AxDebug.info(TAG, "Range:" + range.begPos + "," + range.endPos);

        return range;
    }

    /**
     * The position is kept between 0 and the current length before it is applied. Any remaining
     * exception is logged rather than passed up.
     */
    private void safeSetSelection(int pos) {
        try {
            pos = Math.max(0, pos);
            pos = Math.min(pos, editText.getText().length());
            editText.setSelection( pos );
        } catch (Exception e) {
            AxDebug.warn(TAG, "ERROR: SetSelection");
        }
    } //safeSetSelection

    /**
     * Both selection ends go through adjustValue and are then ordered, so a backward selection
     * still gives begPos ≤ endPos. Null is returned when there is no EditText or when an end is
     * still -1.
     */
    private Range getBegEndPos() {
        if (editText == null)
            return null;

        Range range = new Range();
        int selStart = adjustValue( editText.getSelectionStart() );
        int selEnd = adjustValue( editText.getSelectionEnd() );

        range.begPos = Math.min(selStart, selEnd);
        range.endPos = Math.max(selStart, selEnd);

        if (range.begPos == -1 || range.endPos == -1 || range.endPos < range.begPos)
            return null;
        else
            return range;

    }

    /**
     * Passes 0 and the current text length as the bounds for a selection offset.
     */
    private int adjustValue(int value) {
        return AxTools.getValueBetweenMaxMin(value, 0, editText.length());
    }

    /**
     * Going read-only saves the live key listener in the tag and removes it, and detaches the
     * watcher so nothing is recorded. Going editable restores that listener and clears the tag,
     * then reattaches the watcher. The two calls are meant to alternate, because a second
     * read-only call would save the null listener over the original.
     */
    private void setReadOnly(boolean bTF) {
        if (bTF) {
            editText.setTag(R.id.TAG_READONLY, true);
            editText.setClickable(false);

            editText.setTag(R.id.TAG_LISTENER_KEY, editText.getKeyListener());
            editText.setKeyListener(null);

            editText.removeTextChangedListener(htmlWatcher);

            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
        }
        else {
            editText.setTag(R.id.TAG_READONLY, false);
            editText.setClickable(true);

            editText.setKeyListener( (KeyListener) editText.getTag(R.id.TAG_LISTENER_KEY) );
            editText.setTag(R.id.TAG_LISTENER_KEY, null);

            editText.addTextChangedListener(htmlWatcher);

            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
        }
    } //setReadOnly

    /**
     * The read-mode toast is a side effect here, so every handler that uses this as a guard gives
     * the user feedback when it refuses.
     */
    private boolean isInReadMode() {
        boolean bTF = (Boolean) editText.getTag(R.id.TAG_READONLY);

        if (bTF)
            Toast.makeText(context, R.string.MsgModeRead, Toast.LENGTH_SHORT).show();

        return bTF;
    }

    /**
     * An item records that mmBefore at mmIndex was replaced by mmAfter. Undo puts mmBefore back
     * over the mmAfter stretch. For example, typing "x" at 5 records (5, "", "x"), and undo
     * replaces 5..6 with "". The flag stops the watcher from recording this replacement, although
     * onEdit still fires.
     */
    private void undo() {
        EditItem item = editHistory.getPrevious();
        if (item == null)
            return;

        Editable editable = editText.getText();
        int start = item.mmIndex;
        int end = start + (item.mmAfter != null ? item.mmAfter.length() : 0);

        mIsUndoOrRedo = true;
        editable.replace(start, end, item.mmBefore);
        mIsUndoOrRedo = false;

        Selection.setSelection(editable, item.mmBefore != null ? start + item.mmBefore.length() : start);
    } //undo

    /**
     * The inverse of undo: the mmBefore stretch at mmIndex is replaced with mmAfter, and the caret
     * is placed after it.
     */
    private void redo() {
        EditItem item = editHistory.getNext();
        if (item == null)
            return;

        Editable editable = editText.getText();
        int start = item.mmIndex;
        int end = start + (item.mmBefore != null ? item.mmBefore.length() : 0);

        mIsUndoOrRedo = true;
        editable.replace(start, end, item.mmAfter);
        mIsUndoOrRedo = false;

        Selection.setSelection(editable, item.mmAfter != null ? start + item.mmAfter.length() : start);
    } //redo

    //records edit history and links typed e-mails and web addresses
    private final class HtmlWatcher implements TextWatcher {
        /**
         * Holds the replaced text from beforeTextChanged until onTextChanged pairs it with the new
         * text.
         */
        private CharSequence mmBeforeChange, mmAfterChange;
        private final EditHistory mmEditHistory;

        private HtmlWatcher(EditHistory editHistory) {
            mmEditHistory = editHistory;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!mIsUndoOrRedo)
                mmBeforeChange = s.subSequence(start, start + count);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reported before the undo/redo check, so history replays also mark the note as
            // edited.
            callbackRTE.onEdit();

            if (!mIsUndoOrRedo) {
                mmAfterChange = s.subSequence(start, start + count);
                // A new item cuts off every redo entry beyond the current position.
                mmEditHistory.add(new EditItem(start, mmBeforeChange, mmAfterChange));

                if (count == 1 && mmAfterChange.toString().equals(" ") && start > 2) { //a space was typed
                    String str = s.toString();

                    int pointer = str.lastIndexOf(" ", (start - 1));
                    int pointer2 = str.lastIndexOf("\n", (start- 1));
                    pointer = Math.max(pointer, pointer2);
                    if (pointer >= 0) {
                        pointer++;
                        int pointer3 = start + count - 1;
                        String str2 = str.substring(pointer, pointer3);

                        if (isValidEmail(str2)) {
                            Editable et = editText.getText();
                            doSetSpan(et, new URLSpan("mailto:" + str2), pointer, pointer3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        else if (isValidWebUrl(str2)) {
                            Editable et = editText.getText();
                            doSetSpan(et, new URLSpan(str2), pointer, pointer3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        } //onTextChanged


        @Override
        public void afterTextChanged(Editable edt) {
            // Runs once per scheduled move and clears the flag first, so the caret is moved only
            // once.
            if (mScheduleMoveLeft) {
                mScheduleMoveLeft = false;
                Selection.moveLeft(editText.getText(), editText.getLayout());
            }
        }

    } //HtmlWatcher

    /*
     *  EditHistory
     */
    private final class EditItem {
        private final int mmIndex;
        private final CharSequence mmBefore;
        private final CharSequence mmAfter;

        public EditItem(int index, CharSequence b, CharSequence a) {
            mmIndex = index;
            mmBefore = b;
            mmAfter = a;
        }
    }

    /**
     * historyPosition counts the items currently applied, and items at or after it can be redone.
     * For example, with three items, two undos leave the position at 1. A new edit then drops
     * items 1 and 2, so the size becomes 2 and the position 2.
     */
    private final class EditHistory {
        private final Vector<EditItem> mmHistory = new Vector<>();
        int historyPosition = 0;

        private void add(EditItem item) {
            mmHistory.setSize(historyPosition);
            mmHistory.add(item);
            ++historyPosition;
        }

        private EditItem getNext() {
            if (historyPosition == mmHistory.size())
                return null;

            EditItem item = mmHistory.get(historyPosition);
            historyPosition++;
            return item;
        }

        private EditItem getPrevious() {
            if (historyPosition == 0)
                return null;

            int pos = historyPosition - 1;
            historyPosition = pos;
            return mmHistory.get(pos);
        }

        private int getSize() {
            return mmHistory != null ? mmHistory.size() : 0;
        }
    } //EditHistory

    /*
     *  Clickable text in EditText
     */
    public static class CustomSpan extends ClickableSpan {
        public String type;
        public String content;

        public CustomSpan(String t, String c) {
            super();
            type = t;
            content = c;
        }

        @Override
        public void onClick(View view) {
            onClickCustomSpan(view.getContext(), type, content);
        }
    } //CustomSpan

    /*
     *  E-mail, Web
     */

    private boolean isValidEmail(CharSequence target) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private boolean isValidWebUrl(CharSequence target) {
        return android.util.Patterns.WEB_URL.matcher(target).matches();
    }

    /**
     * On a touch down or up, the touch point is converted to a text offset, taking padding and
     * scroll into account. On ACTION_DOWN, the first clickable span at that offset is run and the
     * event is consumed. ACTION_UP, and a down whose span throws ActivityNotFoundException, fall
     * through to ordinary caret handling.
     */
    private static class LinkArrowKeyMovementMethod extends ArrowKeyMovementMethod {
        private static LinkArrowKeyMovementMethod mInstance;

        public static LinkArrowKeyMovementMethod getInstance() {
            if (mInstance == null) {
                mInstance = new LinkArrowKeyMovementMethod();
            }
            return mInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = text.getSpans(off, off, ClickableSpan.class);

                if (link.length == 0)
                    ;
                else {
                    if (action == MotionEvent.ACTION_DOWN){
                        try {
                            link[0].onClick(widget);
                            return true;
                        } catch (ActivityNotFoundException e) {
                            AxDebug.fix(this, "Line:" + line + "Offset:" + off + " " + text.toString());
                        }

                    }
                }
            }

            return super.onTouchEvent(widget, text, event);
        } //onTouchEvent

        @Override
        public String toString() {
            return LinkArrowKeyMovementMethod.class.getName();
        }

    } //LinkArrowKeyMovementMethod

    /**
     * The read button starts true, meaning editable, and the save, pin and lock buttons start
     * false. These fields are assigned only here, so the public state methods depend on this
     * having run. Both font buttons show the zoom hint on every press.
     */
    private void addListeners() {

        ImageButton readButton = findViewById(R.id.xmlEditorRead);
        readButton.setTag(true);
        readButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickReadButton(v); }
        });

        btnSave = findViewById(R.id.xmlEditorSave);
        btnSave.setTag(false);
        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickSaveButton(v); }
        });

        btnPin = findViewById(R.id.xmlEditorPin);
        btnPin.setTag(false);
        btnPin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickPinButton(); }
        });

        btnLock = findViewById(R.id.xmlEditorLock);
        btnLock.setTag(false);
        btnLock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickLockButton(); }
        });


        View btn;

        btn = findViewById(R.id.xmlUndo);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickUndoButton(); }
        });

        btn = findViewById(R.id.xmlRedo);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickRedoButton(); }
        });

        btn = findViewById(R.id.xmlTextStrike);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickStrikeButton(); }
        });

        btn = findViewById(R.id.xmlTextUnstrike);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickUnstrikeButton(); }
        });

        btn = findViewById(R.id.xmlTextDelLine);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickDelineButton(); }
        });

        btn = findViewById(R.id.xmlTextHighlight);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickBoldTextButton(); }
        });

        btn = findViewById(R.id.xmlTextNormal);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickStdTextButton(); }
        });

        btn = findViewById(R.id.xmlDel);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickDelButton(); }
        });

        btn = findViewById(R.id.xmlLeft);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickLeftButton(); }
        });

        btn = findViewById(R.id.xmlRight);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickRightButton(); }
        });

        btn = findViewById(R.id.xmlPopBible);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPopBibleButton();
            }

        });

        btn = findViewById(R.id.xmlEditorTime);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTimeButton();
            }
        });

        btn = findViewById(R.id.xmlFontDecrease);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, R.string.HelpZoom, Toast.LENGTH_LONG).show();
                onClickFontDecrease();
            }
        });

        btn = findViewById(R.id.xmlFontIncrease);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, R.string.HelpZoom, Toast.LENGTH_LONG).show();
                onClickFontIncrease();
            }
        });

        //ScrollView
        btn = findViewById(R.id.xmlEditorInsert);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickInsertButton(v, false);
            }
        });

        btn = findViewById(R.id.xmlShare);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickShareButton(); }
        });

        btn = findViewById(R.id.xmlOffScreen);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { onClickOffScreenButton(); }
        });
    } //addListeners

    /* HTML tag click event */
    private static void onClickCustomSpan(Context context, String type, String content) {
        // The content is an abbreviation plus chapter:verse. A reference without ':' gets ":1"
        // added, so "Abbrev  5" opens at verse 1. Text that createEbcvFromString cannot read shows
        // a toast.
        if ( type.contentEquals("1") ) { //Bible reference
            if (!content.contains(":"))
                content += ":" + 1;
            MyEBCV ebcv = MyEBCV.createEbcvFromString(content, false);
            if (ebcv == null) {
                Toast.makeText(context, R.string.MsgWrongEBCV, Toast.LENGTH_SHORT).show();
                return;
            }
            MainActivity.callBxBible( (Activity) context, ebcv.edition, ebcv.bookNbr, ebcv.chapterNbr, ebcv.verseNbr, null);
            MainActivity.mAutoGo.goBackToBible = false;
        }
        else if ( type.contentEquals("3") ) { //Contact
            // The content is "<id> <name>". The id is the text before the first space, and content
            // with no space, or starting with one, is ignored. Failures to open the contact are
            // swallowed.
            int pos = content.indexOf(" ");
            if (pos <= 0)
                return;

            String contactId = content.substring(0, pos);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
            intent.setData(uri);

            try {
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } catch (Exception e) {}
        }

    } //onClickCustomSpan

    /**
     * Inserts the visible text and covers it with a CustomSpan holding the full content. For type
     * "3", only the part after the first space is shown, so "42 Name" displays as "Name". The
     * trailing space sits outside the exclusive span, so typing after the link does not extend it.
     */
    public void pasteCustomURL(String type, String content) {
        Range range = getBegEndPos();
        if (range == null)
            return;

        String str = content;
        if (type.contentEquals("3")) {
            int pos = content.indexOf(" ");
            str = str.substring(pos + 1);
        }
        Editable et = editText.getText();
        et.replace(range.begPos, range.endPos, str, 0, str.length());

        CustomSpan span = new CustomSpan(type, content);
        doSetSpan(et, span, range.begPos, range.begPos + str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        range.endPos = range.begPos + str.length();
        et.replace(range.endPos, range.endPos, " ");

        range.endPos = range.endPos + 1;
        safeSetSelection(range.endPos);

        callbackRTE.onEdit();
    }

    /*
     * Daily Bible
     */
    private class AsyncBibleData extends AsyncTask<Integer, String, String> {

        private final String edition;
        private final String abbrev;
        private final String internetStr;   //for PHP
        private final String cvText;        //for showing on screen (16:5)
        private final WeakReference<NxActivity> _postActivity;

        public AsyncBibleData(NxActivity postActivity, String edition, String abbrev, String nStr, String vList) {
            this.edition = edition;
            this.abbrev = abbrev;
            this.internetStr = nStr;
            this.cvText = vList;

            _postActivity = new WeakReference<NxActivity>(postActivity);
        }

        @Override
        protected String doInBackground(Integer... params) {
            NxActivity postActivity = _postActivity.get();
            if (postActivity == null)
                return "";

            List<ContentValues> records = MyPHP.getInstance().getBibleData(postActivity, edition, internetStr);

            String text = "";
            String localEdition = "";
            boolean multiRows = records.size() > 1;

            for (ContentValues row : records) {
                String word = MyDB.getRecordContent(row);
                String webEdition = row.getAsString("Edition");
                String webLang = row.getAsString("Lang");
                String editionCode = MyDB.getEditionCodeByLangAndWebVersion(webLang, webEdition);
                MyDBobj dbObj = MyDB.getDB().getDBobj(editionCode);

                // A header is written whenever the edition changes, with a line break between
                // groups. When there are several rows, the header holds the book name, cvText and
                // the edition's short name.
                if (localEdition.equals("") || !localEdition.equals(webEdition)) {
                    if (!localEdition.equals(""))
                        text += "<br>";

                    if (multiRows) {
                        String bookName = MyDB.getDB().getBookName(MyDB.getLocalEditionCode(edition), row.getAsInteger("BookNbr"));
                        text += "<br>" + bookName + " " + cvText + "  (" + dbObj.shortName + ") :<br>";
                    }
                    localEdition = webEdition;
                }

                // Line breaks inside a verse are removed so that each verse stays on one output
                // line. With a single row, the citation also names the edition.
                if (multiRows)
                    text += "<sup>" + row.getAsInteger("ChapterNbr") + ":" + row.getAsInteger("VerseNbr") + "</sup> " + word.replace("\n", "") + "<br>";
                else
                    text += word.replace("\n", "") + " [" + abbrev + " " + row.getAsInteger("ChapterNbr") + ":" + row.getAsInteger("VerseNbr") + "," + dbObj.shortName + "] <br>";

            }

            return text;
        } //doInBackground

        @Override
        protected void onPostExecute(String text) {
            NxActivity postActivity = _postActivity.get();

            try {
                if (postActivity == null || postActivity.isFinishing())
                    return;

                // An empty result pastes the no-record message and shows the no-internet toast,
                // because an empty text cannot be told apart from a failed fetch.
                progressBar.setVisibility(View.GONE);

                if (!text.equals("")) {
                    pasteBibleText(text, true);
                }
                else {
                    String value = context.getResources().getString(R.string.MsgNoRecord);
                    pasteBibleText(value, true);

                    Toast.makeText(context, R.string.MsgNoInternet, Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e) {
                AxDebug.error(TAG, "onPostExecute " + e.getMessage());
            }
            finally {
                asyncBibleData = null;
            }

        } //onPostExecute

        @Override
        protected void onProgressUpdate(String... text) {
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }

    } //AsyncBibleData

    /*
     *  Tools
     */
    private void doSetSpan(Editable editable, Object span, int from, int to, int flag) {
        if (editable.length() < 1)
            return;

        if (to > editable.length())
            to = editable.length();
        if (from >= to)
            return;

        try {
            editable.setSpan(span, from, to, flag);
        } catch (Exception e) {
            AxDebug.fix(getContext(), "setSpan " + editable.length() + "_" + from + "_" + to + "_" + e.getMessage());
        }
    }

    /**
     * Builds a pressed-or-focused background and a normal background from the given color, a theme
     * color and a dp width, and sets them on the scroll view. StateListDrawable uses the first
     * entry that matches, so the empty-state entry with its 6 dp padding must stay last.
     */
    public void setEditorColor(int color) {

        GradientDrawable gdPressed = AxGraphics.getGradientDrawable(
                color,
                MyTheme.getColor( mActivity, R.color.mainHiColorBeg ),
                AxTools.dp2px(2.3f));

        GradientDrawable gdNormal = AxGraphics.getGradientDrawable(
                color,
                MyTheme.getColor( mActivity, R.color.transparent ),
                AxTools.dp2px(0.7f));


        ShapeDrawable sdDefault = new ShapeDrawable(new RectShape());
        int p = AxTools.dp2px(6f);
        sdDefault.setPadding(p, p, p, p);

        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[] {android.R.attr.state_focused, android.R.attr.state_pressed}, gdPressed);
        sld.addState(new int[] {-android.R.attr.state_focused, android.R.attr.state_pressed}, gdPressed);
        sld.addState(new int[] {android.R.attr.state_focused, -android.R.attr.state_pressed}, gdPressed);
        sld.addState(new int[] {-android.R.attr.state_focused, -android.R.attr.state_pressed}, gdNormal);
        sld.addState(new int[] {}, sdDefault);
        scrollView.setBackground(sld);

        scrollView.invalidate();

    } //setEditorColor

}
