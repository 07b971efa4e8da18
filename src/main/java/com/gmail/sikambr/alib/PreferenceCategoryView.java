/*
 * A TextView whose one- and two-argument constructors apply the platform list separator text style
 * by default, so it looks like a preference category title.
 */
package com.gmail.sikambr.alib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PreferenceCategoryView extends TextView {

    public PreferenceCategoryView(Context context) {
        super(context, null, android.R.attr.listSeparatorTextViewStyle);
    }

    public PreferenceCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.listSeparatorTextViewStyle);
    }

    public PreferenceCategoryView(Context context, AttributeSet attrs,
                                  int defStyle) {
        // An explicit defStyle replaces the list separator style.
        super(context, attrs, defStyle);
    }

}
