/*
 * Checkbox preference whose row view is recoloured by MyTheme.changePreferenceColor each time it
 * is bound.
 */
package org.cydelin.myclass;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

public class MyCheckBoxPreference extends CheckBoxPreference {

    public MyCheckBoxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(final View view) {
        // Recolouring runs after the superclass has filled in the row.
        super.onBindView(view);
        MyTheme.changePreferenceColor(view);
    }

}
