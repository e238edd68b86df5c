/*
 * Shows a three-second countdown, then opens FastAnswerActivity and closes itself. A
 * "RECEIVE_FAST_ANSWER_EVENT" broadcast closes it early instead. The handler drives the countdown
 * by posting itself a delayed message each second. onDestroy clears those messages and unregisters
 * the receiver, so no launch or callback follows once the screen is gone.
 */
package com.norvezo.bhshare.main.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

public class TimeOutActivity extends BaseActivity {
    /**
     * Seconds left. The handler shows the value and then decrements it, so the screen reads 3, 2,
     * 1 and the launch happens on the fourth message, about three seconds after onCreate.
     */
    int             time        = 3;
    int             MSG_TIME_OUT= 100;

    private TextView textView;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(
                Message msg) {
            super.handleMessage(msg);
            if (time > 0) {
                textView.setText(time-- + "");
                handler.sendEmptyMessageDelayed(0, 1000);
            } else {
                Intent intent=new Intent(TimeOutActivity.this, FastAnswerActivity.class);
                startActivity(intent);
                finish();

            }
        }
    };
    private BroadcastReceiver mReceiver     =new BroadcastReceiver() {
        @Override
        public void onReceive(
                Context context, Intent intent) {
            if (intent.getAction() !=null&&intent.getAction().equals("RECEIVE_FAST_ANSWER_EVENT")){
                finish();
            }
        }
    };

    @Override
    protected void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_out_answer);
        ScreenAdapterTools.getInstance().loadView(getWindow().getDecorView());
        mActivity.registerReceiver(mReceiver,new IntentFilter("RECEIVE_FAST_ANSWER_EVENT"));
        textView = (TextView) findViewById(R.id.text_to_one);
        // The first tick is sent without delay. The handler never reads msg.what, so the value 100
        // has no effect on the countdown.
        handler.sendEmptyMessage(MSG_TIME_OUT);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        mActivity.unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onKeyDown(
            int keyCode, KeyEvent event) {

        // Returns false without calling super.onKeyDown, so the framework's own back handling does
        // not run and the back key cannot leave the countdown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected int getLayout() {
        return R.layout.time_out_answer;
    }

    @Override protected void initEvent() {

    }


}
