package org.cydelin.cnote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.EditText;

import org.cydelin.myclass.MyTheme;

/**
 * Single-line text prompt built on AlertDialog.
 */
public class MyDialogInput {

    public interface Callback {
        boolean ready(DialogInterface dialog, String input);			//返回值標示是否要關閉Dialog
    }

    /**
     * theText is preselected, so typing replaces it. Cancel and back only close the dialog and
     * never call the callback.
     */
    public static void show(Context context, String title, Callback callback, String theText, boolean isEnableEmpty) {
        AlertDialog.Builder theUserBuilder = new AlertDialog.Builder(context);

        final EditText theEditText = new EditText(context);
        MyTheme.setEditText(theEditText);
        theEditText.setSelectAllOnFocus(true);
        theEditText.setText(theText);
        theUserBuilder.setView(theEditText);
        theUserBuilder.setTitle(title);

        theUserBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (callback.ready(dialog, theEditText.getText().toString()))
                    dialog.dismiss();
            }
        });

        theUserBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        theUserBuilder.setCancelable(true);

        Dialog dialog = theUserBuilder.create();
        // Set before show() so the soft keyboard opens together with the window.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
}
