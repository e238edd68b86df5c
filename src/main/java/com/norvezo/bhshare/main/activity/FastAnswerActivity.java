/*
 * Runs the quick-answer race screen. onCreate reads stored user values, starts a one-second timer
 * and registers for the "RECEIVE_FAST_ANSWER_EVENT" broadcast. The timer thread only posts message
 * 100 to a main-thread handler, which increments the elapsed-second counter and redraws it as
 * HH:mm:ss. The go button posts a race response using the user and race ids held by
 * CloudLessonMessageLoop. The outcome arrives through the broadcast, which passes the formatted
 * time and a won/lost flag to FastAnsResultActivity and closes this screen. Back is blocked, and
 * onDestroy cancels the timer and unregisters the receiver.
 */
package com.norvezo.bhshare.main.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.norvezo.bhshare.main.model.bean.LessonModel;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.MyCallBack;
import com.norvezo.bhshare.utils.OkHttpUtils;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;
import okhttp3.Response;

public class FastAnswerActivity extends BaseActivity {

    private TextView timeView;
    private Button closeBt;
    private Button fastAnsGoBt;
    private Timer timer;
    /**
     * Elapsed whole seconds. Only freshTime changes it, on the main thread, and the receiver reads
     * it when building the result.
     */
    private int time = 0;
    /**
     * Created lazily by formatTime and reused for every call after that.
     */
    private DecimalFormat decimalFormat;
    /**
     * Read by the timer task before each tick; while it is true, every tick posts an update.
     */
    private Boolean isRecording = true;
    private TimerTask timerTask;
    private static final String TAG = "FastAnswerActivity";

    private SharedPreferences sharedPreferences;
    private String stuOrTeaIdStr;
    private String stuName;

    /**
     * A Handler built without a Looper binds to the constructing thread. This field is set up
     * during activity construction on the main thread, so freshTime can safely touch the views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only code 100 is acted on; any other message is ignored.
            switch (msg.what) {
                case 100:
                    freshTime();
                    break;
            }
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("RECEIVE_FAST_ANSWER_EVENT")) {
                // The isGetFastAns flag in CloudLessonMessageLoop alone picks the won or lost
                // result. Both branches send the time as counted at the moment the broadcast
                // arrives.
                if (CloudLessonMessageLoop.getInstance().isGetFastAns) {
                    Intent intent1 = new Intent(FastAnswerActivity.this, FastAnsResultActivity.class);
                    intent1.putExtra("FastAnsTime", formatTime(time));
                    intent1.putExtra("YouGet", true);
                    startActivity(intent1);
                    // Finishing here lets the result screen replace this one instead of stacking
                    // above it.
                    finish();
                } else {
                    Intent intent1 = new Intent(FastAnswerActivity.this, FastAnsResultActivity.class);
                    intent1.putExtra("FastAnsTime", formatTime(time));
                    intent1.putExtra("YouGet", false);
                    startActivity(intent1);
                    finish();
                }
            }
        }
    };

    @Override
    protected int getLayout() {
        return R.layout.activity_fast_answer;
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        ScreenAdapterTools.getInstance().loadView(getWindow().getDecorView());
        // Both values come from the "Player" preferences of the application context.
        sharedPreferences = mApplication.getSharedPreferences("Player",
                MODE_PRIVATE);

        // Falls back to "1001" when no id is stored; the name falls back to an empty string.
        stuOrTeaIdStr = sharedPreferences.getString(
                "getStuOrTeaIdString", "1001");
        stuName = sharedPreferences
                .getString("countString", "");

        initViews();
        statTime();
        // Registered after the timer starts, so a broadcast arriving at once reports "00:00:00".
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_FAST_ANSWER_EVENT"));
    }

    private void initViews() {
        timeView = findViewById(R.id.time_tv);
        closeBt = findViewById(R.id.close_bt);
        fastAnsGoBt = findViewById(R.id.fast_ans_go_bt);
        fastAnsGoBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A response is only sent while fastAnsStatus marks the race as open.
                if (CloudLessonMessageLoop.getInstance().fastAnsStatus) {
                    respondQuizRace(CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id(),
                            CloudLessonMessageLoop.getInstance().raceId);
                } else {
                    if (CloudLessonMessageLoop.getInstance().fastAnsStatus) {
                        finish();
                    }
                }
            }
        });
        closeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sends userId and raceId as form fields. The success callback does nothing, so the screen
     * changes only when the broadcast arrives. Failure and error both show the same
     * network-failure message.
     */
    private void respondQuizRace(String userId, String raceId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);
        params.put("raceId", raceId);
        OkHttpUtils.getInstance().PostWithFormData("http://api.example/api/lesson/respondQuizRace", params,
                new MyCallBack<LessonModel>() {
                    @Override
                    public void onSuccess(Response response, LessonModel model) {
                    }

                    @Override
                    public void onFailure(Request request, Exception e) {
                        showMsg("抢答失败，请检查您的网络状态！");
                    }

                    @Override
                    public void onLoadingBefore(Request request) {
                    }

                    @Override
                    public void onError(Response response) {
                        showMsg("抢答失败，请检查您的网络状态！");
                    }

                });
    }

    /**
     * TimerTask runs on the Timer's own thread, which is why it hands off to the handler instead
     * of updating views. With a 1000 ms delay and period, the first tick lands after one second
     * and shows "00:00:01".
     */
    private void statTime() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (isRecording) {
                    Message message = new Message();
                    message.what = 100;
                    handler.sendMessage(message);
                }
            }
        };
        if (timer != null) {
            timer.scheduleAtFixedRate(timerTask, 1000, 1000); //开启计时器
        }
    }


    /**
     * For the back key a hint is shown and super is skipped, so the default back handling never
     * starts and only the close button leaves the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showMsg("请点击放弃按钮退出此界面");
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cancelling the Timer stops every future run of the task.
     */
    private void stopTime() {
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is stopped and the receiver unregistered so neither can act on this destroyed
        // activity.
        stopTime();
        mActivity.unregisterReceiver(mReceiver);
    }

    /**
     * Counts one second per handler message rather than measuring clock time, so the shown time
     * depends on ticks being delivered.
     */
    private void freshTime() {
        time++;
        timeView.setText(formatTime(time));
    }

    /**
     * DecimalFormat "00" pads each part to at least two digits. For example, 3725 gives hour 1,
     * min (3725 % 3600) / 60 = 2 and sec 5, which is "01:02:05". Hours above 99 print in full, so
     * 360000 gives "100:00:00".
     */
    private String formatTime(int second) {
        if (this.decimalFormat == null) {
            this.decimalFormat = new DecimalFormat("00");
        }
        int hour = second / 3600;
        int min = (second % 3600) / 60;
        int sec = second % 60;
        return this.decimalFormat.format(hour) + ":" + this.decimalFormat.format(min) + ":" + this.decimalFormat.format(sec);
    }
}
