// Stand-in for the KeyboardChangeListener library (com.yescpu.keyboardchangelib): reports soft keyboard show/hide from the decor view's visible frame.
package com.yescpu.keyboardchangelib;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardListener {
        void onKeyboardChange(boolean isShow, int keyboardHeight);
    }

    private final View decorView;
    private KeyboardListener listener;
    private boolean lastShow = false;
    private int lastHeight = 0;

    public static KeyboardChangeListener create(Activity activity) {
        return new KeyboardChangeListener(activity);
    }

    private KeyboardChangeListener(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        int rootHeight = decorView.getRootView().getHeight();
        int diff = Math.max(0, rootHeight - visible.bottom);
        // A difference above a quarter of the window is the keyboard; smaller ones are system bars.
        boolean isShow = rootHeight > 0 && diff > rootHeight / 4;
        int height = isShow ? diff : 0;
        if (isShow == lastShow && height == lastHeight) {
            return;
        }
        lastShow = isShow;
        lastHeight = height;
        if (listener != null) {
            listener.onKeyboardChange(isShow, height);
        }
    }
}
