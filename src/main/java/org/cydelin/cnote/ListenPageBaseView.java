/*
 * Holds the activity and the root layout for the listen pages. Subclass constructors build the
 * layout and getLayout returns it.
 */
package org.cydelin.cnote;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ListenPageBaseView
{
    protected final transient Activity activity;
    protected ViewGroup layout;

    public ListenPageBaseView(final Activity activity, View container)
    {
        this.activity = activity;
    }

    public ViewGroup getLayout()
    {
        return layout;
    }
}
