/*
 * Hosts the main tabbed screen. onCreate checks for a stored user, restores or creates the home,
 * mine and class fragments stacked in one container, holds a partial wake lock, wires the tab
 * buttons, creates notification channels and starts messaging. Messaging start-up registers the
 * race broadcast, initialises both message loops and fetches config to pick the MQTT broker. While
 * the screen is alive, race broadcasts open FastAnswerActivity, and EventBus stream-URL events are
 * stored. onDestroy reverses the registrations, disconnects both MQTT clients and releases the
 * wake lock.
 */
package com.norvezo.bhshare.main.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.norvezo.bhshare.main.fragment.ClassFragment;
import com.norvezo.bhshare.main.fragment.HomeFragment;
import com.norvezo.bhshare.main.fragment.MineFragment;
import com.norvezo.bhshare.main.fragment.TeacherFragment;
import com.norvezo.bhshare.main.model.bean.GetConfigResponse;
import com.norvezo.bhshare.main.model.bean.UserModel;
import com.norvezo.bhshare.main.model.event.EventRtmpUrl;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.Density;
import com.norvezo.bhshare.utils.GlobalData;
import com.norvezo.bhshare.utils.MyCallBack;
import com.norvezo.bhshare.utils.OkHttpUtils;
import com.norvezo.bhshare.utils.PermissionUtils;
import com.norvezo.bhshare.utils.PreferenceUtils;
import com.norvezo.bhshare.utils.cloudLessonMqtt.MQTTClient;
import com.norvezo.bhshare.utils.mqtt.MQTTMessageLoop;
import com.google.gson.Gson;

import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LancherActivity extends BaseActivity implements View.OnClickListener {

    private Fragment homeFgm,teacherFgm, mineFgm;
    /**
     * Kept as ClassFragment because the restored fragment is cast to that type in checkFragment.
     */
    private ClassFragment classFgm;

    private ImageView pushoFlow_tab_img, my_tab_img, class_tab_img;

    /**
     * Acquired in initService without a timeout and held until onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Double-back flag: the first back press sets it, and mHandler clears it two seconds later.
     */
    boolean isExit;

    private RelativeLayout pushFlow_tab_content,my_tab_content,messageContentRl;

    private ServiceConnection conn = null;

    private static final String TAG = "LancherActivity";

    /**
     * Any message clears isExit; exit() is the only sender, with a 2000 ms delay.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };


    /**
     * Opens the race screen only when the race is open and PermissionUtils.isBackground returns
     * false. Otherwise the broadcast is dropped.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null && intent.getAction().equals("RECEIVE_FAST_ANSWER_EVENT")) {
                if (CloudLessonMessageLoop.getInstance().fastAnsStatus) {
                    if (!PermissionUtils.isBackground(mContext)) {
                        Intent intent1 = new Intent(mContext, FastAnswerActivity.class);
                        startActivity(intent1);
                    }
                }
            }
        }
    };

    @Override
    protected int getLayout() {
        return R.layout.activity_lancher;
    }

    @Override
    protected void initEvent() {

    }

    /**
     * checkLogin starts LoginActivity when no user is stored, but this method does not return
     * early. The remaining setup therefore still runs in that case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkLogin();
        checkFragment(savedInstanceState);
        initService();
        setOrientation();
        initView();
        checkVersion();
        initMessage();
        // Paired with the unregister in onDestroy; onMessageEventRtmpUrl is the subscriber.
        EventBus.getDefault().register(this);
    }

    /**
     * The receiver is registered and both message loops are prepared before getConfig. Its
     * callbacks then initialise MQTTClient with mContext.
     */
    private void initMessage(){
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_FAST_ANSWER_EVENT"));
        MQTTMessageLoop.me().init(this);
        CloudLessonMessageLoop.getInstance().setAppContext(getApplicationContext());

        getConfig();
    }

    private void getConfig() {
        OkHttpUtils.getInstance().PostWithFormData("http://api.example/api/sys/getConfig", null,
                new MyCallBack<GetConfigResponse>() {
                    @Override
                    public void onSuccess(Response response, GetConfigResponse mGetConfigResponse) {
                        Log.d(TAG, "onSuccess请求成功: "+ JSON.toJSONString(mGetConfigResponse));
                        if (mGetConfigResponse.getStatus() == 0) {
                            String urlStr = mGetConfigResponse.getData().getMqttTCPUrl();
                            if (urlStr.contains("?")){
                                urlStr = urlStr.split("\\?")[0].replace("tcp://","");
                            }else {
                                urlStr = urlStr.replace("tcp://","");
                            }
                            Log.d(TAG, "onSuccess请求成功11: "+ urlStr);
                            MQTTClient.me().init(mContext, urlStr);
                            // Returning here keeps the fallback initialisation below from running
                            // after a successful one.
                            return;
                        }
                        MQTTClient.me().init(mContext, "api.example:1883");
                    }

                    @Override
                    public void onFailure(Request request, Exception e) {
                        MQTTClient.me().init(mContext, "api.example:1883");
                    }

                    @Override
                    public void onLoadingBefore(Request request) {
                    }

                    @Override
                    public void onError(Response response) {
                        MQTTClient.me().init(mContext, "api.example:1883");
                    }
                });
    }

    /**
     * On recreation the fragment manager has already re-attached the fragments, so only their
     * references are read back, using the keys written in onSaveInstanceState. Adding them again
     * would stack duplicate copies in the container.
     */
    private void checkFragment(Bundle savedInstanceState){
        if(null != savedInstanceState) {
            homeFgm = getSupportFragmentManager().getFragment(savedInstanceState, "home");
            mineFgm = getSupportFragmentManager().getFragment(savedInstanceState, "mine");
            classFgm = (ClassFragment)getSupportFragmentManager().getFragment(savedInstanceState, "class");
        } else {
            initFragment();
        }
    }

    /**
     * Notification channels exist only from API 26. "chat" is created with high importance and
     * "subscribe" with default importance.
     */
    private void checkVersion(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel("chat", "聊天消息",
                    NotificationManager.IMPORTANCE_HIGH);
            createNotificationChannel("subscribe", "订阅消息",
                    NotificationManager.IMPORTANCE_DEFAULT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Test onStart: ");
    }

    /**
     * The user is stored as Gson JSON under "NewUserModel"; an empty or missing value counts as
     * logged out.
     */
    private void checkLogin(){
        String json = PreferenceUtils.getString(this, "NewUserModel", "");
        if (TextUtils.isEmpty(json)) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            overridePendingTransition(0,0);
        }else {
            Gson gson = new Gson();
            UserModel userModel = gson.fromJson(json, UserModel.class);
            CloudLessonMessageLoop.getInstance().setUserModel(userModel);
        }
    }

    /**
     * A partial wake lock keeps the CPU running while the screen is off.
     */
    @SuppressLint("InvalidWakeLockTag")
    private void initService(){
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyTag");
            wakeLock.acquire();
        }
    }

    /**
     * The starting tab images mark home as selected, which matches initFragment showing homeFgm.
     */
    private void initView(){
        teacherFgm = new TeacherFragment();
        pushFlow_tab_content = (RelativeLayout) findViewById(R.id.pushFlow_content_rl);
        pushFlow_tab_content.setOnClickListener(this);
        my_tab_content = (RelativeLayout) findViewById(R.id.base_setting_content);
        my_tab_content.setOnClickListener(this);
        messageContentRl = findViewById(R.id.message_content_rl);
        messageContentRl.setOnClickListener(this);
        pushoFlow_tab_img = (ImageView) findViewById(R.id.base_pushFlow);
        my_tab_img =  (ImageView) findViewById(R.id.base_setting);
        pushoFlow_tab_img.setBackgroundResource(R.drawable.tab_push_se);
        my_tab_img.setBackgroundResource(R.drawable.tab_my_de);
        class_tab_img = (ImageView)findViewById(R.id.base_message);
        class_tab_img.setBackgroundResource(R.drawable.picture_default);
    }

    /**
     * All three fragments go into one container in a single transaction, with only home visible.
     * Tab switches after that just toggle visibility, so each fragment keeps its state.
     */
    private void initFragment(){
        if(homeFgm == null) {
            homeFgm = new HomeFragment();
        }
        if(mineFgm == null){
            mineFgm = new MineFragment();
        }

        if (classFgm == null) {
            classFgm = new ClassFragment();
        }


        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content, homeFgm).show(homeFgm);
        ft.add(R.id.content, classFgm).hide(classFgm);
        ft.add(R.id.content, mineFgm).hide(mineFgm);
        ft.commit();
    }

    /**
     * 退出操作
     */
    public void exit() {
        // A second back press within the 2000 ms window brings the launcher home screen forward,
        // then System.exit(0) ends the whole process.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            System.exit(0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back always routes to exit() and skips super, so the default back handling does not run.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exit();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides every existing fragment, then shows the chosen one, adding it first if it is not yet
     * attached. Values map as 1 home, 2 mine, 3 class.
     */
    private void switchFragment(int current){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if(homeFgm != null) {
            ft.hide(homeFgm);
        }
        if(mineFgm != null){
            ft.hide(mineFgm);
        }

        if(classFgm != null){
            ft.hide(classFgm);
        }

        Fragment fgm=null;
        switch (current){
            case 1:
                fgm = homeFgm;
                break;
            case 2:
                fgm = mineFgm;
                break;
            case 3:
                fgm = classFgm;
                break;
        }
        if (!fgm.isAdded()) {
            ft.add(R.id.content, fgm).show(fgm).commit();
        } else {
            ft.show(fgm).commit();
        }
    }

    /**
     * Stores each existing fragment under the same keys that checkFragment reads back, before
     * super saves the rest of the state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState){
        if(homeFgm != null) {
            getSupportFragmentManager().putFragment(outState, "home", homeFgm);
        }
        if(mineFgm != null){
            getSupportFragmentManager().putFragment(outState, "mine", mineFgm);
        }

        if(classFgm != null){
            getSupportFragmentManager().putFragment(outState, "class", classFgm);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void setOrientation() {
        Density.setOrientation(this, "height");
    }

    /**
     * Runs on the main thread. The URL is kept in GlobalData for this process and saved under
     * "pushUrl" so it outlasts the process.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventRtmpUrl(EventRtmpUrl event) {
        GlobalData.me().setRtmpUrl(event.getUrl());
        PreferenceUtils.putString(this, "pushUrl", event.getUrl());
    }

    @Override
    public void onClick(View v) {
        // Maps each tab area to a tab number; unknown views fall back to tab 1.
        int current;
        switch (v.getId()){
            case R.id.pushFlow_content_rl:
                current = 1;
                break;
            case R.id.base_setting_content:
                current = 2;
                break;
            case R.id.message_content_rl:
                current = 3;
                break;
            default:
                current = 1;
        }
        switchTab(current);
    }

    /**
     * Each case marks its own tab image selected and the other two default, then shows that tab's
     * fragment. Values outside 1–3 change nothing.
     */
    public void switchTab(int current){
        switch (current){
            case 1:
                pushoFlow_tab_img.setBackgroundResource(R.drawable.tab_push_se);
                my_tab_img.setBackgroundResource(R.drawable.tab_my_de);
                class_tab_img.setBackgroundResource(R.drawable.picture_default);
                switchFragment(current);
                break;
            case 2:
                pushoFlow_tab_img.setBackgroundResource(R.drawable.tab_push_de);
                my_tab_img.setBackgroundResource(R.drawable.tab_my_se);
                class_tab_img.setBackgroundResource(R.drawable.picture_default);
                switchFragment(current);
                break;
            case 3:
                pushoFlow_tab_img.setBackgroundResource(R.drawable.tab_push_de);
                my_tab_img.setBackgroundResource(R.drawable.tab_my_de);
                class_tab_img.setBackgroundResource(R.drawable.picture_select);
                switchFragment(current);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from EventBus, disconnects both MQTT clients, unregisters the receiver and
        // releases the wake lock.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Log.d(TAG, "Test onDestroy: ");
        // Two distinct MQTTClient classes are in use: this fully qualified utils.mqtt one and the
        // imported cloudLessonMqtt one.
        com.norvezo.bhshare.utils.mqtt.MQTTClient.me().disConnect();
        MQTTClient.me().disConnect();

        mActivity.unregisterReceiver(mReceiver);
        // wakeLock stays null if PowerManager was unavailable in initService.
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Runs on every start with the same ids; the platform accepts re-creating an existing channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }


}
