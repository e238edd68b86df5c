/*
 * A GridView that measures itself tall enough to show every row instead of scrolling its own
 * content.
 */
package com.norvezo.bhshare.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NoScrollGridView extends GridView {

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollGridView(Context context) {
        super(context);
    }

    public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // 高度按内容全部展开，不在自身内部滚动
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE / 4, MeasureSpec.AT_MOST);
        // AT_MOST with a large size, quartered to fit MeasureSpec's size bits, lets GridView
        // report the full height of all rows.
        super.onMeasure(widthMeasureSpec, expandSpec);

    }
}
