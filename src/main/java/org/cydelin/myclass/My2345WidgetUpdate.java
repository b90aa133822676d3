/*
 * Plain holder with a single public, mutable Context field and no behaviour.
 */
package org.cydelin.myclass;

import android.content.Context;

public class My2345WidgetUpdate {
    public Context mContext;
}
