/*
 * Collects up to two search words, an edition and a from/to book range, and opens
 * FindResultActivity with them. onCreate restores the last words and book range from preferences,
 * and the Go button saves them again before starting the search. The book panels launch
 * PickerActivity, and onActivityResult writes the picked book back into _findFrBook or
 * _findToBook, keeping from no later than to. askEdition changes _findEdition but keeps both book
 * numbers, showing their names in the new edition.
 */
package org.cydelin.cnote;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.cydelin.myclass.MyActivityWithCustomBar;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDialogList;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class FindActivity extends MyActivityWithCustomBar {

	private EditText wordEditText;
	private EditText wordEditText2;
	/**
	 * Edition code passed to the picker, the book-name lookups and the search; it starts as the
	 * default edition.
	 */
	private String _findEdition;
	/**
	 * Book numbers, not list positions; the picker returns them and the search receives them.
	 */
	private int _findFrBook;
	private int _findToBook;

	private TextView editionText;
	private TextView frBookText, toBookText;

	public FindActivity() {
		super(false);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_find;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQUEST_FR_BOOK and REQUEST_TO_BOOK are the request codes passed to askBook by the from and to panels.
		switch (requestCode) { //get results from PickerActivity.
		case MyConst.REQUEST_FR_BOOK: //fr book.
			if(resultCode == RESULT_OK) {
				frBookText.setText(data.getStringExtra("extraBookName"));
				_findFrBook = data.getIntExtra("extraBookNbr", 1);
				// When the new start passes the end, the end is moved to it, so picking from 40
				// with to at 10 sets both to 40.
				if (_findFrBook > _findToBook) {
					_findToBook = _findFrBook;
					toBookText.setText(data.getStringExtra("extraBookName"));
				}
			}
			break;
		case MyConst.REQUEST_TO_BOOK: //to book.
			if(resultCode == RESULT_OK) {
				toBookText.setText(data.getStringExtra("extraBookName"));
				_findToBook = data.getIntExtra("extraBookNbr", 1);
				// Mirror case: an end before the start pulls the start back to the same book.
				if (_findFrBook > _findToBook) {
					_findFrBook = _findToBook;
					frBookText.setText(data.getStringExtra("extraBookName"));
				}
			}
			break;
		default:
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		//open keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		setTitle(R.string.MainBtnFind);

		//set default edition
		_findEdition = MyDB.getDefaultEditionCode();

		//獲取頂欄右按鍵並設定為 Go 鍵(進行搜尋)
		titleBtnMenu.setText(R.string.BtnGo);
		titleBtnMenu.setVisibility(View.VISIBLE);
		titleBtnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//click 搜尋鍵
				final String findText = wordEditText.getText().toString().replace(" ", "");
				if (findText.equals("")) {
					final String findText2 = wordEditText2.getText().toString().replace(" ", "");
					// When only the second field has text it is moved into the first and the
					// second is cleared; the method then returns, so Go must be pressed again to
					// search.
					if (!findText2.equals("")) {
						wordEditText.setText(wordEditText2.getText());
						wordEditText2.setText("");
					} else {
						Toast.makeText(FindActivity.this, R.string.MsgInputError, Toast.LENGTH_SHORT).show();
					}
					return;
				}

				// Re-checks the range before searching; the end takes the start's book and name.
				if (_findFrBook > _findToBook) {
					_findToBook = _findFrBook;
					toBookText.setText(frBookText.getText());
				}

				String tempKey = wordEditText.getText().toString();
				tempKey = removeSpecialChar(tempKey);				
				String tempKey2 = wordEditText2.getText().toString();
				tempKey2 = removeSpecialChar(tempKey2);

				// Both words can become empty once special characters are removed, such as input
				// made only of "%" and "*".
				if(tempKey.equals("") && tempKey2.equals("")) {
					Toast.makeText(FindActivity.this, R.string.MsgInputError, Toast.LENGTH_SHORT).show();		
					return;
				}

				//儲存關鍵字
				AxTools.setPrefInt("prefLastSearchFrBook", _findFrBook);
				AxTools.setPrefInt("prefLastSearchToBook", _findToBook);
				AxTools.setPrefStr("prefLastSearchWord", tempKey);
				AxTools.setPrefStr("prefLastSearchWord2", tempKey2);

				// The two words are joined with "&"; removeSpecialChar already took "&" out of
				// each, so "love" and "faith" become "love&faith" with one unambiguous separator.
				tempKey = (tempKey2.equals("")) ? tempKey : (tempKey + "&" + tempKey2);

				//設定 intent 並進入搜尋結果
				final Intent intent = new Intent(FindActivity.this, FindResultActivity.class);
				intent.putExtra("extraKey", tempKey);
				intent.putExtra("extraEdition", _findEdition);
				intent.putExtra("extraFrBook", _findFrBook);
				intent.putExtra("extraToBook", _findToBook);
				intent.putExtra("extraAnimation",R.anim.slide_in_right);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		//設定輸入圖層
		String findWord = AxTools.getPrefStr("prefLastSearchWord", "");
		wordEditText = (EditText) findViewById(R.id.findWordEditText);
		wordEditText.setText(findWord);
		MyTheme.setEditText(wordEditText);
		final LinearLayout findWordPanel = (LinearLayout) findViewById(R.id.findWordPanel);
		findWordPanel.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Focus is requested in a posted runnable after touch-down; returning false lets
				// the touch keep being handled as usual.
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					Handler handler =  new Handler();
					final Runnable r = new Runnable() {
						public void run() {
							wordEditText.requestFocus();
						}
					};
					handler.post(r);
				}
				return false;
			}
		});
		findWord = AxTools.getPrefStr("prefLastSearchWord2", "");
		wordEditText2 = (EditText) findViewById(R.id.findWord2EditText);
		MyTheme.setEditText(wordEditText2);
		wordEditText2.setText(findWord);
		final LinearLayout findWordPanel2 = (LinearLayout) findViewById(R.id.findWord2Panel);
		findWordPanel2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					Handler handler =  new Handler();
					final Runnable r = new Runnable() {
						public void run() {
							wordEditText2.requestFocus();
						}
					};
					handler.post(r);
				}
				return false;
			}
		});

		//設定選擇譯本
		final LinearLayout editionPanel = (LinearLayout) findViewById(R.id.findEditionPanel);
		MyTheme.setRoundPanel(Color.WHITE, editionPanel, 0);
		editionPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AxTools.hideKeyboard(wordEditText);
				askEdition();
			}
		});
		editionText = (TextView) findViewById(R.id.findEdition);				
		// The label starts with the default edition's name, matching the code set in _findEdition.
		editionText.setText(MyDB.getDefaultEditionName());

		//設定選擇書籍 Fr, To
		final List<ContentValues> books = MyDB.getDB().getBooksRecords(_findEdition);
		final LinearLayout frBookPanel = (LinearLayout) findViewById(R.id.findFrBookPanel);
		MyTheme.setRoundPanel(Color.WHITE, frBookPanel, 0);
		frBookText = (TextView) findViewById(R.id.findFrBookText);
		final LinearLayout toBookPanel = (LinearLayout) findViewById(R.id.findToBookPanel);
		MyTheme.setRoundPanel(Color.WHITE, toBookPanel, 2);
		toBookText = (TextView) findViewById(R.id.findToBookText);

		// Without a book list the saved range is not restored, and the method returns before the
		// book panels get their click listeners.
		if(books == null) return;

		// The saved book number is looked up as a 1-based position in books. If not found, from
		// falls back to the first entry and to falls back to the last; for example, with 66 books a
		// saved 0 gives from = 1 and a saved 99 gives to = 66.
		int frBook = bookPosition(books, AxTools.getPrefInt("prefLastSearchFrBook", -1));
		if(frBook < 1 || frBook > books.size()) frBook = 1;
		_findFrBook = books.get(frBook - 1).getAsInteger("BookNbr");
		frBookText.setText(MyDB.getDB().getBookName(_findEdition, _findFrBook));
		int book = bookPosition(books, AxTools.getPrefInt("prefLastSearchToBook", -1));
		if(book < 1 || book > books.size()) book = books.size();
		// The end position is raised to at least the start position, so a saved range of 40 to 10
		// opens as 40 to 40.
		book = (book < frBook) ? frBook : book;
		_findToBook = books.get(book - 1).getAsInteger("BookNbr");
		toBookText.setText(MyDB.getDB().getBookName(_findEdition, _findToBook));

		frBookText = (TextView) findViewById(R.id.findFrBookText);
		frBookPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AxTools.hideKeyboard(wordEditText);
				askBook(MyConst.REQUEST_FR_BOOK);
			}
		});

		toBookText = (TextView) findViewById(R.id.findToBookText);
		toBookPanel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AxTools.hideKeyboard(wordEditText);
				askBook(MyConst.REQUEST_TO_BOOK);
			}
		});
	}

	// Returns the 1-based position of bookNbr in books, or -1 if it is not there.
	private static int bookPosition(List<ContentValues> books, int bookNbr) {
		for (int i = 0; i < books.size(); i++) {
			Integer nbr = books.get(i).getAsInteger("BookNbr");
			if (nbr != null && nbr == bookNbr) return i + 1;
		}
		return -1;
	}

	// 過濾 word中的特殊字元
	private String removeSpecialChar(String word) {
		// Brackets, quotes, percent, asterisk and "&" are removed; "&" has to go because it joins
		// the two words in the search key.
		word = word.trim();
		word = word.replace("(", "");
		word = word.replace(")", "");
		word = word.replace("'", ""); // 單引號
		word = word.replace("%", ""); // 百分比
		word = word.replace("*", "");
		word = word.replace("&", "");
		return word;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		AxDebug.info("Destroy FindActivity");
	}

	/**
	 * requestId comes back as requestCode in onActivityResult and tells which end of the range the
	 * picked book sets.
	 */
	private void askBook(final int requestId) {
		Intent intent = new Intent(FindActivity.this, PickerActivity.class);
		intent.putExtra("extraEdition", _findEdition);
		intent.putExtra("extraAnimation", R.anim.zoom_enter);
		startActivityForResult(intent, requestId);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_not_move);
	}

	private void askEdition() {
		final String curEditionName = editionText.getText().toString();
		//select Edition Dialog
		MyEBCV.editionDialog(this, false, curEditionName, new MyDialogList.ReadyListener() {
			public void ready(MyDialogList myDialog, int which) {
				if(which == -1) return;
				// Item 0 opens ShopActivity instead of choosing an edition.
				if(which == 0) {
					Intent intent = new Intent(FindActivity.this, ShopActivity.class);
					intent.putExtra("extraAnimation",R.anim.slide_in_right);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					myDialog.dismiss(); 
				} else {
					// The edition code is looked up from the displayed name, and both book labels
					// are re-read for the new edition while the book numbers stay the same.
					_findEdition = MyDB.getEditionCodeByName(myDialog.itemList[which]);	

					editionText.setText(myDialog.itemList[which]);
					frBookText.setText(MyDB.getDB().getBookName(_findEdition, _findFrBook));
					toBookText.setText(MyDB.getDB().getBookName(_findEdition, _findToBook));
					myDialog.dismiss();  //結束選擇 Edition Dialog
				}
			}
		}).show(); //開始顯示 Edition Dialog
	}
}
