package org.cydelin.share;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's TextView (topic bar titles and menu texts); AxTools.setTextViewSize sizes it.
 */
public class AxTextView extends TextView {

    public AxTextView(Context context) {
        super(context);
    }

    public AxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AxTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
