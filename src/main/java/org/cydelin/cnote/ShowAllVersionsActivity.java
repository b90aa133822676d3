/*
 * Shows one verse in the edition the activity was started with, then the same verse in the other
 * local editions of that edition's language, and can fetch more editions of that language from the
 * internet in a background task. A slide-up panel with book, chapter and verse tabs, plus previous
 * and next arrows, changes the reference held in activeEBCV. Closing the panel goes through
 * showTab(TAB_NONE), which redraws both texts and starts a new fetch. The fetch reads
 * otherEditions and appends to content, so showTabNone has to fill both before it starts the task.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.cydelin.mybase.MyBaseActivity;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDBobj;
import org.cydelin.myclass.MyHtml;
import org.cydelin.myclass.MyTheme;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class ShowAllVersionsActivity extends MyBaseActivity {
	private static final String TAG = ShowAllVersionsActivity.class.getSimpleName();
	/**
	 * The one fetch that may still be running; showTabNone and onDestroy cancel it if it has not
	 * finished.
	 */
	private AsyncBibleData mAsyncBibleData = null;

	private TextView mTextViewAtTop;
	private TextView textView2;
	
	private boolean isCreating = true;
	private Switch mInternetBtn;
	private String mEdition;
	/**
	 * Local editions of baseLang other than mEdition, refilled by each showTabNone; the background
	 * task uses it to skip online editions already shown from local data.
	 */
	private String[] otherEditions;
	/**
	 * Language of the launching edition, set once in onCreate; both the local and the online
	 * edition lists are filtered by it.
	 */
	private String baseLang = "";
	/**
	 * HTML of the lower text view; showTabNone resets it and onPostExecute appends fetched text,
	 * so a finished fetch adds to whatever content holds at that moment.
	 */
	private String content = "";
	private ProgressBar progressBar;
	private TextView textView3;
	private RelativeLayout menuPanel;
	private LinearLayout easyContent;
	private TextView tvTitle;
	private TextView tvEdition;
	private TextView tvBook;
	private TextView tvChapter;
	private TextView tvVerse;
	private ArrayAdapter<String> listAdapter1;
	private ArrayAdapter<String> listAdapter2;
	private ImageView imgNext;
	private ImageView imgPrev;
	/**
	 * Reference currently displayed; the pickers and arrows change it and showTabNone renders from
	 * it.
	 */
	private MyEBCV activeEBCV;
	
	/**
	 * Values passed to showTab; TAB_EDITION builds no panel content.
	 */
	private static final int TAB_NONE = 0;
	private static final int TAB_EDITION = 1;
	private static final int TAB_BOOK = 2;
	private static final int TAB_CHAPTER = 3;
	private static final int TAB_VERSE = 4;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Removing the title bar has to be requested before setContentView runs.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(this).inflate(R.layout.bx_show_all_versions, null);
		setContentView(view);
		
		// The root background is set to black 200 ms after the layout is attached.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				View v = findViewById(R.id.xmlRoot);
				v.setBackgroundColor(0xff000000);
			}
		}, 200);
		
		
		// Setup GridView
		findViewById(R.id.xmlEasyGridView2).setVisibility(View.GONE);
		
		// Setup Internet Button
		mInternetBtn = (Switch)findViewById(R.id.xmlBxSearchInternet); 
		// The switch state is kept in the preference "prefBxInternetSearch", default on; turning
		// it on redraws and starts a fetch, while turning it off changes nothing until the next
		// redraw.
		mInternetBtn.setChecked(AxTools.getPrefBoolean("prefBxInternetSearch", true));
		mInternetBtn.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AxTools.setPrefBoolean("prefBxInternetSearch", isChecked);
				
				if (isChecked) 
					showTab(TAB_NONE);
			}
		});
		MyTheme.setSwitch(mInternetBtn);

		// Setup Close Button
		View v = (ImageButton)findViewById(R.id.xmlCloseButton);
		v.setClickable(true);
		v.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ShowAllVersionsActivity.this.finish();
			}
		});
		
		// Get content
		Intent intent = getIntent();
		
		// EBCV info
		activeEBCV = new MyEBCV();
		// Book, chapter and verse default to 1 when the starting intent does not carry them.
		mEdition = intent.getStringExtra("extraEdition");
		baseLang = MyDB.getEditionLang(mEdition);
		activeEBCV.edition = mEdition;
		activeEBCV.bookNbr = intent.getIntExtra("extraBookNbr", 1);
		activeEBCV.chapterNbr = intent.getIntExtra("extraChapterNbr", 1);
		activeEBCV.verseNbr = intent.getIntExtra("extraVerseNbr", 1);	
		
		mTextViewAtTop = (TextView)findViewById(R.id.xmlTextViewAtTop);
		textView2 = (TextView)findViewById(R.id.xmlTextViewOthers);
		progressBar = (ProgressBar)findViewById(R.id.xmlBxProgressBar);
		textView3 = (TextView)findViewById(R.id.xmlShowSearching);

		// Setup Menu
		this.menuPanel = (RelativeLayout)findViewById(R.id.xmlEasyPanel);
		this.easyContent = (LinearLayout)findViewById(R.id.xmlEasyContent);
		
		this.tvTitle = (TextView)findViewById(R.id.xmlEasyTitle);
		this.tvEdition = (TextView)findViewById(R.id.xmlEasyEdition);
		this.tvBook = (TextView)findViewById(R.id.xmlEasyBook);
		this.tvChapter = (TextView)findViewById(R.id.xmlEasyChapter);
		this.tvVerse = (TextView)findViewById(R.id.xmlEasyVerse);
		
		this.imgNext = (ImageView)findViewById(R.id.xmlEasyNext);
		this.imgPrev = (ImageView)findViewById(R.id.xmlEasyPrev);
		
		// Listeners are attached before the first showTab(TAB_NONE), which draws the verse, may
		// start a fetch, and hides the panel (animated only if the layout made it visible).
		this.setupMenu();
		showTab(TAB_NONE);
		
	} // end method onCreate
	
	/**
	 * Tapping the book, chapter or verse label opens that tab when the panel is hidden and closes
	 * it otherwise; tapping the panel outside its content closes it. Closing runs TAB_NONE, so the
	 * texts are redrawn.
	 */
	private void setupMenu() {
		this.menuPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(TAB_NONE);
			}
		});
		
		this.tvBook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab((menuPanel.getVisibility() == View.VISIBLE) ? TAB_NONE : TAB_BOOK);
			}
		});
		this.tvBook.setBackground(MyTheme.getDrawableState());
		
		this.tvChapter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab((menuPanel.getVisibility() == View.VISIBLE) ? TAB_NONE : TAB_CHAPTER);
			}
		});
		this.tvChapter.setBackground(MyTheme.getDrawableState());
		
		this.tvVerse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab((menuPanel.getVisibility() == View.VISIBLE) ? TAB_NONE : TAB_VERSE);
			}
		});
		this.tvVerse.setBackground(MyTheme.getDrawableState());
		
		// The arrow steps the reference by one only while the panel is hidden; with the panel open
		// a tap just closes it and redraws at the current reference.
		this.imgNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuPanel.getVisibility() != View.VISIBLE) 
					activeEBCV = MyEBCV.getNextEBCV(activeEBCV, 1);
				showTab(TAB_NONE);
			}
		});
		this.imgNext.setBackground(MyTheme.getDrawableState());
		
		this.imgPrev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuPanel.getVisibility() != View.VISIBLE) 
					activeEBCV = MyEBCV.getPrevEBCV(activeEBCV, 1);
				showTab(TAB_NONE);
			}
		});
		this.imgPrev.setBackground(MyTheme.getDrawableState());
		
	} // end method setupMenu
	
	/**
	 * Slides the content up from one full height below its place to its place over 300 ms; showTab
	 * sets menuPanel visible right after calling this.
	 */
	private void showPanel() {
		float v2 = this.easyContent.getHeight();
		ObjectAnimator anim = ObjectAnimator.ofFloat(this.easyContent, "translationY", new float[] { v2, 0 });
		anim.setDuration(300);
		anim.start();
	}
	
	/**
	 * Slides the content down by its own height, then hides menuPanel after the same 300 ms so the
	 * slide stays visible before the panel disappears.
	 */
	private void hidePanel() {
		float v1 = 0;
		float v2 = this.easyContent.getHeight();
		ObjectAnimator anim = ObjectAnimator.ofFloat(this.easyContent, "translationY", new float[] { v1, v2 });
		anim.setDuration(300);
		anim.start();

		AxTools.runLater(300, new Runnable() {
			public void run() {
				menuPanel.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Builds the content for the chosen tab first, then opens or closes the panel. TAB_NONE
	 * therefore redraws the verses and restarts the online fetch even when it is only closing the
	 * panel.
	 */
	private void showTab(int index) {
		switch (index) {
			case TAB_NONE : 
				showTabNone();
				break;
			case TAB_EDITION : 
				break;
			case TAB_BOOK : 
				showTabBook();
				break;
			case TAB_CHAPTER : 
				showTabChapter();
				break;
			case TAB_VERSE : 
				showTabVerse();
				break;
		}
		
		
		// The panel is animated in only when it was hidden, and animated out only when it was
		// visible.
		if (index == TAB_NONE) {
			if (menuPanel.getVisibility() == View.VISIBLE) 
				hidePanel();
			else 
				this.menuPanel.setVisibility(View.GONE);
		} else {
			if (menuPanel.getVisibility() != View.VISIBLE) 
				showPanel();
			menuPanel.setVisibility(View.VISIBLE);
		}
	} // end method showTab
	
	/**
	 * Maps a group row to a slice of the edition's book records: row 0 gives positions 0 to 38,
	 * row 2 gives 17 to 21 (five books), row 4 gives 39 to the end, and any other row gives an
	 * empty list. Rows 0 to 3 need at least 39 records, or list.get throws. Each entry has the
	 * form "(Abbrev) Name".
	 */
	private void setBookListAdapter(int index) {
		listAdapter2.clear();

		int a = 0, b = 39;
		List<ContentValues> list = MyDB.getDB().getBooksRecords(activeEBCV.edition);
		switch (index) {
			case 0 : a = 0; b = 39; break; 
			case 1 : a = 5; b = 17; break; // 歷史書
			case 2 : a = 17; b = 22; break; // 詩歌書
			case 3 : a = 22; b = 39; break; // 先知書
			case 4 : a = 39; b = list.size(); break; // 新約
			default : a = 0; b = 0; break;
		}
		for (int i=a;i<b;i++) {
			listAdapter2.add("(" + list.get(i).getAsString("Abbrev") + ") " + list.get(i).getAsString("Name"));
		}		
	}
	
	/**
	 * The left list holds five group labels and the right list the books of the tapped group. It
	 * opens on the last group (index 4) and the group-tap handler refills listAdapter2.
	 */
	private void showTabBook() {
		tvTitle.setText(R.string.easy_input_book);
		
		ArrayList<String> listItems=new ArrayList<String>();
		listItems.add(getString(R.string.WordOldBible));
		listItems.add(getString(R.string.WordHistoryBible));
		listItems.add(getString(R.string.WordPoemBible));
		listItems.add(getString(R.string.WordProphetBible));
		listItems.add(getString(R.string.WordNewBible));
		listAdapter1 = new ArrayAdapter<String>(this, R.layout.activity_show_all_listview_row, listItems);
		ListView lv = (ListView)findViewById(R.id.xmlEasyListView1);
		MyTheme.setListView(lv, false);
		lv.setAdapter(listAdapter1);  
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
				ShowAllVersionsActivity.this.setBookListAdapter(index);
				listAdapter2.notifyDataSetChanged();
			}
		});
		
		// Book list		
		ArrayList<String> listItems2=new ArrayList<String>();
		
		// listAdapter2 has to exist before setBookListAdapter, which clears it and fills it.
		listAdapter2 = new ArrayAdapter<String>(this, R.layout.activity_show_all_listview_row, listItems2);
		setBookListAdapter(listItems.size() - 1);
		
		ListView lv2 = (ListView)findViewById(R.id.xmlEasyListView2);
		MyTheme.setListView(lv2, false);
		lv2.setAdapter(listAdapter2);
		lv2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String bkname = (String)parent.getItemAtPosition(position);

				// Drops the "(Abbrev) " prefix by keeping the text after the first space, then
				// finds the record whose Name matches exactly. This works only while the
				// abbreviation contains no space.
				bkname = bkname.substring(bkname.indexOf(" ") + 1);
				List<ContentValues> list = MyDB.getDB().getBooksRecords(activeEBCV.edition);
				for (ContentValues v : list) {
					if (!v.getAsString("Name").equals(bkname)) continue;

					activeEBCV.bookNbr = v.getAsInteger("BookNbr");
					activeEBCV = MyEBCV.getValidEBCV(activeEBCV);
					updateMenuText();
					// Choosing a book leads on to the chapter tab, a chapter to the verse tab, and
					// a verse closes the panel, so one pass steps through all three choices.
					AxTools.runLater(new Runnable() {
						@Override
						public void run() {
							showTab(TAB_CHAPTER);
						}
					});

					break;
				}
				
			}
		});

		
		
	} // end method showTabBook
	
	private void showTabChapter() {
		tvTitle.setText(MyDB.getDB().getBookName(activeEBCV) + "," + getString(R.string.easy_input_chapter));
		
		// Chapters are paged in tens: 25 chapters give ceil(2.5) = 3 labels, "1-10", "11-20",
		// "21-30". Labels show full tens even when the last page is short, but setListAdapter
		// lists only numbers up to the real count.
		int Size = MyEBCV.getNbrOfChapters(activeEBCV.bookNbr);
        int pageCount = (int) Math.ceil((double)Size / 10.0);
        
		ArrayList<String> listItems=new ArrayList<String>();
		
		for (int i=0;i<pageCount;i++) {
			listItems.add(String.format("%d-%d", (i * 10) + 1, (i + 1) * 10));
		}
		listAdapter1 = new ArrayAdapter<String>(this, R.layout.activity_show_all_listview_row, listItems);
		ListView lv = (ListView)findViewById(R.id.xmlEasyListView1);
		MyTheme.setListView(lv, false);
		lv.setAdapter(listAdapter1);  
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
				// The chapter count is read again on each tap, from the current
				// activeEBCV.bookNbr.
				setListAdapter(index, MyEBCV.getNbrOfChapters(activeEBCV.bookNbr));
				listAdapter2.notifyDataSetChanged();
			}
		});
		
		// Chapter list		
		ArrayList<String> listItems2=new ArrayList<String>();
		
		listAdapter2 = new ArrayAdapter<String>(this, R.layout.activity_show_all_listview_row, listItems2);
		// The right list starts on the first page of chapters.
		setListAdapter(0, MyEBCV.getNbrOfChapters(activeEBCV.bookNbr));
		
		ListView lv2 = (ListView)findViewById(R.id.xmlEasyListView2);
		MyTheme.setListView(lv2, false);
		lv2.setAdapter(listAdapter2);
		lv2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String chnbr = (String)parent.getItemAtPosition(position);

				// Right-list items are bare numbers, so Integer.valueOf parses them directly.
				activeEBCV.chapterNbr = Integer.valueOf(chnbr);
				activeEBCV = MyEBCV.getValidEBCV(activeEBCV);
				updateMenuText();
				AxTools.runLater(new Runnable() {
					@Override
					public void run() {
						showTab(TAB_VERSE);
					}
				});
				
			}
		});
	} // end method showTabChapter
	
	/**
	 * Fills the right list with page index's numbers index*10+1 to index*10+10, stopping at size.
	 * For example index 2 with size 25 gives 21 to 25, and a page past the end gives an empty
	 * list.
	 */
	private void setListAdapter(int index, int size) {
		listAdapter2.clear();
		
		for (int i=0;i<10;i++) {
			int a = index * 10 + 1;
			if (a + i <= size) listAdapter2.add(String.valueOf(a + i));
		}		
	}
	
	private void showTabVerse() {

		String s = getString(R.string.easy_input_chapter);
		// Here the '?' in the chapter string is replaced with the chapter number; showTabChapter
		// uses the same string unchanged.
		s = s.replace("?", String.valueOf(activeEBCV.chapterNbr));		
		tvTitle.setText(MyDB.getDB().getBookName(activeEBCV) + "," + s + "," + getString(R.string.easy_input_verse));

		// Verses are paged in tens the same way as chapters, with the count taken from the current
		// book and chapter.
		int Size = MyEBCV.getNbrOfVerses(activeEBCV.bookNbr, activeEBCV.chapterNbr);
        int pageCount = (int) Math.ceil((double)Size / 10.0);

		ArrayList<String> listItems=new ArrayList<String>();
		
		for (int i=0;i<pageCount;i++) {
			listItems.add(String.format("%d-%d", (i * 10) + 1, (i + 1) * 10));
		}
		listAdapter1 = new ArrayAdapter<String>(this, R.layout.activity_show_all_listview_row, listItems);
		ListView lv = (ListView)findViewById(R.id.xmlEasyListView1);
		MyTheme.setListView(lv, false);
		lv.setAdapter(listAdapter1);  
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int index, long id) {
				setListAdapter(index, MyEBCV.getNbrOfVerses(activeEBCV.bookNbr, activeEBCV.chapterNbr));
				listAdapter2.notifyDataSetChanged();
			}
		});
		
		// Verse list		
		ArrayList<String> listItems2=new ArrayList<String>();
		
		listAdapter2 = new ArrayAdapter<String>(this, R.layout.activity_show_all_listview_row, listItems2);
		setListAdapter(0, MyEBCV.getNbrOfVerses(activeEBCV.bookNbr, activeEBCV.chapterNbr));
		
		ListView lv2 = (ListView)findViewById(R.id.xmlEasyListView2);
		MyTheme.setListView(lv2, false);
		lv2.setAdapter(listAdapter2);
		lv2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String verseNbr = (String)parent.getItemAtPosition(position);

				activeEBCV.verseNbr = Integer.valueOf(verseNbr);
				activeEBCV = MyEBCV.getValidEBCV(activeEBCV);
				updateMenuText();
				AxTools.runLater(new Runnable() {
					@Override
					public void run() {
						showTab(TAB_NONE);
					}
				});
				
			}
		});
		
	} // end mehtod showTabVerse
	
	/**
	 * Draws the main verse as "{short name}", a line break, the text, then "[abbrev
	 * chapter:verse]". Below it, it draws the same reference in each other local edition, each
	 * entry followed by a blank line. It then starts or skips the online fetch depending on the
	 * switch and connectivity.
	 */
	private void showTabNone() {
		// Display top (主要經文)
		String str = "{" + MyDB.getEditionShortName(activeEBCV.edition) + "}" + "<br/>"
				+ MyDB.getDB().getScriptureContent(activeEBCV) + " [" 
				+ MyDB.getDB().getBookAbbrev(activeEBCV)
				+ " " + activeEBCV.chapterNbr + ":" + activeEBCV.verseNbr + "]";
		
		mTextViewAtTop.setText(MyHtml.fromHtml(str));
		
		// Init variable
		otherEditions = MyDB.getEditionListByLangExcludeBaseEdition(baseLang, mEdition, false);
		
		// Display other
		MyEBCV ebcv = new MyEBCV();
		// A copy is used so that setting the edition inside the loop leaves activeEBCV unchanged.
		MyEBCV.copyEBCV(activeEBCV, ebcv);
		content =  "";
		for (String ed: otherEditions) {
			ebcv.edition = ed;
			
			content += "{" + MyDB.getEditionShortName(ebcv.edition) + "}" + "<br/>"
					+ MyDB.getDB().getScriptureContent(ebcv) + "<br><br>";
		}

		textView2.setText(MyHtml.fromHtml(content));
		
		// Update internet bible data
		if (mInternetBtn.isChecked()) {	
			if (AxTools.isOnline(this)) {
				textView3.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);

				// A fetch that is still running is cancelled before its replacement starts, so it
				// stops at its next isCancelled check instead of appending text for an old
				// reference.
				if (mAsyncBibleData != null && mAsyncBibleData.getStatus() != MyAsyncTaskForGinger.Status.FINISHED) {
					mAsyncBibleData.cancel(true);
				}
				// The task keeps its own copy of activeEBCV, so book, chapter and verse numbers
				// set later on activeEBCV are not seen by a fetch that is still running.
				MyEBCV taskEBCV = new MyEBCV();
				MyEBCV.copyEBCV(activeEBCV, taskEBCV);
				mAsyncBibleData = new AsyncBibleData(this, taskEBCV);
				mAsyncBibleData.executeOnExecutor(MyAsyncTaskForGinger.THREAD_POOL_EXECUTOR);
				
				
			} else {
				// Offline: the user is told and no fetch starts, so the lower text holds local
				// editions only.
				Toast.makeText(this, R.string.MsgNoInternet, Toast.LENGTH_LONG).show();
				textView3.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}


		} else {
			textView3.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}

		// Runs last so the labels also reflect arrow moves, which change activeEBCV without going
		// through a picker.
		updateMenuText();
	}
	
	/**
	 * Background fetch of the current reference in online editions of baseLang, returning one HTML
	 * string. The activity is held through a WeakReference so onPostExecute can check that it is
	 * still alive.
	 */
	private class AsyncBibleData extends MyAsyncTaskForGinger<Integer, String, String> {
		private final MyEBCV ebcv;
		private final WeakReference<ShowAllVersionsActivity> _showActivity;

		private boolean isInterrupt = false;
		
		
		public AsyncBibleData(ShowAllVersionsActivity showActivity, MyEBCV ebcv) {
			this.ebcv = ebcv;
			
			this._showActivity = new WeakReference<ShowAllVersionsActivity>(showActivity);
		} // end constructor
		
		@Override
		protected void onPreExecute() {
			AxDebug.info(TAG, "Get data from Internet...start");
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(true);
			isInterrupt = false;
		} // end method onPreExecute
		
		@Override
		protected String doInBackground(Integer... data) {
			
			String[] tmplist = MyDB.getEditionListByLangExcludeBaseEdition(baseLang,mEdition,true);
			
			String onlineContent = "";
			try {
				for (String ed : tmplist) {	
					AxDebug.info(TAG, ed);
					
					// On cancellation the task calls publishProgress with no values, which sets
					// isInterrupt, and returns the partial text; onProgressUpdate's flag makes
					// onPostExecute drop it.
					if (this.isCancelled()) {
						publishProgress();
						return onlineContent;
					}
					
					if (ed.startsWith(mEdition)) continue;
					
					boolean ok = true;
					// 檢查本機有無 e.g. CUV & CUVs
					for (int i=0;i<otherEditions.length;i++) {
						AxDebug.info(TAG, "   " + otherEditions[i]);

						// The two names are compared over the shorter length: for "CUV" and
						// "CUVs", n = 3 and both prefixes are "CUV", so the online edition is
						// skipped.
						int n = Math.min(ed.length(), otherEditions[i].length());
						if (ed.substring(0,n).equals(otherEditions[i].substring(0,n))) {
							ok = false;
							AxDebug.info(TAG, "............false");
							break;
						}
					}
					if (!ok) continue;

					onlineContent += doGetData(ed, ebcv) + "<br>";
				}
				
			} catch (Exception e) {
				AxDebug.info(TAG, "Get data from Internet...error " + e);
				
				return onlineContent;
			}
			
			return onlineContent;
		} // end method doInBackground
		
		@Override
		protected void onPostExecute(String onlmessage) {
			AxDebug.info(TAG, "Get data from Internet...finish");

			// WeakReference
			if (_showActivity == null) return;
			
			Activity sca = _showActivity.get();
			if (sca == null || sca.isFinishing()) return;
			
			progressBar.setVisibility(View.GONE);
			textView3.setVisibility(View.GONE);
			
			// Interrupt
			if (isInterrupt) return;
			
			
			if (onlmessage.equals("")) {
				Toast.makeText(sca, R.string.MsgNoInternet, Toast.LENGTH_SHORT).show();				
			} else {

				content += onlmessage;
				AxDebug.info(TAG, content);
				textView2.setText(MyHtml.fromHtml(content));
			}
		} // end method onPostExecute
		
		@Override
		protected void onProgressUpdate(String... progress) {
			progressBar.setVisibility(View.GONE);
			textView3.setVisibility(View.GONE);
			
			isInterrupt = true;
		} // end method onProgressUpdate
		
		
		/**
		 * Requests a range from the verse to itself, each end as a 2-digit book, 3-digit chapter
		 * and 3-digit verse. For example book 43, chapter 3, verse 16 gives "43003016-43003016".
		 */
		private String doGetData(String edition, MyEBCV ebcv) {
			String onlmessage = "";

			String param = String.format("%02d", ebcv.bookNbr)
					+ String.format("%03d", ebcv.chapterNbr)
					+ String.format("%03d", ebcv.verseNbr);
			param += "-" + String.format("%02d", ebcv.bookNbr)
					+ String.format("%03d", ebcv.chapterNbr)
					+ String.format("%03d", ebcv.verseNbr);

			boolean mustShowBookName = false;
			List<ContentValues> resultList = MyPHP.getInstance().getBibleData(ShowAllVersionsActivity.this, edition, param);
			// More than one returned row switches to a layout with book-name headings and
			// chapter:verse superscripts; a single row is shown as "{short name}*" then its text.
			if (resultList.size() > 1) mustShowBookName = true;
			
			String oldEd = "";
			for (ContentValues v : resultList) {
				String currEd = v.getAsString("Edition");
				String lang = v.getAsString("Lang");

				// The edition's display object is found from the row's language and web edition
				// code, and is used only for its short name.
				MyDBobj dbo = MyDB.getDB().getDBobj(MyDB.getEditionCodeByLangAndWebVersion(lang, currEd));
				
				// For multi-verse
				if (oldEd.equals("") || !oldEd.equals(currEd)) {
					if (!oldEd.equals("")) onlmessage += "<br>" ;

					// Prepare display content
					if (mustShowBookName) onlmessage += "<br>" + MyDB.getDB().getBookName(MyDB.getLocalEditionCode(edition), v.getAsInteger("BookNbr").intValue()) 
							+ " (" + dbo.shortName + ") :<br>";
					
					oldEd = currEd;// update			
				}

				String content = v.getAsString("Content");
				if (mustShowBookName) {
					// Newlines are removed because the result is rendered as HTML, where they
					// carry no layout.
					onlmessage += "<sup>" + v.getAsInteger("ChapterNbr") + ":" + v.getAsInteger("VerseNbr") + "</sup> " + content.replace("\n", "") + "<br>" ;
				} else {
					onlmessage += " {" + dbo.shortName + "}*" + "<br/>"
							+ content.replace("\n", "") + "<br>" ;
				}
			}

			return onlmessage;
		} // end method doGetData
		
		
	} // end class AsyncBibleData

	@Override
	protected void onDestroy() {
		if (mAsyncBibleData != null && mAsyncBibleData.getStatus() != MyAsyncTaskForGinger.Status.FINISHED) {
			mAsyncBibleData.cancel(true);
		}
		super.onDestroy();
	} // end method onDestroy
	
	
	/**
	 * Refreshes the edition, book abbreviation, chapter and verse labels from activeEBCV.
	 */
	private void updateMenuText() {
		this.tvEdition.setText(this.activeEBCV.edition);
		this.tvBook.setText(MyDB.getDB().getBookAbbrev(this.activeEBCV));
		this.tvChapter.setText(String.valueOf(this.activeEBCV.chapterNbr));
		this.tvVerse.setText(String.valueOf(this.activeEBCV.verseNbr));
	} // end method updateMenuText
	
	/**
	 * Picks an exit animation to match the entering one named in "extraAnimation": zoom_enter
	 * leaves with zoom_exit, slide_in_right slides back out to the right, and any other value
	 * keeps the default.
	 */
	private void setExitAnimation(Intent intent) {
		// Exit Animation
		if (intent != null) {
			int finishResId = intent.getIntExtra("extraAnimation", 0);
			switch (finishResId) {
			case R.anim.zoom_enter :
				overridePendingTransition(0, R.anim.zoom_exit);
				break;
			case R.anim.slide_in_right :
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
			default :
				break;
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// Exit Animation
		setExitAnimation(getIntent());
		
	}
} // end class ShowAllVersionsActivity
