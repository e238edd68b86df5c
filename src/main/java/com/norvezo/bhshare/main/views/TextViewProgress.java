/*
 * TextView that always passes false as the changed flag to the superclass layout, whatever the
 * parent reports; otherwise it behaves as a plain TextView.
 */
package com.norvezo.bhshare.main.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewProgress extends TextView{

    public TextViewProgress(Context context) {
        super(context);
    }

    public TextViewProgress(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewProgress(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The real bounds are still passed through, so position and size update; only the changed
        // flag is forced to false.
        super.onLayout(false, left, top, right, bottom);
    }
}
