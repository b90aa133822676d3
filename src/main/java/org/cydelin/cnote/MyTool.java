/*
 * Gathers static helpers and shared app-wide state: pixel text sizes scaled from one dimension,
 * clipboard copy, layout inflation, mp3 storage paths, theme choice from a preference, and tab
 * colors whose titles live in preferences. The public static fields are plain globals that other
 * classes read and write for as long as the process lives.
 */
package org.cydelin.cnote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.cydelin.myclass.MyApp;
import org.cydelin.share.AxDebug;
import org.cydelin.share.AxTools;

public class MyTool {
	/**
	 * Sizes come from the text_size_basic dimension in pixels. With a base of 20 px, smaller gives
	 * 16 and larger gives 24, truncated by the int cast.
	 */
	public static class MyAppTextSize {
		public static final int BASIC = 0;
		public static final int SMALLER = 1;
		public static final int LARGER = 2;
		
		public static int getBasic(Context c) {
			return c.getResources().getDimensionPixelSize(R.dimen.text_size_basic);
		}
		public static int getSmaller(Context c) {
			return (int) (getBasic(c)*0.8);
		}
		public static int getLarger(Context c) {
			return (int) (getBasic(c)*1.2);
		}
		
		/**
		 * Any value other than BASIC or LARGER, unknown ones included, falls to the smaller size.
		 * The unit is pixels because the helpers already return pixel values.
		 */
		public static void setTextSize(int s, TextView v) {
			
			if(s == MyAppTextSize.BASIC) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getBasic(v.getContext()));
			else if(s == MyAppTextSize.LARGER) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getLarger(v.getContext()));
			else v.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmaller(v.getContext()));
			
		}
	}
	
	@SuppressLint("NewApi")
	public static void setClipboardText(Context context, String text, String value) {
		ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData cd = ClipData.newPlainText(text, value);
		cm.setPrimaryClip(cd);
	}
	
	public static void setLayoutToView(Context c, ViewGroup vg, int viewRUnique) {
		View.inflate(c, viewRUnique, vg);
	}
	
	/**
	 * Inflates without a parent, so the root's layout attributes are not applied. If
	 * LayoutInflater.from fails it retries through the system service, and any remaining failure
	 * is logged and yields null, which callers must handle.
	 */
	public static View getLayout(Context c, int viewRUnique) {
		View view;
		try {
			try {
				view =  LayoutInflater.from(c).inflate(viewRUnique, null);
			} catch (Exception e) {
				LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(viewRUnique, null);
			}
		} catch (Exception e) {
			AxDebug.error(TAG, (c == null ? "context is null" : "Something") + "_id_" + viewRUnique + " " + e.getMessage());
			view = null;
		}
		return view;
	}
	public static View getLayoutViewRoot(Context context, int idResourceLayout, ViewGroup vgRoot) {
		return LayoutInflater.from(context).inflate(idResourceLayout, vgRoot, false);
	}
	
	private static final String TAG = "MyTool";
	
	public static final String COLOR_KEY_NAME = "syncColor_";
	
	public static int webRequestVersion;
	public static Bitmap bitmap;
	public static MyShop myShop = new MyShop();
	public static boolean isCallFromBible = false;
	public static boolean isTracing = false;
	public static String traceDesc = "";
	public static String autoGoEBCV = "";
	public static boolean webIsSplit = false;
	public static boolean webIsFocusOnLayout1 = true;
	public static int webRequestQty = 0;
	public static int webAutoStarState = 0;
	public static int webSplitHeight = 0;
	public static String []webFindKey = new String[] {};
	public static int isShowZoom = 0;
	
	/**
	 * Example: "a1" gives <dataDir>/mp3/a1.mp3, while a name that already contains a dot, such as
	 * "a1.wav", keeps its own extension. The folder is created as a side effect.
	 */
	public static String getMp3FilePath(Context c, String prefixWC) {
		File fileDir;
		String val;
		String ext;
		
		fileDir = getMp3Folder(c);
		val = fileDir.getPath();
		
		// add the default extension only when none is given
		if (prefixWC.contains(".")) ext = "";
		else ext = ".mp3";
		
		if(val.endsWith("/")) val = val + prefixWC + ext;
		else val += "/" + prefixWC + ext;
		
		return val;
	}
	
	public static File getMp3Folder(Context c) {
		File fileDir;
		
		fileDir = new File(c.getApplicationInfo().dataDir + "/mp3/");
		
		if(!fileDir.exists())
			fileDir.mkdir();
		
		return fileDir;
	}

	public static MyEBCV editingEBCV = null;
	public static String editingMemo = null;
	public static String editingDetail = null;
	public static String editingBookAbbrev = null;
	public static boolean isSyncMyVerseWorking = false;

	/**
	 * A preference value of 1 selects the black theme; any other value, including the default 0,
	 * selects white.
	 */
	public static int getTheme() {
		return AxTools.getPrefInt("prefAppStyle", 0) == 1 ? R.style.MyTheme_Black : R.style.MyTheme_White;
	}
	
	public static void setTheme(Activity act) {
		if(AxTools.getPrefInt("prefAppStyle", 0) == 1)
			act.setTheme(R.style.MyTheme_Black);
		else
			act.setTheme(R.style.MyTheme_White);
	}

	private static int [] tabColors = null;
	
	private static int [] getTabColors() {
		if(tabColors == null)
			tabColors = new int[] {0xd6e6c4, 0xe0edf2, 0xfffae1, 0xe1daeb, 0xffe6e6, 0xe7e5c6, 0xe7c6c7, 0xffcccc, 0xffccff, 0xf5f1de};
		
		return tabColors;
	}

	public static int getTabColorLength() {
		return getTabColors().length;
	}
	
	/**
	 * An index at or past the end falls back to the first color, but a negative index is not
	 * guarded and throws.
	 */
	public static int getTabColor(int index) {
		return getTabColors()[index >= getTabColors().length ? 0 : index];
	}

	public static String getColorTitlePrefKeyByIndex(int index) {
		return COLOR_KEY_NAME + index;
	}

	/**
	 * Reads the saved title for the color slot. When none is saved, it takes the matching entry of
	 * the comma-separated default list, or the generic other title once the index passes that
	 * list, and stores it so later calls read the preference. Example: with a three-entry list,
	 * index 3 gets the other title.
	 */
	public static String getColorText(int colorIndex) {
		String val;
		val = AxTools.getPrefStr(getColorTitlePrefKeyByIndex(colorIndex), "");
		if(val.equals("")) {
			val = MyApp.getStr(R.string.TxtColorTitleDefault);
			String []ss = val.split(",");

			if(colorIndex < ss.length) {
				val = ss[colorIndex];
			} else {
				val = MyApp.getStr(R.string.TxtColorTitleOther);
			}
			
			AxTools.setPrefStr(getColorTitlePrefKeyByIndex(colorIndex), val);
		}
		
		return val;
	}
}
