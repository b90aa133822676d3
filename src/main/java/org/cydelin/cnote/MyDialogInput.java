/*
 * Shows a one-field text prompt in an AlertDialog and hands the entered text to Callback.ready,
 * whose return value decides whether the dialog closes. The OK handler is attached after show so
 * the dialog can stay open when input is rejected.
 */
package org.cydelin.cnote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.cydelin.myclass.MyTheme;

public class MyDialogInput {

    public interface Callback {
        boolean ready(DialogInterface dialog, String input);			//返回值標示是否要關閉Dialog
    }

    public static void show(Context context, String title, Callback callback, String theText, boolean isEnableEmpty) {
        AlertDialog.Builder theUserBuilder = new AlertDialog.Builder(context);

        final EditText theEditText = new EditText(context);
        MyTheme.setEditText(theEditText);
        theEditText.setSelectAllOnFocus(true);
        theEditText.setText(theText);
        theUserBuilder.setView(theEditText);
        theUserBuilder.setTitle(title);

        // Passing null here, then replacing the listener after show, stops AlertDialog from
        // dismissing on every OK press.
        theUserBuilder.setPositiveButton(android.R.string.ok, null);

        // Cancel needs no code, because AlertDialog dismisses itself after this listener runs; the
        // callback is not told.
        theUserBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        theUserBuilder.setCancelable(true);

        Dialog dialog = theUserBuilder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // getButton returns the button only once the dialog is shown, so the OK listener is set
        // after this call.
        dialog.show();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String input = theEditText.getText().toString();
                // With isEnableEmpty false, an empty field makes OK do nothing and the dialog
                // stays open.
                if (!isEnableEmpty && input.isEmpty())
                    return;
                if (callback.ready(dialog, input))
                    dialog.dismiss();
            }
        });
    }
}
