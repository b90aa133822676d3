/*
 * Declares a widget provider that adds nothing to WxVerseAppWidgetProvider and inherits all its
 * behaviour.
 */
package org.cydelin.wx;

public class Wx21AppWidgetProvider extends WxVerseAppWidgetProvider {

}
