package org.cydelin.bx;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.cydelin.cnote.BxScripMemoActivity;
import org.cydelin.cnote.CreateVerse1Activity;
import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyDialogForActivity;
import org.cydelin.cnote.MyDialogForBxBible;
import org.cydelin.cnote.MyDialogInput;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.cnote.ShowAllVersionsActivity;
import org.cydelin.main.GxPref;
import org.cydelin.main.MainActivity;
import org.cydelin.main.TabBible;
import org.cydelin.main.ThemePager;
import org.cydelin.main.TopicPageChild;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyApp;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyDialogList;
import org.cydelin.myclass.MyTheme;
import org.cydelin.nx.NxActivity;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxEvents;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxPopUpWindow;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;
import org.cydelin.share.SuperCardToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperViewList;

public class BxTab extends TopicPageChild implements  AxEvents.AxEventHandler,
		StickyListHeadersListView.OnHeaderClickListener,
		AdapterView.OnItemClickListener, View.OnClickListener {
	private final static String TAG = "BxTab";
	private static final int LAST_ITEM_INDEX = 12;

	public BxTabAdapter mAdapter;
	private ViewGroup mRootView;
	public StickyListHeadersListView mListView;
	public boolean mIsFromMainPageBible;
	private MyDialogList cvDialog;

	private ObjectAnimator anim;
	List<ContentValues> mStarRecords;
	private LinearLayout mTextGroupView;
	AxPopUpWindow mPopUpWindow;
	private Button mEditStatusButton;

	private String mCacheContent = "";
	private int mCacheCounter = 0;

	public enum SubMenuType {
		NONE, RECENT_TAGS, RECENT_STARS,
	}

	private MyDialogForBxBible dialog = null;
	private MyEBCV mActiveEbcv = new MyEBCV();
	private MyEBCV copyEbcv = new MyEBCV();
	public String[] mFindKey = new String[0];

	private enum StartFlag {
		BY_EBCV,
		BY_LAST_POS,
		NONE,
	}
	private StartFlag mStartFlag = StartFlag.NONE;
	private final MyEBCV mOnCreateEbcv = new MyEBCV();
	private final SuperCardToast mToastToMain = null;
	final ArrayList<SuperCardToast> mToastCancel = new ArrayList<>();
	private ScaleGestureDetector mScaleDetector;

	@Override
	public void setDelayContentView(boolean isFirstFragment, FrameLayout position) {
		AxDebug.debug(this, "setDelayContentView");
		mRootView = (ViewGroup) LayoutInflater.from(position.getContext()).inflate(R.layout.bx_main, null);
		mRootView.setLayoutParams(
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		position.addView(mRootView);

		mEditStatusButton = (Button) mRootView.findViewById(R.id.xmlBxEditStatusButton);
		MyTheme.setButton(mEditStatusButton);
		mEditStatusButton.setVisibility(View.GONE);
		setEditMemo();

		mListView = (StickyListHeadersListView) mRootView.findViewById(R.id.xmlBibleListView);
		mListView.setOnItemClickListener(this);
		mListView.setOnHeaderClickListener(this);
		mListView.setEmptyView(mRootView.findViewById(R.id.empty));
		mListView.setDrawingListUnderStickyHeader(true);
		mListView.setAreHeadersSticky(true);
		mListView.setPadding(0, 0, 0, 0);

		boolean isPin = GxPref.getBxTopicIsPin(mRootView.getContext(), mArgsTopicIndex);
		mAdapter = new BxTabAdapter(getActivity(), mListView, BxTab.this, isPin);
		mListView.setAdapter(mAdapter);

		setListViewFastScroll();
		mRootView.findViewById(R.id.xmlDailyOptions).setOnClickListener(this);
		mRootView.findViewById(R.id.xmlDailyBook).setOnClickListener(this);
		mRootView.findViewById(R.id.xmlDailyChapter).setOnClickListener(this);
		mRootView.findViewById(R.id.xmlDailyVerse).setOnClickListener(this);
		mRootView.findViewById(R.id.xmlDailyMore).setOnClickListener(this);
		mRootView.findViewById(R.id.xmlPrevChapter).setOnClickListener(this);
		mRootView.findViewById(R.id.xmlNextChapter).setOnClickListener(this);
		mRootView.findViewById(R.id.xmlFontIncrease).setOnClickListener(this);
		mRootView.findViewById(R.id.xmlFontDecrease).setOnClickListener(this);
		if (mIsFromMainPageBible) {
			if (GxPref.getBxTopicStartAndGo(mRootView.getContext(), mArgsTopicIndex)) {
				mStartFlag = StartFlag.BY_EBCV;
				String ebcvString = GxPref.getBxTopicEbcv(mRootView.getContext(), mArgsTopicIndex);
				if (ebcvString.isEmpty()) {
					mStartFlag = StartFlag.BY_LAST_POS;
				}
				else {
					MyEBCV.copyEBCV(MyEBCV.createEbcvFromString(ebcvString, false), mOnCreateEbcv);
				}
			}
			mRootView.findViewById(R.id.xmlPinToMain).setVisibility(View.GONE);
		}
		else {
			// If not created from the main page, allow pinning to the main page.
			mRootView.findViewById(R.id.xmlPinToMain).setVisibility(View.VISIBLE);
			mRootView.findViewById(R.id.xmlPinToMain).setOnClickListener(this);
		}

		if (MyBasePref.getBool(mMyFragmentContext, R.string.gxKeyShowBibleOnly, false))
			mRootView.findViewById(R.id.xmlPinToMain).setVisibility(View.GONE);

		mRootView.findViewById(R.id.xmlRecentEbcv).setOnClickListener(this);
		mRootView.findViewById(R.id.xmlRecentStar).setOnClickListener(this);
		mRootView.findViewById(R.id.xmlBxMenuBack).setOnClickListener(this);

		AxImageView menuImgView = (AxImageView) mRootView.findViewById(R.id.xmlBiblePin);
		menuImgView.setOnClickListener(this);
		setPinChapter(menuImgView, false);

		AxImageView menuImageView = (AxImageView) mRootView.findViewById(R.id.xmlMenuScaleCell);
		menuImageView.setOnClickListener(this);
		setXmlScaleCell(false, menuImageView);

		if (mArgsTopicIndex == 888 || mArgsTopicIndex == 777)
			mStartFlag = StartFlag.BY_LAST_POS;
		if (mStartFlag == StartFlag.BY_EBCV && mOnCreateEbcv != null) {
			if (mAdapter.setCounter(mOnCreateEbcv))
				goDelayToEbcv(mOnCreateEbcv);
		}
		else if (mStartFlag == StartFlag.BY_LAST_POS) {
			MyEBCV ebcv = getTitleEbcv();
			if (ebcv == null) {
				ebcv = new MyEBCV();
				mAdapter.setCounter(ebcv);
				goDelayToEbcv(ebcv);
			} else {
				int scrollIndex = GxPref.getBxTopicScrollIndex(mMyFragmentContext, mArgsTopicIndex);
				int scrollTop = GxPref.getBxTopicScrollTop(mMyFragmentContext, mArgsTopicIndex);
				if (scrollIndex != -1) {
					mAdapter.setCounter(ebcv);
					mListView.setSelectionFromTop(scrollIndex, scrollTop);
				} else {
					mAdapter.setCounter(ebcv);
					goDelayToEbcv(ebcv);
				}
				MyEBCV.copyEBCV(ebcv, mActiveEbcv);
			}
		}
		else {
			MyEBCV ebcv = new MyEBCV();
			mAdapter.setCounter(ebcv);
			goDelayToEbcv(ebcv);
		}

		mScaleDetector = new ScaleGestureDetector(mMyFragmentContext, new ScaleListener());

		mRootView.findViewById(R.id.xmlListViewScale).setOnTouchListener(new View.OnTouchListener() {
			private boolean multiTouch = false;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (mAdapter.mAllowScaleCell)
					mScaleDetector.onTouchEvent(event);
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						multiTouch = false;
						sendEventsToListView(event);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_MOVE:
						if (multiTouch) {
							if (! mScaleDetector.isInProgress())
								sendEventsToListView(event);
						} else
							sendEventsToListView(event);
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						multiTouch = true;
						// Cancel the list's own gesture once a second finger goes down.
						event.setAction(MotionEvent.ACTION_CANCEL);
						sendEventsToListView(event);
						break;
					default:
						break;
				}
				return true;
			}
		});
	}

	public static BxTab newInstance(int topicIndex, String tabClassName) {
		return newInstance(topicIndex, tabClassName, true, null, null);
	}

	public static BxTab newInstance(int topicIndex, String tabClassName, boolean isFromMainPageBible,
									MyEBCV ebcv, String keyword) {
		BxTab fragment = new BxTab();
		fragment.mActiveEbcv = new MyEBCV();
		fragment.copyEbcv = new MyEBCV();
        fragment.mArgsTopicIndex = topicIndex;
        fragment.mArgsClassName = tabClassName;
        fragment.mIsFromMainPageBible = isFromMainPageBible;
		if (ebcv != null) {
			MyEBCV.copyEBCV(ebcv, fragment.mOnCreateEbcv);
			MyEBCV.copyEBCV(ebcv, fragment.mActiveEbcv);
			fragment.mStartFlag = StartFlag.BY_EBCV;
		}
		else if (isFromMainPageBible) {
			fragment.mStartFlag = StartFlag.BY_LAST_POS;
		}
		else
			fragment.mStartFlag = StartFlag.NONE;

		if (! TextUtils.isEmpty(keyword)) {
			fragment.mFindKey = keyword.split("/");
		}

		fragment.setArguments(fragment.getBundle(topicIndex, tabClassName));
		return fragment;
	}

	public void dismissAllToasts() {
		if (mToastToMain != null)
			mToastToMain.dismiss();
		for (int i=0; i<mToastCancel.size(); i++) {
			if (mToastCancel.get(i) != null)
				mToastCancel.get(i).dismiss();
		}
	}

	public String getStarNoteIgnoreEdition(MyEBCV ebcv, boolean isChapterOnly) {
		List<ContentValues> starRecords;
		if (isChapterOnly)
			starRecords = MyDB.getDB().getStarRecordsWithoutEdition(ebcv, 1, false);
		else
			starRecords = MyDB.getDB().getStarRecordsWithEBCV(ebcv, 1, false);

		boolean isStarredRecord = starRecords.size() > 0;
		String star = "";
		if (isStarredRecord && !TextUtils.isEmpty(starRecords.get(0).getAsString("Note")))
			star = "ns";
		else if (isStarredRecord)
			star = "s";

		if (star.equalsIgnoreCase("ns"))
			return starRecords.get(0).getAsString("Note");
		if (star.equalsIgnoreCase("s"))
			return "";
		return null;
	}

	public void gotoEbcvPos(MyEBCV ebcv) {
		try {
			MyEBCV ebcv2 = MyEBCV.getValidEBCV(ebcv);
			MyEBCV.copyEBCV(ebcv2, mActiveEbcv);
			mAdapter.setCounter(ebcv2);
			int index = mAdapter.getPositionForEbcv(ebcv2);
			mListView.setSelectionFromTop(index, 0);
			if (ebcv2.verseNbr != 1) {
				mAdapter.getHeaderView(index, null, null);
				AxTools.runLater(500, new Runnable() {
					@Override
					public void run() {
						// Scroll back so the verse is not hidden under the sticky header.
						mListView.smoothScrollBy(-mAdapter.mHeaderViewHeight, 500);
					}
				});
			}
		}
		catch (Exception e) {
		}
	}

	public MyEBCV getTitleEbcv() {
		String tempString = GxPref.getBxTopicFindKey(mRootView.getContext(),  mArgsTopicIndex);
		if (! TextUtils.isEmpty(tempString))
			mFindKey = tempString.split("/");

		MyEBCV ebcv;
		tempString = GxPref.getBxTopicEbcv(mRootView.getContext(),  mArgsTopicIndex);
		if (tempString.isEmpty()) {
			ebcv = new MyEBCV();
			saveEbcvPosAndChangeTitle(ebcv, true);
		}
		else {
			ebcv = MyEBCV.createEbcvFromString(tempString, false);
		}
		return ebcv;
	}

	private void sendEventsToListView(MotionEvent event) {
		event.setLocation(event.getX(), event.getY());
		mListView.dispatchTouchEvent(event);
	}

	private boolean setXmlScaleCell(boolean isSwitch, AxImageView menuImgView) {
		if (menuImgView == null)
			menuImgView = (AxImageView) mRootView.findViewById(R.id.xmlMenuScaleCell);
		boolean bitMode = GxPref.getBxTopicScaleCell(menuImgView.getContext(), mArgsTopicIndex);
		if (isSwitch) {
			bitMode = ! bitMode;
			GxPref.setBxTopicScaleCell(menuImgView.getContext(), mArgsTopicIndex, bitMode);
		}
		menuImgView.setToggleImage(bitMode? R.drawable.img_zoom_white: R.drawable.img_zoom_gray);
		if (isSwitch)
			mAdapter.mAllowScaleCell = bitMode;
		return bitMode;
	}

	private boolean setPinChapter(AxImageView menuImgView, boolean switchToAnother) {
		boolean bitMode = GxPref.getBxTopicIsPin(mRootView.getContext(), mArgsTopicIndex);
		if (menuImgView != null) {
			if (switchToAnother) {
				bitMode = ! bitMode;
				GxPref.setBxTopicIsPin(mRootView.getContext(), mArgsTopicIndex, bitMode);
			}
			if (bitMode)
				menuImgView.setAlpha(1f);
			else
				menuImgView.setAlpha(0.3f);
		}
		return bitMode;
	}

	final void saveEbcvPosAndChangeTitle(MyEBCV ebcv, boolean needSaveLastSelect) {
		MyEBCV.copyEBCV(ebcv, mActiveEbcv);
		if (needSaveLastSelect)
			MyEBCV.saveLastSelect(ebcv);
		GxPref.setThemeTopicTitle(getActivity(), mArgsClassName, mArgsTopicIndex,
				MyEBCV.getEbcvDisplayNoBracket(ebcv, false));
		GxPref.setBxTopicEbcv(getActivity(), mArgsTopicIndex,
				MyEBCV.getEbcvDisplayNoBracket(ebcv, true));
		AxDebug.debug(this, "Save ebcv=" + MyEBCV.getEbcvDisplayNoBracket(ebcv, true));
		AxEvents.getInstances().sendEvent(new AxEvents.AxEventInfo(this, mArgsTopicIndex,
				MyConst.AX_EVENT_TYPE_CHANGE_TITLE, mArgsClassName));
	}

	private void setEditMemo() {
		if (mEditStatusButton != null) {
			mEditStatusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickEbcvToEditMemo(null, null);
				}
			});
			mEditStatusButton.setVisibility(MyTool.editingMemo == null? View.GONE: View.VISIBLE);
		}
	}

	final void prepareNewBiblePage(Context context,  MyEBCV ebcv, boolean isMove, String[] findKey) {
		int currentTab = 0; // index
		int oldThemePage = 0; // fixed to MAIN
		int count = ThemePager.getThemeTabsCount(oldThemePage);
		int max = ThemePager.getThemeTabsMax(oldThemePage);
		if (count + 1 > max) {
			String msg = getActivity().getString(R.string.gxTopicOverMaxCounts);
			msg = String.format(msg, max);
			AxToast.toast(AxToast.MsgType.INFO, getActivity(), msg);
			isMove = false;
			String bxEbcv = GxPref.getBxTopicEbcv(getActivity(), mArgsTopicIndex);
			MyEBCV.saveLastSelect(MyEBCV.createEbcvFromString(bxEbcv, false));
		}
		if (isMove) { // new page nested in main page
			AxTools.setPrefInt("prefThemeIndex", currentTab);
			ThemePager.setThemeTabsCount(oldThemePage, count + 1);
			int index = count;
			AxTools.setPrefInt("prefTopicIndex" + TabBible.class.getSimpleName(), index);
			count = index;
		} else { // reset current nesting page
			AxTools.setPrefInt("prefThemeIndex", currentTab);
			int index = count - 1;
			AxTools.setPrefInt("prefTopicIndex" + TabBible.class.getSimpleName(), index);
			count = index;
			MyEBCV.saveLastSelect(ebcv);
		}
		GxPref.setThemeTopicTitle(getActivity(), TabBible.class.getSimpleName(), count,
				MyEBCV.getEbcvDisplayNoBracket(ebcv, false));
		GxPref.setBxTopicEbcv(getActivity(), count,
				MyEBCV.getEbcvDisplayNoBracket(ebcv, true));
		if (findKey != null && findKey.length > 0)
			GxPref.setBxTopicFindKey(getActivity(), count, TextUtils.join("/", findKey));
		else
			GxPref.setBxTopicFindKey(getActivity(), count, "");
		GxPref.setBxTopicStartAndGo(getActivity(), count, true);
	}

	// Tells the chapter's verse count and returns true when the verse lies past the chapter's end.
	private boolean isPastLastVerse(MyEBCV ebcv, int verse) {
		int maxVerse = MyEBCV.getNbrOfVerses(ebcv.bookNbr, ebcv.chapterNbr);
		if (verse <= maxVerse)
			return false;
		String msg = String.format(mRootView.getContext().getResources()
						.getString(R.string.MsgWrongVerse),
				MyDB.getDB().getBookAbbrev(ebcv),
				String.valueOf(ebcv.chapterNbr),
				String.valueOf(maxVerse));
		AxToast.toast(AxToast.MsgType.ERROR, getActivity(), msg);
		return true;
	}

	// Returns abbrev, edition, book, chapter, first and last verse joined by \u0001, or "" on bad input.
	private String getFullVerse(String s, MyEBCV ebcv) {
		String abbrev = MyDB.getDB().getBookAbbrev(ebcv);
		String fullVerse = abbrev + "\u0001"
				+ ebcv.edition + "\u0001"
				+ ebcv.bookNbr + "\u0001"
				+ ebcv.chapterNbr;
		if (s.equals(""))
			return fullVerse + "\u0001" + ebcv.verseNbr + "\u0001" + ebcv.verseNbr;
		if (s.indexOf("-") > 0) {
			String[] verse = s.split("-");
			try {
				int verse1 = Integer.parseInt(verse[0]);
				int verse2 = Integer.parseInt(verse[1]);
				if (isPastLastVerse(ebcv, Math.max(verse1, verse2))) {
					return "";
				}
				if (verse2 < verse1 || verse1 == 0 || verse2 == 0) {
					AxToast.toast(AxToast.MsgType.ERROR, getActivity(), R.string.MsgInputError);
					return "";
				}
				return fullVerse
						+ "\u0001" + verse1 + "\u0001" + verse2;
			} catch (Exception e) {
				AxToast.toast(AxToast.MsgType.ERROR, getActivity(), R.string.MsgInputError);
				return "";
			}
		} else if (s.matches("[0-9]+") && s.length() <= 3) {
			int verse2 = Integer.parseInt(s);
			if (isPastLastVerse(ebcv, verse2)) {
				return "";
			}
			if (verse2 < ebcv.verseNbr || verse2 == 0) {
				AxToast.toast(AxToast.MsgType.ERROR, getActivity(), R.string.MsgInputError);
				return "";
			}
			return fullVerse
					+ "\u0001" + ebcv.verseNbr + "\u0001" + s;
		} else {
			AxToast.toast(AxToast.MsgType.ERROR, getActivity(), R.string.MsgInputError);
			return "";
		}
	}

	public void onClickEbcv(MyEBCV ebcv) {
		if (cvDialog != null && cvDialog.isShowing())
			return;
		if (mMyFragmentActivity == null || mMyFragmentActivity.isFinishing())
			return;
		try {
			String bookName = mAdapter.mBookNames[ebcv.bookNbr - 1];
			Resources res = getResources();
			String[] menuList = new String[] {
					getStarNoteIgnoreEdition(ebcv, false) == null?
							res.getString(R.string.bxStarred) :
							res.getString(R.string.bxUnstarred),
					res.getString(R.string.bxAddToRecentList),
					res.getString(R.string.TxtIdeaTitleShare),
					res.getString(R.string.bxEditVerse),
					res.getString(R.string.bxShowOtherVersions),
					res.getString(R.string.bxWebSearch),
					res.getString(R.string.bxCopyToCache) +
					(mCacheCounter == 0? "": "(" + mCacheCounter + ")"),
					res.getString(R.string.bxViewCache),
					res.getString(R.string.bxCopyToPasteboardSingle),
					res.getString(R.string.bxCopyToPasteboardMultiple),
					res.getString(R.string.bxCopyToGoldVerse),
					res.getString(R.string.bxCopyToNote)
			};
			cvDialog = new MyDialogList(mRootView.getContext(),
					bookName + " " + ebcv.chapterNbr + ":" + ebcv.verseNbr, 1, menuList, -1,
					new MyDialogList.ReadyListener() {
						@Override
						public void ready(MyDialogList myListDialog1, int whichBtn) {
							onClickEbcvActions(whichBtn, ebcv, mAdapter, mActiveEbcv.edition);
							myListDialog1.dismiss();
						}
					});
			cvDialog.setScrollbarFadingEnabled(false);
			cvDialog.show();
		} catch (Exception e) {
			Log.e("#", e.getMessage());
			e.printStackTrace();
		}
	}

	public void onClickEbcvActions(int which, MyEBCV ebcv, BxTabAdapter adapter, String mainEdition) {

		if (which == -1 || which == LAST_ITEM_INDEX)
			return;

		if (mRootView.getContext() == null || mMyFragmentContext == null)
			return;
		if (mMyFragmentActivity == null || mMyFragmentActivity.isFinishing())
			return;

		if (MyApp.mMainActivity != null) {
			ThemePager pager = MyApp.mMainActivity.mThemePager;
			if (pager != null && pager.isScrolling)
				return;
		}

		AxDebug.debug(this);

		final String bookAbbrev = adapter.mBookAbbr[ebcv.bookNbr - 1];
		List<ContentValues> starRecords;
		switch (which) {
			case 0: // bxStarred, bxUnstarred
				starRecords = MyDB.getDB().getStarRecordsWithEBCV(ebcv, 1, false);
				if (starRecords.size() == 0) {
					MyDB.getDB().insertStarRecord(ebcv, bookAbbrev, null, null);
					adapter.notifyDataSetChanged();
					AxTools.runFollow(new Runnable() {
						@Override
						public void run() {
							onClickSetRecentTags(true);
						}
					});
				}
				else if (! TextUtils.isEmpty(starRecords.get(0).getAsString("Content")) ||
						! TextUtils.isEmpty(starRecords.get(0).getAsString("Note"))) {
					AxToast.toast(AxToast.MsgType.INFO, mMyFragmentContext,
							getString(R.string.bxCannotRemoveNoteStar));
				}
				else {
					MyDB.getDB().deleteStarRecord(ebcv);
					adapter.notifyDataSetChanged();
					AxTools.runFollow(new Runnable() {
						@Override
						public void run() {
							onClickSetRecentTags(true);
						}
					});
				}
				break;
			case 1: // add recent list
				saveEbcvPosAndChangeTitle(MyEBCV.getValidEBCV(ebcv), true);
				AxTools.runFollow(new Runnable() {
					@Override
					public void run() {
						onClickSetRecentTags(false);
					}
				});
				break;
			case 2: // share
				onClickEbcvShare(ebcv, bookAbbrev);
				break;
			case 3: // bxEditVerse
				mAdapter.onEditVerse(ebcv);
				break;
			case 4: // bxShowOtherVersions
				ebcv.edition = mainEdition;
				onClickEbcvShowVersions(ebcv);
				break;
			case 5: // web search
				onClickEbcvInternetSearch(ebcv, bookAbbrev);
				break;
			case 6: // bxCopyToCache
				onClickEbcvToCache(ebcv, bookAbbrev);
				break;
			case 7: // bxViewCache
				onClickEbcvViewCache();
				break;
			case 8: // bxCopyToPasteboardSingle
				onClickEbcvToPasteboard(ebcv, bookAbbrev, false);
				break;
			case 9: // bxCopyToPasteboardMultiple
				onClickEbcvToPasteboard(ebcv, bookAbbrev, true);
				break;
			case 10: // bxCopyToGoldVerse
				onClickEbcvToCreatVerse(ebcv, bookAbbrev);
				break;
			case 11: // bxCopyToNote
				onClickEbcvNote(ebcv, bookAbbrev);
				break;
		}
	}

	private void onClickEbcvToEditMemo(MyEBCV ebcv,
									   final String editingBookAbbrev) {
		if (ebcv != null) {
			MyTool.editingEBCV = new MyEBCV();
			MyEBCV.copyEBCV(ebcv, MyTool.editingEBCV);
			List<ContentValues> cvs = MyDB.getDB().getStarRecordsWithEBCV(ebcv, 1, false);
			MyTool.editingBookAbbrev = editingBookAbbrev;
			if (cvs.size() > 0) {
				MyTool.editingMemo = cvs.get(0).getAsString("Note");
				MyTool.editingDetail = cvs.get(0).getAsString("Content");
			} else {
				MyTool.editingMemo = "";
				MyTool.editingDetail = MyDB.getDB().getScriptureContent(ebcv);
			}
		}
		Intent extras = new Intent(mRootView.getContext(), BxScripMemoActivity.class);
		extras.putExtra("extraAnimation", R.anim.slide_in_right);
		getActivity().startActivityForResult(extras, MyConst.REQUEST_BX_MEMO);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	private void onClickEbcvToCreatVerse(MyEBCV ebcv, final String editingBookAbbrev) {
		Intent extras = new Intent(mRootView.getContext(), CreateVerse1Activity.class);
		extras.putExtra("extraEdition", ebcv.edition);
		extras.putExtra("extraBookNbr", ebcv.bookNbr);
		extras.putExtra("extraChapterNbr", ebcv.chapterNbr);
		extras.putExtra("extraVerseNbr", ebcv.verseNbr);
		extras.putExtra("extraAnimation", R.anim.slide_in_right);
		getActivity().startActivityForResult(extras, MyConst.REQUEST_BX_CREATE_VERSE);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	private void onClickEbcvShare(MyEBCV ebcv, String bookAbbrev) {
		if (ebcv != null) {
			String subject = getResources().getString(R.string.MainBtnShare);
			String citation = bookAbbrev + " " + ebcv.chapterNbr + ":" + ebcv.verseNbr;
			String verse = MyDB.getDB().getScriptureContent(ebcv) + " [" + citation + "]";
			MyTool.setClipboardText(mRootView.getContext(), citation, verse);
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.putExtra(Intent.EXTRA_TEXT, verse);
			Intent shareIntent = Intent.createChooser(sendIntent,
					getResources().getString(R.string.TxtIdeaTitleShare));
			shareIntent.addFlags(AxTools.getTopActivityFlags());
			startActivity(shareIntent);
		}
	}

	private void onClickEbcvToCache(MyEBCV ebcv, final String bookAbbrev) {
		if (mCacheCounter >= 10) {
			AxToast.toast(AxToast.MsgType.INFO, getActivity(), R.string.bxLimitedCacheRows);
			return;
		}
		String verse = MyDB.getDB().getScriptureContent(ebcv) + " [" + bookAbbrev + " " +
				ebcv.chapterNbr + ":" + ebcv.verseNbr + "]";
		String enter = String.valueOf('\n') + String.valueOf('\r');
		if (TextUtils.isEmpty(mCacheContent))
			mCacheContent = verse;
		else
			mCacheContent = mCacheContent + enter + verse;
		mCacheCounter++;
		String msg = getString(R.string.bxCopiedToCache) + " (" + mCacheCounter + ")";
		AxToast.toast(getActivity(), msg, getString(R.string.bxView), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickEbcvViewCache();
			}
		}, null);
	}

	private void onClickEbcvViewCache() {
		if (mCacheCounter == 0 || TextUtils.isEmpty(mCacheContent)) {
			AxToast.toast(AxToast.MsgType.INFO, getActivity(), R.string.MsgNoRecord);
			return;
		}
		final EditText editText = new EditText(mMyFragmentContext);
		if (Build.VERSION.SDK_INT >= 23)
			editText.setTextAppearance(android.R.style.TextAppearance_Large);
		else
			editText.setTextAppearance(mMyFragmentContext, android.R.style.TextAppearance_Large);
		MyTheme.setEditText(editText);

		editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		int margin = AxTools.dp2px(4);
		params.setMargins(margin, margin, margin, margin);
		editText.setLayoutParams(params);
		MyTheme.setRoundEditText(editText, 0);
		editText.setText(mCacheContent);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(null);
		builder.setView(editText);
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String content = editText.getText().toString();
				if (! mCacheContent.contentEquals(content)) {
					mCacheContent = content;
					mCacheCounter = TextUtils.isEmpty(mCacheContent) ? 0 : 1;
				}
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.MainBtnShare, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyTool.setClipboardText(mRootView.getContext(), getString(R.string.app_name), mCacheContent);
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.MainBtnShare));
				sendIntent.putExtra(Intent.EXTRA_TEXT, mCacheContent);
				Intent shareIntent = Intent.createChooser(sendIntent,
						getResources().getString(R.string.TxtIdeaTitleShare));
				shareIntent.addFlags(AxTools.getTopActivityFlags());
				startActivity(shareIntent);
				dialog.dismiss();
			}
		});

		builder.setNeutralButton(R.string.bxToPasteboard, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MyTool.setClipboardText(mRootView.getContext(),
						getString(R.string.gxAppTitle), editText.getText().toString());
				mCacheContent = "";
				mCacheCounter = 0;
				AxToast.toast(AxToast.MsgType.INFO, getActivity(), R.string.bxMovedToPasteboard);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void onClickEbcvToPasteboard(MyEBCV ebcv, final String bookAbbrev, boolean needRange) {
		if (needRange) {
			MyEBCV.copyEBCV(ebcv, copyEbcv);
			AxTools.runLater(new Runnable() {
				@Override
				public void run() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String msg = getResources().getString(R.string.BibleToWhichVerse);
							MyDialogInput.show(getActivity(), msg, callbackForCopy, "", true);
						}
					});
				}
			});
			return;
		}
		if (TextUtils.isEmpty(mCacheContent)) {
			String citation = bookAbbrev + " " + ebcv.chapterNbr + ":" + ebcv.verseNbr;
			String verse = MyDB.getDB().getScriptureContent(ebcv) + " [" + citation + "]";
			MyTool.setClipboardText(mRootView.getContext(), getString(R.string.gxAppTitle), verse);
			mCacheContent = "";
			mCacheCounter = 0;
			AxToast.toast(AxToast.MsgType.INFO, getActivity(), R.string.bxCopiedToPasteboard);
		} else {
			String enter = String.valueOf('\n') + String.valueOf('\r');
			String citation = bookAbbrev + " " + ebcv.chapterNbr + ":" + ebcv.verseNbr;
			String verse = MyDB.getDB().getScriptureContent(ebcv) + " [" + citation + "]";
			MyTool.setClipboardText(mRootView.getContext(), getString(R.string.gxAppTitle), mCacheContent + enter + verse);
			mCacheContent = "";
			mCacheCounter = 0;
			AxToast.toast(AxToast.MsgType.INFO, getActivity(), R.string.bxCopiedToPasteboardWithCache);
		}
	}

	private final MyDialogInput.Callback callbackForCopy = new MyDialogInput.Callback() {
		@Override
		public boolean ready(DialogInterface dialog, String input) {
			if (getActivity() == null || getActivity().isFinishing())
				return false;
			String fullVerse = getFullVerse(input, copyEbcv);
			String bookAbbrev = MyDB.getDB().getBookAbbrev(copyEbcv);
			String newLine = String.valueOf('\n') + String.valueOf('\r');
			String abbrevPos, verse = "";
			if (!fullVerse.isEmpty()) {
				String[] verse2 = fullVerse.split("\u0001");
				MyEBCV ebcv = new MyEBCV();
				ebcv.edition = verse2[1];
				ebcv.bookNbr = Integer.parseInt(verse2[2]);
				ebcv.chapterNbr = Integer.parseInt(verse2[3]);
				int verseFrom = ebcv.verseNbr = Integer.parseInt(verse2[4]);
				int maxVerse = Math.min(ebcv.verseNbr,
						MyEBCV.getNbrOfVerses(ebcv.bookNbr, ebcv.chapterNbr));
				int verseTo = maxVerse;
				// Clamp the last verse between the first verse and the chapter's verse count.
				try {
					verseTo = Integer.parseInt(verse2[5]);
					verseTo = Math.max(verseTo, verseFrom);
					verseTo = Math.min(verseTo,
							MyEBCV.getNbrOfVerses(ebcv.bookNbr, ebcv.chapterNbr));
				} catch (Exception e) {
				}
				abbrevPos = bookAbbrev + " " + ebcv.chapterNbr + ":" + verseFrom + "-" + verseTo;
				verse = MyEBCV.getTextFromEbcvString(getActivity(), ebcv, ebcv.chapterNbr + ":" + verseFrom + "-" + verseTo,
						verseTo - verseFrom + 1, newLine);
			} else {
				abbrevPos = bookAbbrev + " " + copyEbcv.chapterNbr + ":" + copyEbcv.verseNbr;
				verse = MyDB.getDB().getScriptureContent(copyEbcv);
				verse = verse + " [" + abbrevPos + "]";
			}
			MyTool.setClipboardText(mRootView.getContext(), abbrevPos, verse);
			AxToast.toast(AxToast.MsgType.INFO, getActivity(), R.string.bxCopiedToPasteboard);
			return true;
		}
	};

	private final MyDialogInput.Callback callbackForNote = new MyDialogInput.Callback() {
		@Override
		public boolean ready(DialogInterface dialog, String input) {
			if (getActivity() == null || getActivity().isFinishing())
				return false;
			String fullVerse = getFullVerse(input, copyEbcv);
			if (!fullVerse.isEmpty()) {
				MyTool.autoGoEBCV = fullVerse;
				goNote();
			}
			return true;
		}
	};

	private void onClickEbcvInternetSearch(MyEBCV ebcv, String bookAbbrev) {
		try {
			String bibleString = MyDB.getDB().getScriptureContent(ebcv);
			String query = MyDB.getDB().getBookName(ebcv)
					+ " " + ebcv.chapterNbr + ":" + ebcv.verseNbr;

			Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
			intent.putExtra(SearchManager.QUERY, query + " " + bibleString);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(mMyFragmentContext, "No internet browser", Toast.LENGTH_SHORT).show();
		}
	}

	private void goNote() {
		AxTools.hideKeyboard(getActivity());
		AxTools.runLater(300, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(getActivity(), NxActivity.class);
				intent.putExtra("extraType", "extraTypeAppend");
				startActivityForResult(intent, MyConst.REQUEST_NX_NOTE);
			}
		});
	}

	private void onClickEbcvNote(MyEBCV ebcv, final String bookAbbrev) {
		if (ebcv != null) {
			String bibleString = bookAbbrev + "\u0001" + ebcv.edition +
					"\u0001" + ebcv.bookNbr + "\u0001" + ebcv.chapterNbr +
					"\u0001" + ebcv.verseNbr;
			MyTool.autoGoEBCV = bibleString;
			MyEBCV.copyEBCV(ebcv, copyEbcv);
			AxTools.runLater(new Runnable() {
				@Override
				public void run() {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String msg = getResources().getString(R.string.BibleToWhichVerse);
							MyDialogInput.show(getActivity(), msg, callbackForNote, "", true);
						}
					});
				}
			});
		}
	}

	private void onClickEbcvShowVersions(MyEBCV ebcv) {
		Intent showVersions = new Intent(mRootView.getContext(), ShowAllVersionsActivity.class);
		showVersions.putExtra("extraEdition", ebcv.edition);
		showVersions.putExtra("extraBookNbr", ebcv.bookNbr);
		showVersions.putExtra("extraChapterNbr", ebcv.chapterNbr);
		showVersions.putExtra("extraVerseNbr", ebcv.verseNbr);
		startActivity(showVersions);
	}

	private final void onClickPinToMain(View anchor) {

		int count = ThemePager.getThemeTabsCount(0);
		int max = ThemePager.getThemeTabsMax(0);
		if (count + 1 > max) {
			String thumbUpSrc = getActivity().getString(R.string.gxTopicOverMaxCounts);
			AxToast.toast(AxToast.MsgType.INFO, getActivity(), String.format(thumbUpSrc, max));
			prepareNewBiblePage(getActivity(), mOnCreateEbcv, false, mFindKey);
		} else {
			mPopUpWindow = new AxPopUpWindow(R.id.xmlMainContentDimBackground, anchor,
					getActivity(), new String[]{
					MyApp.getStr(R.string.bxNewPageOnMain), MyApp.getStr(R.string.bxOldPageOnMain),
			}, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					boolean isThisIndex = position == 0;
					prepareNewBiblePage(anchor.getContext(), mOnCreateEbcv, isThisIndex, mFindKey);

					AxTools.runFollow(new Runnable() {
						@Override
						public void run() {
							Activity activity = getActivity();
							Intent intent = new Intent(activity, MainActivity.class);
							intent.addFlags(MyApp.getTopActivityFlags());
							activity.startActivity(intent);
						}
					});
					mPopUpWindow.dismiss();
				}
			});
			mPopUpWindow.show(anchor);
		}
	}

	final void onClickSetRecentTags(final boolean isEbcvGroup) {
		String[] tags;
		if (isEbcvGroup)
			tags = getRecentStars();
		else
			tags = getRecentTags();

		float size = ((TextView) mRootView.findViewById(R.id.xmlDailyVerse)).getTextSize();
		if (mTextGroupView == null)
			mTextGroupView = (LinearLayout) ((ViewGroup) mRootView.
					findViewById(R.id.xmlBxMenuExtraPanel)).
					findViewById(R.id.xmlBxMenuSelectTextList);
		mTextGroupView.removeAllViews();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int padding = AxTools.dp2px(5);
		params.setMargins(padding, 0, padding, 0);
		params.gravity = Gravity.CENTER_VERTICAL;

		AxImageView view = new AxImageView(mRootView.getContext());
		view.setLayoutParams(params);
		view.setAdjustViewBounds(true);
		view.setIconColorResource(Color.YELLOW,
				isEbcvGroup? R.drawable.img_star_gray: R.drawable.img_tb_undo_white);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSubMenu(false, SubMenuType.NONE);
			}
		});
		mTextGroupView.addView(view);
		for (int i=0; i< tags.length; i++) {
			TextView textView = new TextView(mRootView.getContext());
			textView.setTag(R.id.TAG_ENABLE, isEbcvGroup);
			textView.setTag(R.id.BOTTOM_TEXT_VIEW_TAG, i);
			textView.setLayoutParams(params);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setText(tags[i]);
			textView.setTextColor(MyTheme.getColorStateList(Color.YELLOW));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isEbcvGroup = (boolean) v.getTag(R.id.TAG_ENABLE);
					int index = (int) v.getTag(R.id.BOTTOM_TEXT_VIEW_TAG);
					if (isEbcvGroup) {
						MyEBCV ebcv = new MyEBCV();
						ebcv.edition = mStarRecords.get(index).getAsString("Edition");
						ebcv.bookNbr = mStarRecords.get(index).getAsInteger("BookNbr");
						ebcv.chapterNbr = mStarRecords.get(index).getAsInteger("ChapterNbr");
						ebcv.verseNbr = mStarRecords.get(index).getAsInteger("VerseNbr");
						gotoEbcvPos(ebcv);
					} else {
						if (v instanceof TextView) {
							MyEBCV ebcv;
							ebcv = MyEBCV.createEbcvFromString(((TextView)v).getText().toString(),
									false);
							gotoEbcvPos(ebcv);
						}
					}
				}
			});
			textView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					AxDebug.debug(this, "Vibrate");
					AxTools.vibrate(getActivity());
					final boolean isEbcvGroup = (boolean) v.getTag(R.id.TAG_ENABLE);
					final int index = (int) v.getTag(R.id.BOTTOM_TEXT_VIEW_TAG);
					mPopUpWindow = new AxPopUpWindow(R.id.xmlMainContentDimBackground, v,
							BxTab.this.getActivity(), new String[] {
							getString(R.string.bxSetAsTitle), getString(R.string.bxOpenPage),
							getString(R.string.bxDelTag),
					}, new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							MyEBCV ebcv = new MyEBCV();

							final TextView textView = (TextView) v;
							switch (position) {
								case 0: // Set the title of topic page
									if (isEbcvGroup) {
										ebcv.edition = mStarRecords.get(index).getAsString("Edition");
										ebcv.bookNbr = mStarRecords.get(index).getAsInteger("BookNbr");
										ebcv.chapterNbr = mStarRecords.get(index).getAsInteger("ChapterNbr");
										ebcv.verseNbr =  mStarRecords.get(index).getAsInteger("VerseNbr");
									} else {
										ebcv = MyEBCV.createEbcvFromString(textView.getText().toString(),
												false);
									}
									saveEbcvPosAndChangeTitle(ebcv, false);
									gotoEbcvPos(ebcv);
									break;
								case 1: // Open a new topic page
									if (isEbcvGroup) {
										ebcv.edition = mStarRecords.get(index).getAsString("Edition");
										ebcv.bookNbr = mStarRecords.get(index).getAsInteger("BookNbr");
										ebcv.chapterNbr = mStarRecords.get(index).getAsInteger("ChapterNbr");
										ebcv.verseNbr =  mStarRecords.get(index).getAsInteger("VerseNbr");
									} else {
										ebcv = MyEBCV.createEbcvFromString(textView.getText().toString(),
												false);
									}
									prepareNewBiblePage(textView.getContext(), ebcv, true, mFindKey);
									AxEvents.getInstances().
											sendEvent(new AxEvents.AxEventInfo(this, 0,
													MyConst.AX_EVENT_TYPE_THEME_RECREATE_ITEM, mArgsClassName));
									break;
								case 2: // Delete the tag (or star) from list
									if (isEbcvGroup) {
										ebcv.edition = mStarRecords.get(index).getAsString("Edition");
										ebcv.bookNbr = mStarRecords.get(index).getAsInteger("BookNbr");
										ebcv.chapterNbr = mStarRecords.get(index).getAsInteger("ChapterNbr");
										ebcv.verseNbr =  mStarRecords.get(index).getAsInteger("VerseNbr");
										MyDB.getDB().deleteStarRecord(ebcv);
										mAdapter.notifyDataSetChanged();
									} else {
										MyEBCV.removeLastSelect(index);
									}
									AxTools.runFollow(new Runnable() {
										@Override
										public void run() {
											onClickSetRecentTags(isEbcvGroup);
										}
									});
									break;
							}
							mPopUpWindow.dismiss();
						}
					});
					mPopUpWindow.show(v);
					return true;
				}
			});
			mTextGroupView.addView(textView);
		}
	}

	private String[] getRecentStars() {
		mStarRecords = MyDB.getDB().getStarRecords(10);
		String[] result = new String[mStarRecords.size()];
		for (int i=0; i<mStarRecords.size(); i++) {
			result[i] = mStarRecords.get(i).getAsString("BookAbbrev") + " "
					+ mStarRecords.get(i).getAsInteger("ChapterNbr") + ":"
					+ mStarRecords.get(i).getAsInteger("VerseNbr");
		}
		return result;
	}

	private String[] getRecentTags() {
		String tags = "";
		for (int i=0; i<MyConst.NBR_OF_ITEMS_RECENT_EBCV; i++) {
			String item = AxTools.getPrefStr("prefSavedLastEBCV" + String.valueOf(i), "");
			if (! item.equals("")) {
				tags = tags.equals("")? item: tags + "," + item;
			}
		}
		String[] recentTags;
		if (tags.equals(""))
			recentTags = new String[] {};
		else
			recentTags = tags.split(",");
		return recentTags;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MyConst.REQUEST_BX_MEMO) {
			if (mEditStatusButton != null)
				mEditStatusButton.setVisibility(MyTool.editingMemo == null? View.GONE: View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		}
		else if (requestCode == MyConst.REQUEST_BX_CREATE_VERSE || requestCode == MyConst.REQUEST_BX_SELF_VERSE)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		if (MyBasePref.getBool(mMyFragmentActivity, R.string.gxKeyShowBibleOnly, false)) {
			AxDebug.debug(this, "BibleOnly OnPause=" + MyEBCV.getEbcvDisplayNoBracket(mActiveEbcv, true));
			GxPref.setBxTopicEbcv(getActivity(), mArgsTopicIndex,
					MyEBCV.getEbcvDisplayNoBracket(mActiveEbcv, true));
			int scrollIndex = mListView.getFirstVisiblePosition();
			int scrollTop = mListView.getListTop();
			GxPref.setBxTopicScrollIndex(mMyFragmentContext, mArgsTopicIndex, scrollIndex);
			GxPref.setBxTopicScrollTop(mMyFragmentContext, mArgsTopicIndex, scrollTop);
		}
		if (cvDialog != null && cvDialog.isShowing())
			cvDialog.dismiss();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AxEvents.getInstances().registerEventHandler(getIndexNbr() + MyConst.EVENT_KEY_TAB_BIBLE_PAGES, this);
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		setEditMemo();
		showSubMenu(false, SubMenuType.NONE);
	}

	@Override
	public void axHandleEvent(AxEvents.AxEventInfo eventInfo) {
		if (eventInfo.eventType == MyConst.AX_EVENT_TYPE_THEME_CHANGE_COLOR &&
				mAdapter != null) {
			setListViewFastScroll();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void axEventsChanged() {
	}

	@Override
	public long axGetSupportedTypes() {
		return MyConst.AX_EVENT_TYPE_THEME_CHANGE_COLOR;
	}

	private void goDelayToEbcv(final MyEBCV ebcv) {
		AxTools.runLater(300, new Runnable() {
			@Override
			public void run() {
				gotoEbcvPos(ebcv);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition,
							  long headerId, boolean currentlySticky) {
		int section = mAdapter.getSectionForPosition(itemPosition);
		String edition = MyDB.getDefaultEditionCode();
		MyEBCV ebcv = MyEBCV.createEbcvFromEBCV(edition, mAdapter.mBookNbr[section],
				mAdapter.mChapterNbr[section], 1);
		gotoEbcvPos(ebcv);
	}

	@Override
	public void onClick(View v) {
		if (mMyFragmentActivity == null || mMyFragmentActivity.isFinishing())
			return;
		try {
			int position = mListView.getFirstVisiblePosition();
			int section = mAdapter.getSectionForPosition(position);
			mActiveEbcv.bookNbr = mAdapter.mBookNbr[section];
			mActiveEbcv.chapterNbr = mAdapter.mChapterNbr[section];
			mActiveEbcv.verseNbr = 1;
			switch (v.getId()) {
				case R.id.xmlPrevChapter:
					MyEBCV ebcv = MyEBCV.getPrevChapter(mAdapter.getItemEbcv(position), true);
					MyEBCV ebcv2 = new MyEBCV();
					MyEBCV.copyEBCV(ebcv, ebcv2);
					ebcv2.verseNbr = 1;
					mAdapter.setCounter(mAdapter.mIsPinChapter? ebcv: ebcv2);
					mAdapter.notifyDataSetChanged();
					gotoEbcvPos(mAdapter.mIsPinChapter ? ebcv : ebcv2);
					MyEBCV.copyEBCV(mAdapter.mIsPinChapter ? ebcv : ebcv2,
							mActiveEbcv);
					break;
				case R.id.xmlNextChapter:
					ebcv = MyEBCV.getNextChapter(mActiveEbcv);
					ebcv2 = new MyEBCV();
					MyEBCV.copyEBCV(ebcv, ebcv2);
					ebcv2.verseNbr = 1;
					mAdapter.setCounter(ebcv);
					mAdapter.notifyDataSetChanged();
					gotoEbcvPos(ebcv);
					MyEBCV.copyEBCV(ebcv, mActiveEbcv);
					break;
				case R.id.xmlDailyVerse:
					showBigMenu(MyDialogForActivity.TabType.VERSE, mActiveEbcv);
					break;
				case R.id.xmlDailyChapter:
					showBigMenu(MyDialogForActivity.TabType.CHAPTER, mActiveEbcv);
					break;
				case R.id.xmlDailyBook:
					showBigMenu(MyDialogForActivity.TabType.BOOK, mActiveEbcv);
					break;
				case R.id.xmlDailyMore:
					showBigMenu(MyDialogForActivity.TabType.MORE, null);
					break;
				case R.id.xmlDailyOptions:
					showBigMenu(MyDialogForActivity.TabType.OPTIONS, mActiveEbcv);
					break;
				case R.id.xmlFontIncrease:
					mAdapter.setLargerFontSize(4);
					break;
				case R.id.xmlFontDecrease:
					mAdapter.setSmallerFontSize(4);
					break;
				case R.id.xmlBiblePin:
					mAdapter.mIsPinChapter = setPinChapter((AxImageView)v, true);
					MyEBCV ebcv1 = mAdapter.getItemEbcv(position);
					if (mAdapter.mIsPinChapter) {
						MyEBCV temp = new MyEBCV();
						MyEBCV.copyEBCV(ebcv1, temp);
						temp.verseNbr = 1;
						temp = MyEBCV.getValidEBCV(temp);
						saveEbcvPosAndChangeTitle(temp, true);
					}
					mAdapter.setCounter(ebcv1);
					mAdapter.notifyDataSetChanged();
					gotoEbcvPos(ebcv1);
					break;
				case R.id.xmlMenuScaleCell:
					boolean opened = setXmlScaleCell(true, (AxImageView) v);
					AxToast.toast(AxToast.MsgType.INFO, mMyFragmentContext,
							(opened? getString(R.string.gxWordEnabled):
								getString(R.string.gxWordDisabled)) + ":" +
							getString(R.string.cxStyleScaleCell));
					break;
				case R.id.xmlRecentEbcv:
					AxToast.hint(getActivity(), R.string.bxDisplayRecentEbcv, R.string.gxAppNoHint);
					showSubMenu(true, SubMenuType.RECENT_TAGS);
					break;
				case R.id.xmlRecentStar:
					AxToast.hint(getActivity(), R.string.bxDisplayRecentStar, R.string.gxAppNoHint);
					showSubMenu(true, SubMenuType.RECENT_STARS);
					break;
				case R.id.xmlPinToMain:
					onClickPinToMain(v);
					break;
				case R.id.xmlBxMenuBack:
					showSubMenu(false, SubMenuType.NONE);
					break;
				default:
					if (dialog != null)
						dialog.onFinish();
					break;
			}
		}
		catch (Exception e) {
			AxDebug.fix(TAG, e.getMessage());
		}
	}

	private void showSubMenu(boolean toShow, SubMenuType mode) {
		if (mRootView == null)
			return;
		View basicPanel = mRootView.findViewById(R.id.xmlBxMenuBasicPanel);
		if (basicPanel == null)
			return;
		int startY, endY;
		ViewGroup extraPanel = (ViewGroup) mRootView.findViewById(R.id.xmlBxMenuExtraPanel);
		HorizontalScrollView scrollView = (HorizontalScrollView) extraPanel.findViewById(R.id.xmlBxSelectEbcvTags);

		mTextGroupView = (LinearLayout) extraPanel.
				findViewById(R.id.xmlBxMenuSelectTextList);

		if (toShow) {
			extraPanel.setVisibility(View.INVISIBLE);
			scrollView.setScrollX(0);
		}

		// Slide the extra panel over the basic panel, or back down.
		startY = toShow? basicPanel.getBottom(): basicPanel.getTop();
		endY = toShow? basicPanel.getTop(): basicPanel.getBottom();
		anim = ObjectAnimator.ofFloat(extraPanel, "y", startY, endY);
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				extraPanel.setVisibility(View.VISIBLE);
				extraPanel.setOnClickListener(BxTab.this);
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				AxTools.runFollow(new Runnable() {
					@Override
					public void run() {
						onFinish();
					}
				});
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				onAnimationEnd(animator);
			}

			@Override
			public void onAnimationRepeat(Animator animator) {}

			private void onFinish() {
				if (! toShow)
					extraPanel.setVisibility(View.INVISIBLE);
			}
		});

		switch (mode) {
			case NONE:
				break;
			case RECENT_STARS:
				scrollView.setVisibility(View.VISIBLE);
				onClickSetRecentTags(true);
				break;
			case RECENT_TAGS:
				scrollView.setVisibility(View.VISIBLE);
				onClickSetRecentTags(false);
				break;
		}
		AxTools.runFollow(new Runnable() {
			@Override
			public void run() {
				anim.setDuration(300).start();
			}
		});
	}

	private void showBigMenu(MyDialogForActivity.TabType tabType,
							 MyEBCV ebcv) {
		if (dialog == null) {
			dialog = new MyDialogForBxBible(getActivity(), mIsFromMainPageBible,
					callback, R.layout.bx_bottom_menu, mActiveEbcv, this);
		}
		dialog.showTab(tabType, ebcv);
	}

	private void setListViewFastScroll() {
		MyTheme.setListView(mListView.getWrappedList(), true);
		mListView.setFastScrollTouchByWidth(true,
				48,
				new WrapperViewList.Callback() {
			@Override
			public boolean onRunning(int postion) {
				return false;
			}

			@Override
			public boolean notifyStartFastScroll() {
				return false;
			}

			@Override
			public boolean notifyStartSlowScroll() {
				if (! mAdapter.mIsPinChapter) {
					AxToast.hint(getActivity(), R.string.bxSlowScroll, R.string.gxAppNoHint);
					return false;
				}
				else {
					return false;
				}
			}

			@Override
			public boolean disableFastScroll(int position, final int top) {
				GxPref.setBxTopicScrollIndex(mMyFragmentContext, mArgsTopicIndex, position);
				GxPref.setBxTopicScrollTop(mMyFragmentContext, mArgsTopicIndex, top);
				MyEBCV posEbcv = mAdapter.getItemEbcv(position);
				String itemString = MyEBCV.getEbcvDisplay(posEbcv, false);
				// Offer a toast that jumps back to the position where the fast scroll started.
				mToastCancel.add(AxToast.toast(getActivity(), "", getString(R.string.bxBackToStartPos)
						+ " " + itemString, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getTag() instanceof SuperCardToast) {
							((SuperCardToast) v.getTag()).dismissImmediately();
						}
						mListView.postDelayed(new Runnable() {
							@Override
							public void run() {
								mListView.setSelectionFromTop(position, top);
							}
						}, 300);
					}
				}, new SuperCardToast.OnDismissListener() {
					@Override
					public void onDismiss(SuperCardToast superCardToast) {
						mToastCancel.remove(superCardToast);
					}
				}));
				return false;
			}
		});
	}

	private final MyDialogForActivity.Callback callback = new MyDialogForActivity.Callback() {

		@Override
		public void onFinish(MyDialogForActivity.TabType type,
							 MyEBCV ebcv, int option, int which,
							 MyDialogForActivity dialog) {
			switch (type) {
				case BOOK:
				case CHAPTER:
				case VERSE:
					if (BxTab.this.dialog.mHasPressEBC) {
						saveEbcvPosAndChangeTitle(MyEBCV.getValidEBCV(ebcv), true);
					}
					gotoEbcvPos(ebcv);
					break;
				case MORE:
					if ((option == 0 || option == 1) && which >= 0) {
						saveEbcvPosAndChangeTitle(MyEBCV.getValidEBCV(ebcv), true);
						gotoEbcvPos(ebcv);
					}
					break;
				default:
					break;
			}
		}

		@Override
		public boolean onMenuClick(View v, MyEBCV ebcv, MyDialogForActivity.TabType type) {
			MyDialogForActivity.TabType newType = MyDialogForActivity.TabType.NONE;
			if (v.getId() == R.id.xmlDailyBook)
				newType = MyDialogForActivity.TabType.BOOK;
			else if (v.getId() == R.id.xmlDailyChapter)
				newType = MyDialogForActivity.TabType.CHAPTER;
			else if (v.getId() == R.id.xmlDailyVerse)
				newType = MyDialogForActivity.TabType.VERSE;
			else if (v.getId() == R.id.xmlDailyOptions)
				newType = MyDialogForActivity.TabType.OPTIONS;
			else if (v.getId() == R.id.xmlDailyMore)
				newType = MyDialogForActivity.TabType.MORE;
			else {
				dialog.onFinish();
			}
			if (newType != MyDialogForActivity.TabType.NONE) {
				if (type == newType)
					dialog.onFinish();
				else {
					dialog.showTab(newType, null);
				}
			}
			return true;
		}

		@Override
		public boolean onSelect(MyDialogForActivity.TabType type, MyEBCV ebcv, int option, int position) {
			return true;
		}
	};

	private class ScaleListener
			extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		boolean hasScaled = false;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mAdapter._IsStartScaling = false;
			super.onScaleEnd(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (detector.getCurrentSpan() - detector.getPreviousSpan() > 0) {
				mAdapter.setLargerFontSize(1);
			} else {
				mAdapter.setSmallerFontSize(1);
			}
			if (!hasScaled)
				hasScaled = true;
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mAdapter._IsStartScaling = true;
			return true;
		}
	}

}
