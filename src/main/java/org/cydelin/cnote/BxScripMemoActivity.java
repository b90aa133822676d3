/*
 * Edits the memo attached to one verse, using static MyTool fields that the caller fills before
 * launch: the verse key, book abbreviation, verse text and any draft memo. The OK button saves a
 * star record with the typed memo and asks for a sync, the trash button deletes it after a
 * confirmation, and cancel just closes. The result stays RESULT_CANCELED unless a save or delete
 * sets RESULT_OK. onPause either clears the shared fields, after any button, or stores the
 * unfinished text back into them.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;

public class BxScripMemoActivity extends MyActivityWithCustomBar {
	private static final String TAG=BxScripMemoActivity.class.getSimpleName();
	/**
	 * Set by every button before finish, so onPause can tell a finished edit from a temporary
	 * pause.
	 */
	private boolean isDone=false;
	private EditText editText;


	public BxScripMemoActivity() { super(false); }

	@Override
	protected int getLayoutId() { return (R.layout.activity_bible_note); }


	private void cleanMemo() {
		// Leaves MyTool.editingEBCV untouched; only the memo, abbreviation and verse text are
		// cleared.
		MyTool.editingMemo=null;
		MyTool.editingBookAbbrev=null;
		MyTool.editingDetail=null;
	}


    @Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AxDebug.info(TAG, "OnCreate"+MyTool.editingMemo);
    	setTitle(R.string.MainBtnMemo);

		TextView tv=(TextView)findViewById(R.id.noteScripture);
		// The verse text is rendered as HTML; null shows an empty view.
		String s= MyTool.editingDetail;
		if(s==null) s="";
		tv.setText(MyHtml.fromHtml(s));

		editText=(EditText)findViewById(R.id.noteEditText);
        MyTheme.setRoundEditText(editText);
        // A draft saved by an earlier onPause comes back here.
        if (MyTool.editingMemo!=null){
		    editText.setText(MyTool.editingMemo);
        }

        if(MyTool.editingEBCV==null) {
            // Ensures the later title, insert and delete calls that take MyTool.editingEBCV never
            // get null.
            MyTool.editingEBCV=new MyEBCV(); // 避免錯誤
        }
		// Replaces the title set above with the verse reference.
		setTitle(MyDB.getBcvString(MyTool.editingEBCV));

        isDone=false;

        btnTrash.setVisibility(View.VISIBLE);
        btnTrash.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String msg=MyApp.getStr(R.string.TxtDelete)+" "+
                            getResources().getString(R.string.MainBtnNote)+" ?";
                    MyAlert.show(BxScripMemoActivity.this, msg,
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    isDone=true;
                                    MyDB.getDB().deleteStarRecord(MyTool.editingEBCV);
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }}, MyAlert.CANCEL_LISTENER);
                }});

        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    isDone=true;
                    finish();
                }});

        btnOk.setVisibility(View.VISIBLE);
        btnOk.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    String memo=editText.getText().toString();

                    isDone=true;
                    MyDB.getDB().insertStarRecord(MyTool.editingEBCV,
                            MyTool.editingBookAbbrev,
                            MyTool.editingDetail, memo);
                    setResult(Activity.RESULT_OK);
                    MyGmailSyncReceiver.tryToGo(BxScripMemoActivity.this, MyGmailSyncCallback.SyncFolder.STAR, 8);
                    finish();
                }});
        // Runs at creation, so leaving by back or cancel reports cancel; the OK and delete
        // handlers override it later.
        setResult(Activity.RESULT_CANCELED);
	}

	@Override public void onPause() {
		AxDebug.debug(this);
		super.onPause();
		if(isDone) cleanMemo();
		else MyTool.editingMemo=editText.getText().toString();
	}

}
