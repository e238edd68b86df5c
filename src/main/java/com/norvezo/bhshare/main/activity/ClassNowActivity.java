/*
 * Runs a student's view of one lesson, with two tabs: the live class and the lesson report.
 * onCreate reads the lesson id and a current-or-history flag from the intent, builds the views,
 * opens the matching tab, then fetches the lesson. A successful fetch stores it in the shared
 * CloudLessonMessageLoop singleton. When a user is known there, it then fetches that user's group,
 * which puts a group notice at the head of the shared message list and asks both fragments to
 * refresh. A partial wake lock and a broadcast receiver are held from onCreate until onDestroy,
 * and the receiver closes the screen when a class-down broadcast arrives.
 */
package com.norvezo.bhshare.main.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.norvezo.bhshare.main.fragment.CurrentClassFragment;
import com.norvezo.bhshare.main.fragment.LessonReportFragment;
import com.norvezo.bhshare.main.model.bean.ClassNowDates;
import com.norvezo.bhshare.main.model.bean.LessonModel;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.Density;
import com.norvezo.bhshare.utils.MyCallBack;
import com.norvezo.bhshare.utils.OkHttpUtils;
import com.downloader.PRDownloader;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassNowActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = ClassNowActivity.class.getSimpleName();
    private Button backNow;
    private TextView classNow;
    /**
     * The fragment now visible in the content frame. switchFragment hides it before showing
     * another, so initFragment must set it before any tab click.
     */
    private Fragment currentFgm;
    private Fragment currentClassFgm;
    private Fragment classReportFgm;
    private TextView currentClassTV;
    private TextView classReportTV;
    private View currentClassView;
    private View classReportView;

    /**
     * Lesson id from the intent. getStringExtra yields null when the extra is missing, and that
     * null is then passed on to getLessonById.
     */
    public String classId = "";
    /**
     * False opens the report tab and locks the live tab; the intent default is true.
     */
    private boolean isCurrLesson;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected int getLayout() {
        return R.layout.activity_class_now;
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_now);
        ScreenAdapterTools.getInstance().loadView(getWindow().getDecorView());

        PRDownloader.initialize(getApplicationContext());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setOrientation();
        initService();
        // initViews must run before initFragment, which reads the fragment and tab fields it
        // creates. classId must be read before getLessonById uses it.
        initViews();
        classId = getIntent().getStringExtra("classId");
        isCurrLesson = getIntent().getBooleanExtra("isCurrLesson", true);
        initFragment();
        getLessonById(classId);

        // Registered for the lifetime of the screen and unregistered in onDestroy.
        this.registerReceiver(receiver, new IntentFilter("RECEIVE_CLASS_DOWN"));

    }

    /**
     * Closes the screen when the class-down broadcast arrives; the outer test skips intents with
     * no action.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("RECEIVE_CLASS_DOWN")) {
                    ClassNowActivity.this.finish();
                }
            }
        }
    };

    /**
     * Only the starting fragment is added here; the other is added the first time switchFragment
     * targets it. For a history lesson the live tab is disabled, so its click listener never fires
     * and the user stays on the report.
     */
    private void initFragment() {
        if (!isCurrLesson) {
            //历史课堂

            currentFgm = classReportFgm;

            currentClassTV.setEnabled(false);
            currentClassTV.setTextColor(Color.parseColor("#999999"));
            classReportTV.setTextColor(Color.parseColor("#333333"));

            currentClassView.setVisibility(View.GONE);
            classReportView.setVisibility(View.VISIBLE);

        } else {

            //当前课堂

            currentFgm = currentClassFgm;

            currentClassTV.setEnabled(true);

            currentClassTV.setTextColor(Color.parseColor("#333333"));
            classReportTV.setTextColor(Color.parseColor("#999999"));

            currentClassView.setVisibility(View.VISIBLE);
            classReportView.setVisibility(View.GONE);
        }

        getSupportFragmentManager().beginTransaction().add(R.id.class_content, currentFgm)
                .show(currentFgm).commit();
    }

    @SuppressLint("InvalidWakeLockTag")
    private void initService() {
        // The partial wake lock keeps the CPU running while the screen is off and is held until
        // onDestroy. With no PowerManager the lock stays null and onDestroy skips the release.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyTag");
            wakeLock.acquire();
        }
    }

    /**
     * Posts the lesson id as form data. A status other than 0 shows the server message. Status 0
     * stores the lesson, shows its title and, only if a user model is already stored, chains into
     * getGroupByUserId. Error and failure callbacks do nothing, so a failed fetch leaves the title
     * unchanged and makes no group request.
     */
    public void getLessonById(final String classId) {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("lessonId", classId);

        OkHttpUtils.getInstance().PostWithFormData("http://server.example/api/lesson/getLessonById", paramsMap, new MyCallBack<LessonModel>() {
            @Override
            public void onLoadingBefore(Request request) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onSuccess(Response response, LessonModel lessonModel) {

                if (lessonModel.getStatus() != 0) {
                    showMsg(lessonModel.getMessage());
                } else {
                    // Stored before the group request because getGroupByUserId reads the teacher
                    // name from this lesson data.
                    CloudLessonMessageLoop.getInstance().setLessonData(lessonModel);

                    classNow.setText(lessonModel.getData().getTitle());

                    if (CloudLessonMessageLoop.getInstance().getUserModel() != null) {
                        getGroupByUserId(CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id(), classId);
                    }
                }


            }


            @Override
            public void onError(Response response) {

            }

            @Override
            public void onFailure(Request request, Exception e) {

            }
        });
    }

    /**
     * Posts user and lesson ids and expects JSON whose data object holds id, name, lessonId and
     * optionally code. These are read with getString, so a missing one throws JSONException, which
     * is only printed. If name or lessonId is missing after an old notice was taken out, that
     * notice is left out of the list. The fragments below are still refreshed either way.
     */
    public void getGroupByUserId(String userId, String classId) {

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("userId", userId);
        paramsMap.put("lessonId", classId);

        OkHttpUtils.getInstance().PostWithFormData("http://server.example/api/lessonGroup/getGroupByUserId", paramsMap, new MyCallBack<String>() {
            @Override
            public void onLoadingBefore(Request request) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onSuccess(Response response, String groupModel) {

                try {
                    JSONObject jsStr = new JSONObject(groupModel);

                    JSONObject data = jsStr.getJSONObject("data");

                    CloudLessonMessageLoop.getInstance().groupId = data.getString("id");

                    if (data.has("code")) {
                        // Without a code in the response, groupCode keeps whatever value it held
                        // before.
                        CloudLessonMessageLoop.getInstance().groupCode = data.getString("code");
                    }


                    ClassNowDates nowDates;

                    // Assumes the list holds ClassNowDates. A group notice at the head is taken out,
                    // rewritten and put back at index 0, so repeated calls replace it instead of
                    // adding another notice; any other head message stays behind the new notice.
                    if (CloudLessonMessageLoop.getInstance().getClassMsgList().size() > 0
                            && String.valueOf(CloudLessonMessageLoop.getInstance().getClassMsgList().get(0).getMsgTitle()).startsWith("当前所在小组: ")) {
                        nowDates = CloudLessonMessageLoop.getInstance().getClassMsgList().get(0);
                        CloudLessonMessageLoop.getInstance().getClassMsgList().remove(0);
                    } else {
                        nowDates = new ClassNowDates();
                    }


                    nowDates.setName(CloudLessonMessageLoop.getInstance().getLessonData().getData().getTeacherName());
                    nowDates.setClassId(data.getString("lessonId"));
                    nowDates.setMsgTitle("当前所在小组: " + data.getString("name"));
                    nowDates.setTeacherMsg(true);
                    nowDates.setTime(ClassNowDates.timeMinute(String.valueOf(System.currentTimeMillis())));
                    nowDates.setMsgType("MSG_TYPE_BARRAGE_STATUS_FROM_TEACHER");

                    //自己加入小组提示消息
                    CloudLessonMessageLoop.getInstance().getClassMsgList().add(0, nowDates);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after the try block, so it happens even when parsing failed. Each fragment
                // is told it was just shown, so it can reload from the shared data.
                if (currentClassFgm != null) {
                    currentClassFgm.onHiddenChanged(false);
                }
                if (classReportFgm != null) {
                    classReportFgm.onHiddenChanged(false);
                }
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onError(Response response) {
                // The empty-string prefix turns a null status message into the text null.
                showMsg("" + response.message());
            }

            @Override
            public void onFailure(Request request, Exception e) {

            }
        });
    }

    /**
     * Both fragments are created here, before initFragment or switchFragment use them; only the
     * two tab labels are wired to this activity's onClick.
     */
    private void initViews() {
        currentClassFgm = new CurrentClassFragment();
        classReportFgm = new LessonReportFragment();

        classNow = (TextView) findViewById(R.id.class_name_now);
        backNow = (Button) findViewById(R.id.back_class);

        backNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClassNowActivity.this.finish();
            }
        });

        currentClassTV = (TextView) findViewById(R.id.current_class_tv);
        currentClassTV.setOnClickListener(this);

        classReportTV = (TextView) findViewById(R.id.class_report_tv);
        classReportTV.setOnClickListener(this);

        currentClassView = findViewById(R.id.current_class_view);
        classReportView = findViewById(R.id.report_class_view);
    }

    @Override
    public void onClick(View v) {
        // Any click other than the report tab maps to tab 1. Only the two tab labels use this
        // listener, so that means the live tab.
        switchTab(v.getId() == R.id.class_report_tv ? 2 : 1);
    }

    /**
     * 1 shows the live class and 2 the report. Each case colors its own tab dark and the other
     * grey, and moves the underline; any other position does nothing.
     */
    public void switchTab(int position) {
        switch (position) {

            case 1:
                switchFragment(currentClassFgm);

                currentClassTV.setTextColor(Color.parseColor("#333333"));
                classReportTV.setTextColor(Color.parseColor("#999999"));

                currentClassView.setVisibility(View.VISIBLE);
                classReportView.setVisibility(View.GONE);
                break;

            case 2:
                switchFragment(classReportFgm);

                currentClassTV.setTextColor(Color.parseColor("#999999"));
                classReportTV.setTextColor(Color.parseColor("#333333"));

                currentClassView.setVisibility(View.GONE);
                classReportView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hides the visible fragment and shows the target, adding it to the content frame on first
     * use. Hiding the target before showing it means a click on the tab already open still ends
     * with that fragment visible. currentFgm is updated so the next switch hides the right one.
     */
    private void switchFragment(Fragment targetFgm) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (!targetFgm.isAdded()) {
            transaction.hide(currentFgm).add(R.id.class_content, targetFgm)
                    .hide(targetFgm).show(targetFgm).commit();
        } else {
            transaction.hide(currentFgm).hide(targetFgm).show(targetFgm).commit();
        }

        currentFgm = targetFgm;
    }


    @Override
    protected void onDestroy() {
        // Releases what onCreate took: the receiver registration and, if it was acquired, the wake
        // lock.
        super.onDestroy();
        this.unregisterReceiver(receiver);
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    @Override
    public void setOrientation() {
        // Delegates orientation setup to Density with the height argument; onCreate calls it
        // before the views are looked up.
        Density.setOrientation(this, "height");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
