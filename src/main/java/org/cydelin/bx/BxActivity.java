package org.cydelin.bx;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.R;
import org.cydelin.main.GxPref;
import org.cydelin.mybase.MyBaseFragmentActivity;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;

/**
 * The Bible on a screen of its own, outside the main page. It hosts one Bible page (BxTab) and
 * opens it where the caller asks:
 * - extraTag 777 (left menu Bible button, customExtras CALL_MAIN_BIBLE_ONLY) or 888 (note editor):
 *   that caller's own page, at its last position;
 * - extraEdition/extraBookNbr/extraChapterNbr/extraVerseNbr (extraWithEBCV), with the search keys
 *   of extraKey ("/" separated) marked in the text;
 * - customExtras WIDGET_ASK_BIBLE: customInfo "edition bookAbbrev chapter:verse";
 * - customExtras WIDGET_ASK_TODAY_VERSE: the golden verse of the day.
 * Pages opened at a position share one page slot of their own (TOPIC_INDEX_BY_EBCV), apart from
 * the topics of the main page.
 */
public class BxActivity extends MyBaseFragmentActivity implements AxEvents.AxEventHandler {
	private static final String TAG = "BxActivity";
	private static final int TOPIC_INDEX_BY_EBCV = 999;

	private BxTab mBxTab;
	private int mTopicIndex;
	private MyEBCV mStartEbcv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AxDebug.debug(this);
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.bx_activity, null);
		setContentView(rootView);

		Intent intent = getIntent();
		int customExtras = intent.getIntExtra("customExtras", 0);
		String keyword = intent.getStringExtra("extraKey");
		mStartEbcv = getRequestedEbcv(intent);
		mTopicIndex = intent.getIntExtra("extraTag",
				(customExtras == R.id.CALL_MAIN_BIBLE_ONLY) ? 777 : TOPIC_INDEX_BY_EBCV);
		// 777 and 888 reopen their own page at its last position, so no position is given.
		if (mTopicIndex == 777 || mTopicIndex == 888)
			mStartEbcv = null;
		else if (mStartEbcv != null)
			GxPref.setBxTopicEbcv(this, mTopicIndex, MyEBCV.getEbcvDisplayNoBracket(mStartEbcv, true));

		mBxTab = BxTab.newInstance(mTopicIndex, BxActivity.class.getSimpleName(), false,
				mStartEbcv, keyword);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.xmlBxActivityPage, mBxTab)
				.commit();
		setTitleWithBookName();
	}

	@Override
	public void onResume() {
		super.onResume();
		AxEvents.getInstances().registerEventHandler(90, this);
	}

	@Override
	public void onPause() {
		AxEvents.getInstances().deregisterEventHandler(90);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The page starts the memo (REQUEST_BX_MEMO), golden verse (REQUEST_BX_CREATE_VERSE) and my-verse (REQUEST_BX_SELF_VERSE) screens through this
		// activity, so their results are handed on to it.
		if (mBxTab != null)
			mBxTab.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The position the caller asks for, or null when it names none. A reference that does not
	 * parse gives null too.
	 */
	private MyEBCV getRequestedEbcv(Intent intent) {
		int customExtras = intent.getIntExtra("customExtras", 0);
		if (customExtras == R.id.WIDGET_ASK_TODAY_VERSE)
			return MyEBCV.getValidEBCV(MyBroadcastReceiver.getTodayGoldenEBCV());
		if (customExtras == R.id.WIDGET_ASK_BIBLE) {
			String info = intent.getStringExtra("customInfo");
			if (TextUtils.isEmpty(info))
				return null;
			return MyEBCV.createEbcvFromString(info, false);
		}
		if (intent.getBooleanExtra("extraWithEBCV", intent.hasExtra("extraBookNbr"))) {
			String edition = intent.getStringExtra("extraEdition");
			MyEBCV ebcv = MyEBCV.createEbcvFromEBCV(
					TextUtils.isEmpty(edition) ? MyDB.getDefaultEditionCode() : edition,
					intent.getIntExtra("extraBookNbr", 1),
					intent.getIntExtra("extraChapterNbr", 1),
					intent.getIntExtra("extraVerseNbr", 1));
			return MyEBCV.getValidEBCV(ebcv);
		}
		return null;
	}

	/**
	 * Shows the book name and chapter of the page's position as the screen title.
	 */
	public void setTitleWithBookName() {
		MyEBCV ebcv = null;
		String ebcvString = GxPref.getBxTopicEbcv(this, mTopicIndex);
		if (!TextUtils.isEmpty(ebcvString))
			ebcv = MyEBCV.createEbcvFromString(ebcvString, false);
		if (ebcv == null)
			ebcv = (mStartEbcv != null) ? mStartEbcv : new MyEBCV();
		setTitle(MyDB.getDB().getBookName(ebcv) + " " + ebcv.chapterNbr);
	}

	@Override
	public void axHandleEvent(AxEvents.AxEventInfo eventInfo) {
		// The page tells its new position with event 1 under this class name.
		if (eventInfo.eventType == MyConst.AX_EVENT_TYPE_CHANGE_TITLE && BxActivity.class.getSimpleName().equals(eventInfo.strTag))
			setTitleWithBookName();
	}

	@Override
	public void axEventsChanged() {
	}

	@Override
	public long axGetSupportedTypes() {
		return MyConst.AX_EVENT_TYPE_CHANGE_TITLE;
	}
}
