/*
 * Loading overlay built in code: a full-size layer holding a centred, half-transparent box with a
 * spinning progress image above a short white caption. show() adds the overlay to an Activity
 * window's content, and dismiss() removes it from whatever parent holds it. While it is attached
 * it consumes every touch, so the views beneath it get no input.
 */
package com.norvezo.bhshare.main.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvezo.bhshare.R;

public class BHTipDialog extends RelativeLayout {
    private RotateAnimation rotateAnim;
    private ProgressBar progressBar;
    private TextView textView;
    private Context context;

    public BHTipDialog(Context context) {
        super(context);
        this.context=context;
        initView(context);
    }

    /**
     * Used when inflated from a layout; it stores the context and builds the children as the
     * one-argument constructor does. show() needs that context, and it must be an Activity.
     */
    public BHTipDialog(Context context,@Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initView(context);
    }

    public void initView(Context context){
        // Matching the parent in both directions makes the overlay cover the whole content area,
        // and show() reuses these params.
        RelativeLayout.LayoutParams windowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(windowParams);

        LinearLayout pBlayout = new LinearLayout(context);
        pBlayout.setOrientation(LinearLayout.VERTICAL);
        pBlayout.setGravity(Gravity.CENTER|Gravity.CENTER_HORIZONTAL);
        // Sizes and margins here are raw pixels, not density-independent units, so the box looks
        // smaller on denser screens.
        LayoutParams rl = new LayoutParams(220,150);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT,getId());
        pBlayout.setLayoutParams(rl);
        addView(pBlayout);
        pBlayout.setBackgroundResource(R.drawable.bh_tip_bg);
        // An alpha of 125 out of 255 makes only the box background about half opaque; the spinner
        // and the text stay fully opaque.
        pBlayout.getBackground().setAlpha(125);

        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(30,30);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progressbar_image));
        // Pivots at the centre of the progress bar (0.5 of its own width and height). With an 800
        // ms period, infinite restart and a linear interpolator, it spins at a steady rate.
        rotateAnim = new RotateAnimation(0,360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );

        // 执行旋转动画
        rotateAnim.setDuration(800); // 旋转周期
        rotateAnim.setRepeatMode(Animation.RESTART);
        rotateAnim.setRepeatCount(Animation.INFINITE); // 设置重复次数
        rotateAnim.setInterpolator(new LinearInterpolator()); // 速度
        progressBar.setAnimation(rotateAnim);
        l.setMargins(0,80,0,0);
        progressBar.setLayoutParams(l);
        pBlayout.addView(progressBar);

        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,100);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setText("加载中....");
        textView.setTextSize(12);
        textView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        tl.setMargins(0,10,0,0);
        textView.setLayoutParams(tl);
        pBlayout.addView(textView);
    }

    /**
     * The stored context must be an Activity or the cast throws. Calling show() again before
     * dismiss() adds a view that already has a parent, which the framework rejects with an
     * exception.
     */
    public void show(){
        ((Activity)context).getWindow().addContentView(this,getLayoutParams());
    }

    public void dismiss(){
        // Does nothing when the overlay is not attached, so dismiss() may be called more than
        // once.
        if(getParent() != null){
            ((ViewGroup)getParent()).removeView(this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true without calling super marks every touch as handled and dispatches nothing
        // further, so input stops at the overlay.
        return true;
    }
}
