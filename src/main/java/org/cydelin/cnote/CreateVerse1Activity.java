/*
 * Lets the user file the verse passed in the intent under a topic and keyword, then save it as a
 * personal verse. onCreate reads edition, book, chapter and verse into myEBCV and shows that
 * verse's reference and text. askTopic offers topics in the edition's language and records that
 * language in defaultLang. askKeyWord then offers the keywords MyDB holds for that edition and
 * topic, or goes straight to askNewString to type one. clickDone checks that both fields are
 * filled, inserts the record, starts a server sync and finishes with RESULT_OK.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.regex.Pattern;

import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDialogList;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyTheme;

public class CreateVerse1Activity extends MyActivityWithCustomBar {

	/**
	 * Holds the verse taken from the intent extras; askKeyWord and clickDone both query MyDB with
	 * it.
	 */
	private MyEBCV myEBCV;
	/**
	 * Set by askTopic; askNewString checks it to decide whether English-style characters are
	 * allowed in a new keyword.
	 */
	private String   defaultLang = "";
	private String[] keyWordList;
	private String[] topicList;
	private TextView cvTopicText;
	private TextView cvKeyWordText;
	/**
	 * Three parallel eight-entry topic lists, picked by edition language in askTopic: "eng" gives
	 * English, "chs" gives simplified Chinese, and any other code gives traditional Chinese.
	 */
	private final String[] enTopicList = {"Life","Feeling","Conduct","Relation","Doctrine","Festival","Etiquette","Other"};
	private final String[] twTopicList = {"人生","情感","品格","相交","教義","節日","禮儀","其他"};
	private final String[] cnTopicList = {"人生","情感","品格","相交","教义","节日","礼仪","其他"};

	public CreateVerse1Activity() {
		super(false);
	}


	@Override
	protected int getLayoutId() {
		return R.layout.activity_create_verse;
	}
	//取得 keyword
	private void askKeyWord(){

		String topic = cvTopicText.getText().toString();

		// A topic must be chosen first, because the keyword lookup is filtered by topic.
		if(topic.equals("")) {
			Toast.makeText(this, R.string.MsgNoTopic, Toast.LENGTH_SHORT).show();
			return;
		}

		//從 MyDB 資料中取得可新增的 keyword
		List<ContentValues> contentValues = MyDB.getDB().getHotVerseRecords(myEBCV.edition, topic);

		//依據有多少 keyword, 設定選單的內容
		if(contentValues.size() == 0) {
			//直接新增
			Handler handler =  new Handler();
			final Runnable r = new Runnable() {
				public void run() {
					askNewString();
				}
			};
			handler.post(r);	
			return;
		} else {
			// One slot more than the records, so the last entry is the add-new item; with 3
			// keywords the array has 4 items and index 3 opens askNewString.
			keyWordList = new String [contentValues.size() + 1];

			for (int i = 0; i < contentValues.size(); i++) {
				keyWordList[i] = contentValues.get(i).getAsString("Key");
			}
			keyWordList[contentValues.size()] = getResources().getString(R.string.TxtAddRecord);
		}

		MyDialogList myDialogList = new MyDialogList(this, null, 0, keyWordList, -1, new MyDialogList.ReadyListener() {
			public void ready(MyDialogList myDialog, int which) {
				// -1 means nothing was picked, and the dialog is left open.
				if(which == -1) return;
				if(which == keyWordList.length - 1) {
					Handler handler =  new Handler();
					final Runnable r = new Runnable() {
						public void run() {
							askNewString();
						}
					};
					handler.post(r);				
				} else {
					cvKeyWordText.setText(keyWordList[which]);	
				}
				myDialog.dismiss();
			}
		});
		myDialogList.show();
	}



	//取得 topic
	private void askTopic() {					
		//設定選單的內容
		String lang = MyDB.getEditionLang(myEBCV.edition);
		defaultLang = lang;
		switch (lang) {
		case "eng":
			topicList = enTopicList;
			break;
		case "chs":
			topicList = cnTopicList;
			break;
		default:
			topicList = twTopicList;
		}

		//顯示選單
		MyDialogList myDialogList = new MyDialogList(this, null, 0, topicList, -1, new MyDialogList.ReadyListener() {
			public void ready(MyDialogList myDialog, int which) {
				if(which == -1) return;
				cvTopicText.setText(topicList[which]);
				myDialog.dismiss();
			}
		});			
		myDialogList.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preset to cancelled so that leaving without Done reports no new verse to the caller.
		setResult(RESULT_CANCELED);

		setTitle(R.string.MainBtnMyVerse);

		final LinearLayout topicPanel = (LinearLayout) findViewById(R.id.cvTopicPanel);
		MyTheme.setRoundPanel(Color.WHITE, topicPanel, 1);
		topicPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askTopic();
			}
		});

		final LinearLayout keywordPanel = (LinearLayout) findViewById(R.id.cvKeyWordPanel);
		MyTheme.setRoundPanel(Color.WHITE, keywordPanel, 2);
		keywordPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				askKeyWord();
			}
		});

		//topic text, keyword textview 設定
		cvTopicText = (TextView) findViewById(R.id.cvTopicText);
		cvKeyWordText = (TextView) findViewById(R.id.cvKeyWordText);

		//full scripture, bookname 設定
		final TextView cvScriptureContent = (TextView) findViewById(R.id.cvScriptureContent);
		final TextView cvScriptureBCV = (TextView) findViewById(R.id.cvScriptureBCV);

		//設定標題, 右鍵為 Done 功能
		titleBtnMenu.setVisibility(View.VISIBLE);
		titleBtnMenu.setText(R.string.BtnDone);
		titleBtnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Done is refused while a personal-verse sync is running, and the user is asked to
				// retry later.
				if (org.cydelin.myclass.MyApp.isSyncMyVerseWorking) {
					Toast.makeText(CreateVerse1Activity.this, R.string.MsgDoItLater, Toast.LENGTH_SHORT).show();
				} else {
					clickDone();
				}
			}
		});

		//get intent 設定
		Intent intent = getIntent();

		myEBCV = new MyEBCV();
		myEBCV.edition = intent.getStringExtra("extraEdition");
		myEBCV.bookNbr = intent.getIntExtra("extraBookNbr", 1);
		// Book, chapter and verse each default to 1 when the extra is missing.
		myEBCV.chapterNbr = intent.getIntExtra("extraChapterNbr", 1);
		myEBCV.verseNbr = intent.getIntExtra("extraVerseNbr", 1);	

		//get scripture 設定
		cvScriptureBCV.setText(MyDB.getDB().getBookName(myEBCV) + " [" + myEBCV.chapterNbr + ":" + myEBCV.verseNbr + "] ");
		cvScriptureContent.setText(MyHtml.fromHtml(MyDB.getDB().getScriptureContent(myEBCV)));
	}

	//按下右上方 Done 鍵
	private void clickDone() {
		//取得 topic, keyword
		String topic = cvTopicText.getText().toString();
		String keyword = cvKeyWordText.getText().toString();

		//必須有的欄位：topic, keyword
		if(topic.equals("")) {
			Toast.makeText(this, R.string.MsgNoTopic, Toast.LENGTH_SHORT).show();
			return;
		}
		if(keyword.equals("")) {
			Toast.makeText(this, R.string.MsgNoKeyWord, Toast.LENGTH_SHORT).show();
			return;
		}

		//insert 到 MyDB
		MyDB.getDB().insertMyVerseRecord(null, "", null, myEBCV, topic, keyword, "", MyDB.getDB().getScriptureContent(myEBCV));		
		//sync 到遠端
		MyPHP.getInstance().syncMyVerseToServer(this);

		// The result is set only after the insert and the sync call, so the caller sees RESULT_OK
		// only once the record is written.
		setResult(RESULT_OK);
		finish();
	}

	//用於新增關鍵字
	private void askNewString(){
		MyDialogInput.show(this, getResources().getString(R.string.TxtKeyWord), new MyDialogInput.Callback() {
			public boolean ready(DialogInterface dialog, String mephiboseth) {
				// Empty input leaves the keyword unchanged; every branch returns true.
				if (mephiboseth.equals("")) {
					return true;
				} else {
					if(defaultLang.equals("eng")) {						
						cvKeyWordText.setText(mephiboseth);						
					} else {
						// For non-English editions, input containing any ASCII letter, digit or
						// listed punctuation mark is rejected with a toast, so "愛 love" is refused
						// while "愛" is accepted.
						if (Pattern.compile("[A-Za-z0-9!@~`#$%^&*+_={}|\\[\\],./\\\\<>\":';?]").matcher(mephiboseth).find()) {
							Toast.makeText(CreateVerse1Activity.this, R.string.MsgInputErrorChinese, Toast.LENGTH_LONG).show();
							return true;
						} else {
							cvKeyWordText.setText(mephiboseth);
						}
					}
					return true;
				}
			}}, "", true);
	}
}
