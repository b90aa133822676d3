/*
 * Extends Spinner so that, after setAlwaysRunSelected(true), choosing the position that is already
 * selected still notifies the OnItemSelectedListener. Both setSelection overloads check whether
 * the requested position equals the current one before delegating to Spinner. In that case they
 * call the listener themselves with this spinner, the selected view, the position and the item id.
 * While the flag is false, both overloads simply delegate.
 */
package org.cydelin.myclass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MySpinner extends Spinner {

    public MySpinner(Context context) {
        super(context);
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * False by default, so the spinner acts like a plain Spinner until setAlwaysRunSelected(true)
     * is called.
     */
    private boolean mAlwaysRunSelected = false;
    
    public void setAlwaysRunSelected(boolean runSelected) {
            mAlwaysRunSelected = runSelected;
    }
    
    @Override
    public void setSelection(int position, boolean animate) {
        if (mAlwaysRunSelected) {
            // Compared before super.setSelection updates the current position; compared afterwards
            // it would always be true.
            boolean sameSelected = position == getSelectedItemPosition();
            super.setSelection(position, animate);
            // A real change of position is left to Spinner's own notification, so the listener is
            // not called twice.
            if (sameSelected) {
                // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
                if (getOnItemSelectedListener() != null) {
                    getOnItemSelectedListener().onItemSelected(
                        this,
                        getSelectedView(), 
                        position,
                        getSelectedItemId());
                }
            }           
        }
        else {
            super.setSelection(position, animate);
        }
    }
    
    @Override
    public void setSelection(int position) {
        if (mAlwaysRunSelected) {
            boolean sameSelected = position == getSelectedItemPosition();
            super.setSelection(position);
            if (sameSelected) {
                // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
                if (getOnItemSelectedListener() != null) {
                    getOnItemSelectedListener().onItemSelected(
                        this,
                        getSelectedView(), 
                        position,
                        getSelectedItemId());
                }
            }           
        }       
        else {
                super.setSelection(position);
        }
    }   

}
