/*
 * GridView that measures itself at the full height of all its rows instead of the height it is
 * offered, so a scrolling parent can show every row.
 */
package com.norvezo.bhshare.main.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/*
        自定义GridView，解决ScrollView里面嵌套GridView只显示一行的问题。
 */
public class NoScrollGridView extends GridView{

        public  NoScrollGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public  NoScrollGridView(Context context) {
            super(context);
        }

        public  NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public  void  onMeasure( int  widthMeasureSpec,  int  heightMeasureSpec) {
            // The top two bits of a MeasureSpec hold the mode, so MAX_VALUE >> 2 is about the
            // largest size it can carry. With AT_MOST the grid takes as much height as its rows
            // need.
            int  expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>> 2 ,
                    MeasureSpec.AT_MOST );

            super .onMeasure(widthMeasureSpec, expandSpec);
        }
}
