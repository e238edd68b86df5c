/*
 * Shows the result of a quick-answer race. The elapsed-time text and a won/lost flag arrive as
 * intent extras from FastAnswerActivity. The image switches between a won and a lost drawable, and
 * a loss also replaces the headline text. The screen closes on its close button or when another
 * "RECEIVE_FAST_ANSWER_EVENT" broadcast arrives. The receiver registered in onCreate is
 * unregistered in onDestroy, so the two calls must stay paired.
 */
package com.norvezo.bhshare.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

public class FastAnsResultActivity extends BaseActivity {

    /**
     * Any later race broadcast simply finishes this screen, whatever the race outcome.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is null-checked first because an intent may carry no action.
            if (intent.getAction() != null && intent.getAction().equals("RECEIVE_FAST_ANSWER_EVENT")) {
               finish();
            }
        }
    };

    @Override
    protected int getLayout() {
        return R.layout.activity_fast_ans_result;
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        ScreenAdapterTools.getInstance().loadView(getWindow().getDecorView());
        // Registered through mActivity, so onDestroy must unregister through the same context.
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_FAST_ANSWER_EVENT"));
        // FastAnsTime is the HH:mm:ss text built by FastAnswerActivity.formatTime. YouGet defaults
        // to false, so a missing extra shows the lost state.
        String fastAnsTime = getIntent().getStringExtra("FastAnsTime");
        boolean youGet = getIntent().getBooleanExtra("YouGet",false);
        TextView timeTv = findViewById(R.id.time_tv);
        timeTv.setText(fastAnsTime);

        TextView textShowFastAns = findViewById(R.id.text_show_fast_ans);
        RelativeLayout fastAnsOkOrNo = findViewById(R.id.fast_ans_ok_or_not);
        ImageView fastImg = findViewById(R.id.fast_img);
        Button closeBt = findViewById(R.id.close_result_bt);
        closeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Only the lost branch changes the text; the won case keeps the layout's own text.
        if (youGet){
            fastImg.setBackgroundResource(R.drawable.fast_ans_ok);
        }else{
            fastImg.setBackgroundResource(R.drawable.fast_ans_no);
            textShowFastAns.setText("很遗憾，慢了一步");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering twice, or without a matching register, would throw, so this relies on
        // onCreate having reached its registration.
        mActivity.unregisterReceiver(mReceiver);
    }
}
