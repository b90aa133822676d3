/*
 * Wraps an array of Locale objects in a new Android LocaleList through one static method.
 */
package org.cydelin.main;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListHelper {
	public static LocaleList toLocaleList(Locale[] locales) {
		return new LocaleList(locales);
	}
}
