/*
 * Provides a passcode dialog plus static checks on the stored passcode and its validity window.
 * The dialog only collects text: OK passes the field's text and Cancel passes null to
 * Callback.onFinish, leaving comparison and dismissal to the caller. isValidPassword compares
 * input with the stored number, then stamps or clears prefPasscodeLastTime.
 * isValidPasswordWithinPeriod reads that stamp to decide whether the last entry is still in force.
 */
package org.cydelin.cnote;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class MyDialogUserPwd extends Dialog {
    private static final String TAG = "MyDialogUserPwd";
    private String headerText;
    private Callback callback;
    private EditText editText;
    private Context context;

    public interface Callback {
        void onFinish(MyDialogUserPwd dialog, String pwd);			//result = "" or null
    }

    public MyDialogUserPwd(Context context, int headerTextResID, Callback callback) {
        // The Holo theme follows MyTheme.sIsWhiteTheme at construction time; a later change to
        // that flag does not restyle an existing dialog.
        super(context, MyTheme.sIsWhiteTheme ? android.R.style.Theme_Holo_Light_Dialog : android.R.style.Theme_Holo_Dialog);
        initSetup(context, headerTextResID, callback);
    }

    public MyDialogUserPwd(Context context, int headerTextResID, Callback callback, boolean usePinCode) {
        super(context, MyTheme.sIsWhiteTheme ? android.R.style.Theme_Holo_Light_Dialog : android.R.style.Theme_Holo_Dialog);
        initSetup(context, headerTextResID, callback);
    }

    private void initSetup(Context context, int headerTextResID, Callback callback) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        this.callback = callback;

        // A resource id of 0 yields an empty header instead of a resource lookup.
        this.headerText = (headerTextResID == 0) ? "" : context.getResources().getString(headerTextResID);

        //Show the keyboard when the dialog appears
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // editText is assigned in onCreate, which the dialog runs before it is shown, so
                // the field is set when this listener fires.
                InputMethodManager keyboard = (InputMethodManager)MyDialogUserPwd.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(editText, 1);
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                AxDebug.debug(TAG, "OnDismiss");
                // Hides the soft keyboard through the owner activity once the dialog goes away.
                AxTools.hideKeyboard(getOwnerActivity());
            }
        });
    }

    /**
     * Works only after onCreate has run; before that editText is null.
     */
    public void clearPasscode() {
        editText.setText("");
    }

    /**
     * Returns true when passcodes are turned off, or when the last successful entry plus the
     * configured minutes still lies in the future.
     */
    public static boolean isValidPasswordWithinPeriod(Context context) {
        boolean isValid = false;
        if (!MyBasePref.getBool(context, R.string.bxKeyNotePasswordEnable, false)) {
            //Passcode 沒有設定，視為有效
            AxDebug.debug(TAG, "Passcode Disable: return true");
            isValid = true;
        } else {
            long lastAccessTime = AxTools.getPrefLong("prefPasscodeLastTime", -1);

            // -1 means no valid entry is on record. This keeps it at -1 and reports invalid.
            if (lastAccessTime == -1) {
                //從未輸入過 Passcode
                AxTools.setPrefLong("prefPasscodeLastTime", -1);
            } else {
                //有輸入過 Passcode
                int timeOut = MyBasePref.getInt(context, R.string.bxKeyNotePasswordMins, context.getResources().getInteger(R.integer.cxValueNotePasswordMins));
                // Minutes become milliseconds. A last entry at 1,000,000 ms with a 5-minute
                // timeout gives 1,300,000; at a current time of 1,200,000, timeDiff is 100,000, so
                // the period is still valid.
                lastAccessTime = lastAccessTime + timeOut * 60 * 1000;
                long nowTime = Calendar.getInstance().getTimeInMillis();
                long timeDiff = lastAccessTime - nowTime;
                AxDebug.debug(TAG, "lastAccessTime:" + lastAccessTime + "," + timeDiff);
                if (timeDiff > 0)
                    isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Empty input matches only when the stored number is -1; a missing key reads as -2, so empty
     * input then fails. Non-empty input goes through Long.parseLong, so non-digits throw
     * NumberFormatException and leading zeros are ignored ("0042" matches 42).
     */
    public boolean isValidPassword(String pwd) {
        boolean isValid = false;

        if (pwd.equals("")) {
            long registerCode = AxTools.getPrefLong("prefPasscodeNumber", -2);
            if (registerCode == -1)
                isValid = true;
        } else {
            long theNumer = Long.parseLong(pwd);
            long registerCode = AxTools.getPrefLong("prefPasscodeNumber", -2);
            if (theNumer == registerCode)
                isValid = true;
        }

        // Success starts a new validity period from now. Failure writes -1, which
        // isValidPasswordWithinPeriod treats as never entered.
        if (isValid)
            AxTools.setPrefLong("prefPasscodeLastTime", Calendar.getInstance().getTimeInMillis());
        else
            AxTools.setPrefLong("prefPasscodeLastTime", -1);			//收回有效期
        return isValid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_dialog_password);			//my_dialog_password

        TextView header = (TextView) findViewById(R.id.myListTitle);
        header.setText(headerText);

        editText = (EditText) findViewById(R.id.xmlPasswordEdit);
        // Focus goes to the field so the keyboard requested in onShow targets it.
        editText.requestFocus();

        Button theCancelBtn = (Button) this.findViewById(R.id.dialogListCancelBtn);
        theCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onCancel();
            }
        });

        Button theOKBtn = (Button) this.findViewById(R.id.dialogListOkBtn);
        theOKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onOK();
            }
        });
    }

    /**
     * null marks a cancel, which callers can tell apart from the possibly empty string that OK
     * sends. Neither path dismisses the dialog.
     */
    private void onCancel() {
        callback.onFinish(this, null);
    }

    private void onOK() {
        callback.onFinish(this, editText.getText().toString());
    }
}
