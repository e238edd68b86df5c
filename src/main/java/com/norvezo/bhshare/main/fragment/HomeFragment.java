/*
 * Home tab that links the phone to a classroom box at the address saved in preferences and toggles
 * screen sharing on it. Each time the tab becomes visible, linkBox checks the saved address and
 * calls connectBox when there is no connection or the address has changed. connectBox subscribes
 * the MQTT topics and opens the TCP control link; once the link connects, sendDeviceInfo announces
 * the device. The button sends an up or down screen request over that link and flips isPushScreen
 * only after the send succeeds. The connection, address and sharing flags are public static,
 * shared with any code that reads them.
 */
package com.norvezo.bhshare.main.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseFragment;
import com.norvezo.bhshare.main.interfaces.TcpCallback;
import com.norvezo.bhshare.main.model.param.RequestSetDeviceID;
import com.norvezo.bhshare.main.model.param.RequestSetDeviceName;
import com.norvezo.bhshare.main.model.param.RequestSetMediaType;
import com.norvezo.bhshare.main.model.param.RequestUpDownScreen;
import com.norvezo.bhshare.utils.NetWorkUtils;
import com.norvezo.bhshare.utils.PreferenceUtils;
import com.norvezo.bhshare.utils.TcpClient;
import com.norvezo.bhshare.utils.TcpConnection;
import com.norvezo.bhshare.utils.mqtt.MQTTClient;
import com.norvezo.bhshare.utils.mqtt.MQTTDataCallback;
import com.norvezo.bhshare.utils.mqtt.MQTTMessageLoop;

/**
 * 首页：连接教室盒子（BHIP101 的 MQTT 与 TCP 控制链路），上屏/下屏
 */
public class HomeFragment extends BaseFragment {

    private static final String TAG = "HomeFragment";
    public static String MQTTSERVICEPORT = "1883";
    //盒子TCP控制端口
    public static final int CONTROLPORT = 9527;
    //当前连接的盒子地址
    public static String LASTIP;
    /**
     * isPushScreen is true while this phone's screen is shown on the box; it decides which request
     * the button sends and which label it shows.
     */
    public static boolean isPushScreen = false;
    public static boolean isPushCamera = false;
    public static boolean isUploadVideo = false;
    public static boolean isUploadFile = false;
    public static TcpConnection connection;

    private TextView boxTv;
    private Button screenBt;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Overrides the base inflation to wire the views straight away; the base onViewCreated
        // still calls initEvent, which is empty here.
        View view = inflater.inflate(getLayout(), container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        boxTv = (TextView) view.findViewById(R.id.home_box_tv);
        screenBt = (Button) view.findViewById(R.id.home_screen_bt);
        screenBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connection == null) {
                    showMsg("未连接盒子，请先在“我的”中设置MCU地址");
                    return;
                }
                RequestUpDownScreen request = new RequestUpDownScreen();
                request.setHeader();
                if (isPushScreen) {
                    request.setBodyDownAction();
                } else {
                    request.setBodyUpAction();
                }
                connection.send(request, new TcpConnection.SenCallBack() {
                    @Override
                    public void success() {
                        // The send callback may run off the UI thread, so the flag and label
                        // change is posted to the button.
                        screenBt.post(new Runnable() {
                            @Override
                            public void run() {
                                isPushScreen = !isPushScreen;
                                showScreenState();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void initEvent() {

    }

    @Override
    public void onResume() {
        super.onResume();
        linkBox();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Switching tabs with hide/show doesn't call onResume, so a tab that becomes visible again
        // rechecks the box here.
        if (!hidden) {
            linkBox();
        }
    }

    /**
     * 有保存的盒子地址且还没连上它时连接
     */
    private void linkBox() {
        String ip = PreferenceUtils.getString(mContext, "InputMCUIP", "");
        if (TextUtils.isEmpty(ip)) {
            boxTv.setText("未设置盒子地址，请在“我的”中输入MCU地址");
        } else {
            // Reconnects only when there is no connection or the saved address differs from the
            // last one connected, so revisiting the tab with the same address reuses the link.
            if (connection == null || !ip.equals(LASTIP)) {
                connectBox(mContext, ip);
            }
            boxTv.setText("盒子地址：" + ip);
        }
        showScreenState();
    }

    private void showScreenState() {
        screenBt.setText(isPushScreen ? "下屏" : "上屏");
    }

    /**
     * 连接盒子：MQTT 订阅 MQTTMessageLoop 处理的主题，打开 TCP 控制链路并上报设备信息
     */
    public static void connectBox(Context context, String ip) {
        // Set first because sendDeviceInfo looks up the connection by LASTIP, and linkBox compares
        // against it.
        LASTIP = ip;
        // The MQTT broker address is the box host joined by a colon to MQTTSERVICEPORT.
        MQTTClient.me().init(context, ip + ":" + MQTTSERVICEPORT);
        MQTTMessageLoop loop = MQTTMessageLoop.me();
        MQTTDataCallback callback = loop.getCallBack();
        String[] topics = {
                loop.CLASS_TEST_QUS_UPFILE_TOPIC,
                loop.CLASS_BARRAGE_TEACHER_TOPIC,
                loop.CLASSSTATUSTOPIC,
                loop.CLASS_TEST_QUS_TOPIC,
                loop.CLASS_TEST_ANS_TOPIC,
                loop.CLASS_TEST_END_EXAM_TOPIC,
                loop.CLASS_FAST_ANSWER_TOPIC,
                loop.CLASS_DOWN_DATA_FILE_TOPIC,
                loop.CLASS_BARRAGE_STUDENT_STATUS_TOPIC,
                loop.CLASS_SHARE_SOURCE_TOPIC,
                loop.CLASS_CHANGE_GROUP_TOPIC,
                loop.CLASS_DISCUSS_TOPIC,
                loop.CLASS_RECEIVE_ADD_CLASS_TOPIC,
                loop.CLASS_TEACHER_ASK_TOPIC};
        for (String topic : topics) {
            // The loop's one callback is registered for every topic.
            MQTTClient.me().subscribe(topic, 1, callback);
        }
        TcpClient.getInstance().createConnection(ip, CONTROLPORT, new TcpCallback<byte[]>() {
            @Override
            public void success() {
                // Device information goes out only after the TCP link reports success. A failure
                // is only logged, and nothing here retries.
                sendDeviceInfo();
            }

            @Override
            public void error(Exception e) {
                Log.d(TAG, "盒子连接失败:" + e.getMessage());
            }
        });
        // This is read right after createConnection returns, without waiting for the success
        // callback.
        connection = TcpClient.getInstance().getConnection(ip, CONTROLPORT);
    }

    /**
     * 依次发送设备ID、设备名称、媒体类型，前一条写完再发下一条
     */
    private static void sendDeviceInfo() {
        // Looked up by LASTIP, so this targets the box named by the latest connectBox call. It
        // returns without sending when no connection is registered for that address.
        final TcpConnection conn = TcpClient.getInstance().getConnection(LASTIP, CONTROLPORT);
        if (conn == null) {
            return;
        }
        RequestSetDeviceID deviceID = new RequestSetDeviceID();
        deviceID.setHeader();
        deviceID.setBodyId(NetWorkUtils.getMacAddress());
        // Each request is sent from the previous one's success callback, which fixes the order as
        // ID, then name, then media type. If a send never reports success, the later ones are not
        // sent.
        conn.send(deviceID, new TcpConnection.SenCallBack() {
            @Override
            public void success() {
                RequestSetDeviceName deviceName = new RequestSetDeviceName();
                deviceName.setHeader();
                deviceName.setBodyName(Build.MODEL);
                conn.send(deviceName, new TcpConnection.SenCallBack() {
                    @Override
                    public void success() {
                        RequestSetMediaType mediaType = new RequestSetMediaType();
                        mediaType.setHeader();
                        mediaType.setBodyMediaType();
                        conn.send(mediaType, new TcpConnection.SenCallBack() {
                        });
                    }
                });
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_home;
    }
}
