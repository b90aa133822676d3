package org.cydelin.myclass;

import android.text.Html;
import android.text.Spanned;

/**
 * Html.fromHtml in the legacy mode (block elements separated by blank lines, as before API 24).
 */
public class MyHtml {

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
