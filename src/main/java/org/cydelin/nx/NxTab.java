/*
 * Shows a notepad page in which a grid of notes sits beside a column of vertical text tabs, one
 * tab per tab color, and the selected tab picks which color group the grid shows.
 * setDelayContentView inflates the layout, wires the toolbar buttons and the grid callback, then
 * builds the tabs. Tab taps, long taps, refresh events and activity results all lead to
 * mGridLayout.refresh or doClickTab, followed by refreshTab to recolor the panel and the tabs. The
 * grid's colorIndex is the shared record of the current tab that most handlers read back.
 */
package org.cydelin.nx;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.cydelin.cnote.MyConst;
import org.cydelin.cnote.MyGmailSyncCallback;
import org.cydelin.cnote.MyGmailSyncReceiver;
import org.cydelin.cnote.MyLicense;
import org.cydelin.cnote.MyTool;
import org.cydelin.cnote.R;
import org.cydelin.main.MainActivity;
import org.cydelin.main.TabLeftMenu;
import org.cydelin.main.TopicPageChild;
import org.cydelin.mybase.MyBasePref;
import org.cydelin.myclass.MyAlert;
import org.cydelin.myclass.MyDB;
import org.cydelin.myclass.MyTheme;
import org.cydelin.myclass.MyVerticalTextView;
import org.cydelin.share.AxEvents;
import org.cydelin.share.AxImageView;
import org.cydelin.share.AxToast;
import org.cydelin.share.AxTools;

/**
 * Receives refresh events once onResume has registered it, and acts as the click and long-click
 * listener for both the vertical tabs and the toolbar buttons.
 */
public class NxTab extends TopicPageChild implements AxEvents.AxEventHandler, View.OnLongClickListener, View.OnClickListener{
	private NxGridLayout mGridLayout;
	private ViewGroup mTypeContainer;

	private View mRootView;
	/**
	 * Text color of the selected tab; recomputed by refreshTab from the wallpaper and theme.
	 */
	private int mHightlightColor;
	/**
	 * Text color of unselected tabs; equals mHightlightColor unless the wallpaper is transparent.
	 */
	private int mNormalColor;
	private Activity mActivity;

	/**
	 * Rebuilds the tab column from scratch, so it can be called again after a tab title changes.
	 * It needs mRootView and mGridLayout to be set first.
	 */
	private void createVerticalTabs() {
		mTypeContainer = mRootView.findViewById(R.id.xmlTaskTypeContainer);
		mTypeContainer.removeAllViews();
		// One LayoutParams object is shared by every tab view.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final int count = MyTool.getTabColorLength();
		// The selected tab is restored from the stored preference, falling back to tab 0.
		final int activeIndex = AxTools.getPrefInt("prefNotepadActiveIndex", 0);
		for (int index = 0; index < count; index++) {
			final int colorIndex = index;
			MyVerticalTextView textView = new MyVerticalTextView(mRootView.getContext());
			textView.setText(getValidString(MyTool.getColorText(colorIndex)));
			textView.setLayoutParams(params);
			// The tab's position is kept as an Integer tag; onClick and onLongClick read it back
			// to select the grid group.
			textView.setTag(R.id.NOTE_TEXT_VIEW_TAG, index);
			textView.setOnClickListener(this);
			textView.setOnLongClickListener(this);
			setTaskTypeAppearance(textView, index == activeIndex);
			mTypeContainer.addView(textView);
		}
		
		// The grid is switched to the restored tab through AxTools.runFollow once every tab view
		// has been added.
		AxTools.runFollow(new Runnable() {
			@Override
			public void run() {
				mGridLayout.doClickTab(activeIndex);
			}
		});
	}

	/**
	 * Looks up the notes in this color group that the database reports as duplicates and offers to
	 * delete them. Every path ends with progressHide under the same key that onClick passed to
	 * progressShow.
	 */
	private void deleteDuplicate(int colorIndex) {
		final ArrayList<Integer> duplicates = MyDB.getDB().getNotepadDuplicationList(colorIndex);
		if (duplicates.size() == 0) {
			MainActivity.progressHide("delteDuplicate");
			AxToast.toast(AxToast.MsgType.INFO, getActivity(), R.string.nxNoDuplicate);
		} else {
			// The prompt puts the count first, e.g. 3 duplicates give "3 " followed by the
			// found-duplicates text.
			MyAlert.show(mActivity, duplicates.size() + " " + getString(R.string.nxFindDuplicate), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (int index = 0; index < duplicates.size(); index ++) {
						MyDB.getDB().deleteNotepad(duplicates.get(index));
					}
					mGridLayout.refresh();
					MainActivity.progressHide("delteDuplicate");
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.progressHide("delteDuplicate");
				}
			});
		}
	}

	/**
	 * Caps a tab title at eight visible characters: a title longer than 8 is cut to its first 7
	 * plus an ellipsis, e.g. "Shopping list" becomes "Shoppin…", while an 8-character title is
	 * kept whole.
	 */
	private String getValidString(String source) {
		return source.length() > 8 ? source.substring(0, 7) + "…" : source;
	}

	/**
	 * Stores the topic index and class name both in fields and in the fragment arguments.
	 * mActivity is set here but is replaced by getActivity() in setDelayContentView.
	 */
	public static NxTab newInstance(int topicIndex, Activity activity, String className) {
		NxTab tab = new NxTab();
		tab.mActivity = activity;
		tab.mArgsTopicIndex = topicIndex;
		tab.mArgsClassName = className;
		tab.setArguments(tab.getBundle(topicIndex, className));

		return tab;
	}

	/**
	 * Recolors the tab panel, the divider line and every tab, with activeIndex shown in the
	 * highlight style.
	 */
	private void refreshTab(int activeIndex) {
		final Context context = mRootView.getContext();
		// A stored wallpaper value of 0 is treated as the transparent case.
		boolean isTransparentWallpaper = MyBasePref.getInt(context, R.string.gxKeyWallpaper, MyConst.DEFAULT_WALLPAPER) == 0;
		if (isTransparentWallpaper) {
			mHightlightColor = ContextCompat.getColor(context, MyTheme.sIsWhiteTheme ? R.color.black : R.color.white);
			mNormalColor = ContextCompat.getColor(context, R.color.lightGrey);
			mRootView.findViewById(R.id.xmlTaskTypePanel).setBackgroundColor(
					ContextCompat.getColor(context, MyTheme.sIsWhiteTheme ? R.color.white : R.color.black));
		} else {
			if (MyTheme.getColorId() == R.color.gxWallpaperPink) {
				mHightlightColor = ContextCompat.getColor(context, R.color.lightGrey);
				mRootView.findViewById(R.id.xmlTaskTypePanel).setBackgroundColor(
						ContextCompat.getColor(context, R.color.nx_right_panel_bkg_for_pink));
			} else {
				mHightlightColor = ContextCompat.getColor(context, R.color.nx_normal_text);
				mRootView.findViewById(R.id.xmlTaskTypePanel).setBackgroundColor(
						ContextCompat.getColor(context, R.color.nx_right_panel_bkg));
			}
			// On a colored wallpaper both colors are the same, so the selected tab stands out only
			// by its bold typeface.
			mNormalColor = mHightlightColor;
		}
		
		mRootView.findViewById(R.id.xmlVerticalLine).setBackground(MyTheme.getVerticalLineDrawable(
				context, !MyTheme.sIsWhiteTheme || MyTheme.getColorId() == R.color.black || MyTheme.getColorId() == R.color.gxWallpaperBlack));

		// The panel and divider can be recolored before the tabs exist; the tab loop waits for
		// createVerticalTabs.
		if (mTypeContainer == null) return;

		for (int index = 0; index < mTypeContainer.getChildCount(); index++) {
			MyVerticalTextView textView = (MyVerticalTextView)mTypeContainer.getChildAt(index);
			setTaskTypeAppearance(textView, index == activeIndex);
		}
	}

	private void setTaskTypeAppearance(MyVerticalTextView button, boolean isHightlightText) {
		button.setTextColor(isHightlightText ? mHightlightColor : mNormalColor);
		button.setTypeface(isHightlightText ? Typeface.BOLD : Typeface.NORMAL, mHightlightColor);
		// The color just applied is also stored under the R.id.color tag.
		button.setTag(R.id.color, button.getTextColor());
	}

	@Override
	public long axGetSupportedTypes() {
		// Returns the sum given in the trailing note.
		return 98304L;//65536L + 32768L;
	}

	@Override
	public void axHandleEvent(AxEvents.AxEventInfo info) {
		// Both refresh event types reload the grid and then restyle the tabs for the grid's
		// current group.
		if (info.eventType == MyConst.AX_EVENT_TYPE_REFRESH || info.eventType == MyConst.AX_EVENT_TYPE_REFRESH_NX) {
			mGridLayout.refresh();
			refreshTab(mGridLayout.colorIndex);
		}
	}

	@Override
	public void axEventsChanged() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Both request codes do the same thing: only on RESULT_OK, and only while the fragment
			// still has a view, the grid is looked up again and reloaded.
			case MyConst.REQUEST_NX_NOTE:
				if (resultCode == Activity.RESULT_OK && getView() != null) {
					NxGridLayout gridLayout = (NxGridLayout)(getView().findViewById(R.id.xmlMainGridLayout));
					if(gridLayout != null) {
						gridLayout.refresh();
					}
				}
				break;
			case MyConst.REQUEST_CONFIG:
				if (resultCode == Activity.RESULT_OK && getView() != null) {
					NxGridLayout gridLayout = (NxGridLayout)(getView().findViewById(R.id.xmlMainGridLayout));
					if(gridLayout != null) {
						gridLayout.refresh();
					}
				}
				break;
		}
	}

	@Override
	public void onClick(View view) {
		if (view instanceof MyVerticalTextView) {
			// The Integer tag is read back through toString and parseInt.
			int colorIndex = Integer.parseInt(view.getTag(R.id.NOTE_TEXT_VIEW_TAG).toString());
			if (mGridLayout != null) {
				mGridLayout.doClickTab(colorIndex);
			}
		} else {
			switch (view.getId()) {
				case R.id.xmlFontDecrease:
					mGridLayout.increaseNbrOfColumns();
					break;
				case R.id.xmlFontIncrease:
					mGridLayout.decreaseNbrOfColumns();
					break;
				case R.id.xmlTaskRefresh:
					refreshTab(mGridLayout.colorIndex);
					break;
				case R.id.xmlTaskDeleteDuplicate:
					// The duplicate scan runs only after confirmation, with progress shown first
					// and deleteDuplicate called 500 ms later, reading the grid's group at that
					// moment.
					MyAlert.show(mActivity, getString(R.string.nxDeleteDuplicate), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.progressShow("delteDuplicate", "Start");
							AxTools.runLater(500, new Runnable() {
								@Override
								public void run() {
									deleteDuplicate(mGridLayout.colorIndex);
								}
							});
						}
					}, MyAlert.CANCEL_LISTENER);
					break;
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Selects the pressed tab at once, then after 500 ms asks for a new title for the grid's
		// current group. Returning true consumes the long press, so no ordinary click follows it.
		if (v instanceof MyVerticalTextView) {
			mGridLayout.doClickTab((Integer)(v.getTag(R.id.NOTE_TEXT_VIEW_TAG)));
			AxTools.runLater(500, new Runnable() {
				@Override
				public void run() {
					mGridLayout.askColorTitle(mGridLayout.colorIndex);
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers this fragment for the note-pages event key so that axHandleEvent receives
		// refresh events.
		AxEvents.getInstances().registerFirstEventHandler(MyConst.EVENT_KEY_TAB_NOTE_PAGES, this);
	}

	@Override
	public void setDelayContentView(boolean isFirst, FrameLayout frameLayout) {
		// Builds the page lazily into the supplied frame; the inflated root is added to the frame
		// only at the end, once it is fully wired.
		final ViewGroup root = (ViewGroup)LayoutInflater.from(frameLayout.getContext()).inflate(R.layout.nx_main, null);
		mRootView = root.findViewById(R.id.xmlRoot);
		mRootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		AxImageView clearAllView = mRootView.findViewById(R.id.xmlFontDecrease);
		clearAllView.setOnClickListener(this);
		clearAllView.setIconColorResource(Color.WHITE, R.drawable.img_tb_text_small_white);
		
		AxImageView exportView = mRootView.findViewById(R.id.xmlFontIncrease);
		exportView.setOnClickListener(this);
		exportView.setIconColorResource(Color.WHITE, R.drawable.img_tb_text_large_white);

		mRootView.findViewById(R.id.xmlFontIncrease).setOnClickListener(this);
		mRootView.findViewById(R.id.xmlTaskRefresh).setOnClickListener(this);
		mRootView.findViewById(R.id.xmlTaskDeleteDuplicate).setOnClickListener(this);
		
		// The grid is handed the activity, the drag panel and the view animator, with side swiping
		// and slide-on-click turned off.
		mGridLayout = (NxGridLayout)mRootView.findViewById(R.id.xmlMainGridLayout);
		mActivity = getActivity();
		mGridLayout.setActivity(getActivity());
		mGridLayout.setSupportLeftRightSwing(false);
		mGridLayout.mSlideOnClick = false;
		
		mGridLayout.dragPanel = (RelativeLayout)mRootView.findViewById(R.id.xmlMainDragPanel);
		mGridLayout.textViewAnimator = (ViewAnimator)mRootView.findViewById(R.id.xmlMainViewAnimator);

		mGridLayout.callback = new NxGridLayout.Callback() {
			@Override
			public void onChangeWallpaper(int index, int colorId) {
				// A wallpaper change is ignored unless the license check passes. Otherwise it is
				// stored, the theme color is set from it, the tabs are restyled, and a
				// theme-color-change event is broadcast.
				if(!MyLicense.isAllowToRun(getActivity(), true, true, false)) {
					return;
				}
				MyBasePref.setInt(mActivity, R.string.gxKeyWallpaper, colorId);
				MyTheme.setColor(mActivity, MyTheme.getWallpaperBkgColorId(mActivity));
				refreshTab(index);
				AxEvents.getInstances().sendEvent(new AxEvents.AxEventInfo(this, -1, MyConst.AX_EVENT_TYPE_THEME_CHANGE_COLOR));
			}

			@Override
			public void onTabChanged(int index) {
				refreshTab(index);
			}
			
			@Override
			public void onTitleChanged(int index) {
				createVerticalTabs();
				//Tabs have been changed, need to force a sync.
				MyGmailSyncReceiver.tryToGo(mActivity, MyGmailSyncCallback.SyncFolder.CONFIG, 8);
			}
		};
		
		// The grid's title action is set up before the tabs are built, and the tab build needs
		// mGridLayout assigned above.
		mGridLayout.setTitleAction();
		createVerticalTabs();
		TabLeftMenu.setWallpaperFragment(mRootView);
		frameLayout.addView(root);
	}
}
