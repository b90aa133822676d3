/*
 * Horizontal menu row that inflates my_menu_item into itself. When built from XML, it takes its
 * icon and text from the MyAttr styleable, then applies the left-menu theme through MyTheme.
 */
package org.cydelin.cnote;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.cydelin.myclass.MyTheme;

// --------------------------------------------------------- MyMenuItem
public class MyMenuItem extends LinearLayout {
    public MyMenuItem(Context context) {
        super(context);
        initSetup(context, null);
    }

    public MyMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSetup(context, attrs);
    }

    public MyMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSetup(context, attrs);
    }

    /**
     * Index 0 of MyAttr is the image resource and index 1 is the text resource; a resource id of 0
     * means the attribute is absent.
     */
    private void initSetup(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);
        View.inflate(context, R.layout.my_menu_item, this);
        ImageView imageView = findViewById(R.id.xmlImage);
        TextView textView = findViewById(R.id.xmlTextView);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyAttr);
            imageView.setImageResource(ta.getResourceId(0, 0));
            int textRes = ta.getResourceId(1, 0);
            // The layout's own text is kept when no text attribute is given.
            if (textRes != 0) textView.setText(textRes);
            ta.recycle(); // TypedArray 回收 // R.styleable.MyAttr
        }
        imageView.refreshDrawableState();
        // Theming runs last, after content is set.
        MyTheme.setLeftMenuRoundItem(this);
    }
}
