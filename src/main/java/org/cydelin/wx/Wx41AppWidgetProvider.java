/*
 * Concrete widget provider that adds nothing to WxVerseAppWidgetProvider.
 */
package org.cydelin.wx;

public class Wx41AppWidgetProvider extends WxVerseAppWidgetProvider
{
}
