package org.cydelin.wx;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import org.cydelin.cnote.MyBroadcastReceiver;
import org.cydelin.cnote.MyEBCV;
import org.cydelin.cnote.R;
import org.cydelin.main.MainActivity;
import org.cydelin.myclass.MyDB;
import org.cydelin.share.AxDebug;

/**
 * The verse widgets (Wx21, Wx41) on the wx_23 layout: today's verse, which opens it in the Bible,
 * and the book/chapter/verse keypad on the book of today's verse (tap the header), which opens the
 * Bible or a new note at the reference typed.
 */
public class WxVerseAppWidgetProvider extends WxAppWidgetProvider {
	private static final String TAG = WxVerseAppWidgetProvider.class.getSimpleName();

	public static final String URI_SCHEME = "CydelinVerse";
	/**
	 * Opens the keypad on the book whose index (0-65) is the info, as ACTION_EBCV does in Wx23.
	 */
	private static final int ACTION_EBCV = 11;

	/**
	 * The widget background of a colour style. Styles 0 and 1 have their own; any other value uses
	 * the third, as in the other style lookups.
	 */
	public static int getColorBackground(int style) {
		return style == 0 ? R.drawable.widget1_bkg : style == 1 ? R.drawable.widget2_bkg : R.drawable.widget3_bkg;
	}

	@Override
	public String getUriScheme() {
		return URI_SCHEME;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.wx_23;
	}

	/**
	 * initData binds no update object for this class: the provider draws its own views.
	 */
	@Override
	protected Class<?> getServiceClass() {
		return Wx21AppWidgetProvider.class;
	}

	@Override
	protected String getPrefName() {
		return "prefLastWidgetVersePage";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// No update object is bound for the verse widgets, so the provider itself is what the
		// receive loop waits for, as bindConnection sets it for the others.
		if (mWxData != null && mWxData.wxBaseProvider == null) {
			mWxData.wxBaseProvider = this;
			mWxData.uriScheme = getUriScheme();
		}
	}

	@Override
	protected boolean onUpdateDo(ReceiveRef ref) {
		AxDebug.debug(TAG, "onUpdateDo widgetID:" + ref.widgetID);

		// only the header, today's verse and the keypad of the layout are used
		ref.views.setViewVisibility(R.id.xmlWidgetDayBible, View.GONE);
		ref.views.setViewVisibility(R.id.xmlWidgetDayCalendar, View.GONE);
		ref.views.setViewVisibility(R.id.xmlWidgetDayPin, View.GONE);
		ref.views.setViewVisibility(R.id.xmlWidgetDayListViewBible, View.GONE);
		ref.views.setViewVisibility(R.id.xmlWidgetHeaderAdd, View.GONE);
		ref.views.setViewVisibility(R.id.xmlWidgetHeaderRefresh, View.VISIBLE);
		setBtnToPopApp(ref.context, ref.widgetID, ref.views, R.id.xmlWidgetHeaderImage, R.id.WIDGET_ASK_MAIN, "", MainActivity.class);
		setBtnReceive(ref.views, ref.widgetID, R.id.xmlWidgetHeaderRefresh, ACTION_REFRESH_FULL, -1, ref.context, URI_SCHEME);

		// The header names the book of today's verse; tapping it opens the keypad on that book.
		MyEBCV todayEbcv = MyBroadcastReceiver.getTodayGoldenEBCV();
		ref.views.setTextViewText(R.id.xmlWidgetHeaderText, MyDB.getDB().getBookName(todayEbcv.edition, todayEbcv.bookNbr));
		setBtnReceive(ref.views, ref.widgetID, R.id.xmlWidgetHeaderText, ACTION_EBCV, todayEbcv.bookNbr - 1, ref.context, URI_SCHEME);

		ref.views.setInt(R.id.xmlWidgetActiveVerse, "setBackgroundResource", getColorBackground(mWxData.colorStyle));
		ref.views.setTextColor(R.id.xmlWidgetActiveVerse, getWidgetTextColor(ref.context, mWxData.colorStyle));
		updateTodayVerse(ref.context, ref.widgetID, ref.views);
		return true;
	}

	@Override
	protected void onReceiveDo(ReceiveRef ref) {
		AxDebug.debug(TAG, "onReceiveDo ActionID:" + ref.widgetAction + ",widgetID:" + ref.widgetID);

		// actions 530..545 come from the keypad
		if (ref.widgetAction >= ACTION_EBCV_DIGIT_BASE && ref.widgetAction <= ACTION_EBCV_BIBLE_VALUE) {
			handleEbcvClick(ref);
			return;
		}
		switch (ref.widgetAction) {
			case ACTION_EBCV:
				int index = TextUtils.isEmpty(ref.widgetInfo) ? -1 : Integer.valueOf(ref.widgetInfo);
				if (index < 0 || index > 65) {
					AxDebug.debug(TAG, "Invalid Bible Index:" + index);
					break;
				}
				mWxData.ebcvResult = " ";
				ref.views.setTextViewText(R.id.xmlWidgetEBCVresult, mWxData.ebcvResult);
				// the index is zero-based, book numbers one-based
				ref.views.setTextViewText(R.id.xmlWidgetEBCVbookName, MyDB.getDB().getBookName(MyDB.getDefaultEditionCode(), index + 1) + "(" + MyEBCV.getNbrOfChapters(index + 1) + ")");
				onReceiveClickBibleCell(this, ref.views, ref.widgetID, index, ref.context, URI_SCHEME);
				break;
			case ACTION_EBCV_CLOSE:
				ref.views.setViewVisibility(R.id.xmlWidgetEBCVPanel, View.GONE);
				mWxData.selectedBibleIndex = -1;
				break;
			default: // refresh and date change: today's verse again
				onUpdateDo(ref);
				break;
		}
	}
}
