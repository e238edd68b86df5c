/*
 * Runs the teacher's in-class screen, with tabs for slide control and for student barrage
 * messages. onCreate takes a partial wake lock. initView then finds the views, adds both fragments
 * to the frame in one transaction and opens the barrage tab. It also fills the course and teacher
 * names from MQTTMessageLoop's status for the current class id. Tab switching goes through
 * selectFragment, which hides every fragment, restyles the tabs with selectPage and shows the
 * chosen one; onDestroy releases the wake lock.
 */
package com.norvezo.bhshare.main.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.norvezo.bhshare.main.fragment.PPTControlFragment;
import com.norvezo.bhshare.main.fragment.StudentBarrageFragment;
import com.norvezo.bhshare.main.model.bean.ClassStatus;
import com.norvezo.bhshare.utils.mqtt.MQTTMessageLoop;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

public class ClassNowTeacherActivity extends BaseActivity implements View.OnClickListener {


    private ImageView classNowTeacherBack;
    private TextView classNameTv;
    private TextView teacherNameTv;
    private TextView pptControlTv;
    private TextView studentBarrageTv;
    private View pptControlBottom;
    private View studentBarrageBottom;

    private FrameLayout frameLayout;
    private PPTControlFragment pptControlFragment;
    private StudentBarrageFragment studentBarrageFragment;
    private PowerManager.WakeLock wakeLock;


    @Override
    protected int getLayout() {
        return R.layout.activity_class_now_teacher;
    }

    @Override
    protected void initEvent() {

    }

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAdapterTools.getInstance().loadView(getWindow().getDecorView());
        initService();
        initView();
        initListener();
    }

    /**
     * Takes a partial wake lock so the CPU keeps running while the screen is off. It is released
     * in onDestroy.
     */
    @SuppressLint("InvalidWakeLockTag")
    private void initService() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyTag");
        wakeLock.acquire();
    }

    /**
     * On Lollipop and later, content is laid out under a transparent status bar. On KitKat the
     * status bar is made translucent instead, and older versions are left as they are.
     */
    private void statusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void initListener() {
        classNowTeacherBack.setOnClickListener(this);
        pptControlTv.setOnClickListener(this);
        studentBarrageTv.setOnClickListener(this);
    }

    private void initView() {
        // 标题栏
        classNowTeacherBack = (ImageView) findViewById(R.id.classNowTeacherBack);
        classNameTv = (TextView) findViewById(R.id.classNameTv);
        teacherNameTv = (TextView) findViewById(R.id.teacherNameTv);
        // 标签页
        pptControlTv = (TextView) findViewById(R.id.pptControlTv);
        studentBarrageTv = (TextView) findViewById(R.id.studentBarrageTv);
        // 标签页下划线
        pptControlBottom = findViewById(R.id.pptControlBottom);
        studentBarrageBottom = findViewById(R.id.studentBarrageBottom);

        // 帧布局，该布局在activity_class_now_teacher.xml中布局
        pptControlFragment = new PPTControlFragment();
        studentBarrageFragment = new StudentBarrageFragment();
        // 根据填充的帧布局
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Both fragments are added in one transaction. The selectFragment call below then hides
        // the slide-control one, leaving only the barrage fragment visible.
        transaction.add(R.id.frameLayout, pptControlFragment);
        transaction.add(R.id.frameLayout, studentBarrageFragment);
        transaction.commit();

        // 当前加载老师应该为弹幕的加载
        selectFragment(2);

        //获取当前课程，获取课程名称
        ClassStatus currentServerStatus = MQTTMessageLoop.me().classMap.get(MQTTMessageLoop.me().currentClassId);
        classNameTv.setText(currentServerStatus == null ? "null" : currentServerStatus.getCourseName());

        //获取老师的名称
        teacherNameTv.setText(currentServerStatus == null ? "null" : currentServerStatus.getTeacherName());
    }

    // 选择Fragment
    private void selectFragment(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        hidtFragment(transaction);
        switch (index) {
            case 1:
                selectPage(1);
                if (pptControlFragment == null) {
                    pptControlFragment = new PPTControlFragment();
                    transaction.add(R.id.frameLayout, pptControlFragment);
                } else {
                    transaction.show(pptControlFragment);
                }
                break;
            case 2:
                selectPage(2);
                if (studentBarrageFragment == null) {
                    studentBarrageFragment = new StudentBarrageFragment();
                    transaction.add(R.id.frameLayout, studentBarrageFragment);
                } else {
                    transaction.show(studentBarrageFragment);
                }
                break;
        }
        transaction.commit();
    }

    // 选择页面是哪一个
    @SuppressLint("ResourceType")
    private void selectPage(int index) {
        switch (index) {
            case 1:
                pptControlTv.setTextColor(getResources().getColor(R.color.black));
                studentBarrageTv.setTextColor(getResources().getColor(R.color.ADADAD));
                pptControlBottom.setVisibility(View.VISIBLE);
                studentBarrageBottom.setVisibility(View.GONE);
                break;
            case 2:
                pptControlTv.setTextColor(getResources().getColor(R.color.ADADAD));
                studentBarrageTv.setTextColor(getResources().getColor(R.color.black));
                pptControlBottom.setVisibility(View.GONE);
                studentBarrageBottom.setVisibility(View.VISIBLE);
                break;
        }
    }

    // 隐藏Fragment
    private void hidtFragment(FragmentTransaction transaction) {
        if (pptControlFragment != null) {
            transaction.hide(pptControlFragment);
        }
        if (studentBarrageFragment != null) {
            transaction.hide(studentBarrageFragment);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.classNowTeacherBack:
                finish();
                break;
            case R.id.pptControlTv:
                pptControlTv.setTextColor(getResources().getColor(R.color.fast_ans));
                studentBarrageTv.setTextColor(getResources().getColor(R.color.colorPrimary));
                selectFragment(1);
                break;
            case R.id.studentBarrageTv:
                studentBarrageTv.setTextColor(getResources().getColor(R.color.fast_ans));
                selectFragment(2);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the hold taken in initService.
        wakeLock.release();
    }
}
