/*
 * Maps colour slots to a fixed ten-entry palette and to user-editable titles stored in preferences
 * under syncColor_ plus the slot number, filling in and saving default titles the first time a
 * slot is read.
 */
package org.cydelin.cx;

import org.cydelin.cnote.R;
import org.cydelin.myclass.MyApp;
import org.cydelin.share.AxTools;

public class CxFunc {
	private static final String COLOR_KEY_NAME = "syncColor_";
	private static int[] tabColors;
	
	/**
	 * Case-insensitive title match; the first matching slot wins and -1 means none. Scanning may
	 * save default titles for the slots it reads.
	 */
	public static int getColorIndex(String text) {
		for (int i = 0; i < getTabColorLength(); i++) {
			if (getColorText(i).equalsIgnoreCase(text)) return i;
		}
		return -1;
	}

	private static String getColorText(int i) {
		String str = getColorTitlePrefKeyByIndex(i);
		str = AxTools.getPrefStr(getColorTitlePrefKeyByIndex(i), "");
		// An empty stored title takes the slot's entry from the comma-separated default list, or
		// the generic title past its end, and saves it so later reads find it.
		if (str.equals("")) {
			String[] tempArr = MyApp.getStr(R.string.TxtColorTitleDefault).split(",");
			if (i < tempArr.length) {
				str = tempArr[i];
			} else {
				str = MyApp.getStr(R.string.TxtColorTitleOther);
			}
			AxTools.setPrefStr(getColorTitlePrefKeyByIndex(i), str);  
		}
		return str;
	}

	private static String getColorTitlePrefKeyByIndex(int i) {
		return COLOR_KEY_NAME + i;
	}

	public static int getTabColor(int idx) {
		// Indexes at or past the palette end fall back to slot 0.
		idx = (idx >= getTabColors().length) ? 0 : idx;
		return getTabColors()[idx];
	}


	private static int getTabColorLength() {
		return getTabColors().length;
	}
	
	private static int[] getTabColors() {
		if (tabColors == null) {
			tabColors = new int[]{0xD6E6C4, 0xE0EDF2, 0xFFFAE1, 0xE1DAEB, 0xFFE6E6, 0xE7E5C6, 0xE7C6C7, 0xFFCCCC, 0xFFCCFF, 0xF5F1DE};
		}
		return tabColors;
	}
}
