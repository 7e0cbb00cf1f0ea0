// Stand-in for the SpinKit library, which is not served: a ProgressBar whose indeterminate drawable is a SpinnerDrawable that setColor recolours.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import unnamed.SpinnerDrawable;

public class SpinKitView extends ProgressBar {

    private int color = 0xFFFFFFFF;

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
        // A SpinnerDrawable is always used here: the SpinKit_Style and SpinKit_Color attributes
        // that the library's SpinKitView reads from attrs are ignored.
        SpinnerDrawable spinner = new SpinnerDrawable();
        spinner.setColor(color);
        setIndeterminateDrawable(spinner);
    }

    /** Recolours the indeterminate drawable when it is a SpinnerDrawable. */
    public void setColor(int color) {
        this.color = color;
        Drawable d = getIndeterminateDrawable();
        if (d instanceof SpinnerDrawable) {
            ((SpinnerDrawable) d).setColor(color);
        }
        invalidate();
    }

    /** The last colour given to setColor. */
    public int getColor() {
        return color;
    }
}
