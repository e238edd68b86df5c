/*
 * Base for the app's activities. onCreate stores the activity, itself as a context, the
 * application context and the Application in protected fields. It then inflates the subclass
 * layout and hands over to initEvent for view lookups and listeners. Subclasses supply only a
 * layout id and initEvent, and can use showMsg for short toasts.
 */
package com.norvezo.bhshare.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Sets the shared fields and inflates getLayout() before initEvent(). Several subclasses never call
 * setContentView themselves and look up views right after super.onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Activity mActivity;
    protected Context mContext;
    protected Context appContext;
    protected Application mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mContext = this;
        appContext = getApplicationContext();
        mApplication = getApplication();
        setContentView(getLayout());
        initEvent();
    }

    protected abstract int getLayout();

    protected abstract void initEvent();

    // 竖屏
    public void setOrientation() {
        // Portrait is requested only when this is called, not in onCreate, so each activity that
        // wants it must call it itself.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
