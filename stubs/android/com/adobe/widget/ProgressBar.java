/*
 * Stand-in for the outside progress bar widget: the framework ProgressBar, styled by the app
 * theme's progressBarStyle.
 */
package com.adobe.widget;

import android.content.Context;
import android.util.AttributeSet;

import pl.evdedex.kuchnia.google.play.R;

public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context) {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.progressBarStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
