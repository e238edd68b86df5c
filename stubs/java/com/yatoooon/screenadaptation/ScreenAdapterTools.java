// Stand-in for the ScreenAdaptation library (com.yatoooon.screenadaptation): scales a view tree to the screen width.
package com.yatoooon.screenadaptation;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class ScreenAdapterTools {

    /**
     * The design width is fixed at 1080 here, while the library reads it and related settings from
     * the app's manifest metadata.
     */
    private static final float DESIGN_WIDTH = 1080f;
    private static ScreenAdapterTools instance;

    // Views already scaled, so a second loadView on the same tree leaves them alone.
    private final Set<View> scaled = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    public static ScreenAdapterTools getInstance() {
        if (instance == null) {
            instance = new ScreenAdapterTools();
        }
        return instance;
    }

    public void loadView(View view) {
        float factor = view.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH;
        scale(view, factor);
    }

    private void scale(View view, float f) {
        if (scaled.add(view)) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                if (lp.width > 0) lp.width = px(lp.width, f);
                if (lp.height > 0) lp.height = px(lp.height, f);
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.setMargins(px(mlp.leftMargin, f), px(mlp.topMargin, f), px(mlp.rightMargin, f), px(mlp.bottomMargin, f));
                    if (mlp.isMarginRelative()) {
                        mlp.setMarginStart(px(mlp.getMarginStart(), f));
                        mlp.setMarginEnd(px(mlp.getMarginEnd(), f));
                    }
                }
                view.setLayoutParams(lp);
            }
            view.setPaddingRelative(px(view.getPaddingStart(), f), px(view.getPaddingTop(), f),
                    px(view.getPaddingEnd(), f), px(view.getPaddingBottom(), f));
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * f);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scale(group.getChildAt(i), f);
            }
        }
    }

    private static int px(int value, float f) {
        if (value <= 0) {
            return value;
        }
        return Math.max(1, Math.round(value * f));
    }
}
