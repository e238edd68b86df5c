/*
 * Wraps one Paho MqttAndroidClient behind a singleton and routes incoming messages to per-topic
 * callbacks. init must run first, on a thread with a Looper, because it builds the Handler that
 * delivers messages and schedules publish and subscribe retries. It then starts MyThread, which
 * creates the client and its options and makes the first connect. Failed connects and lost links
 * both raise the shared reconnectCount and call connect again; a later success resubscribes
 * everything in map. Incoming messages are packed into Handler messages, so MyHandler calls the
 * matching MQTTDataCallback objects on that Looper's thread.
 */
package com.norvezo.bhshare.utils.cloudLessonMqtt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

public class MQTTClient {
    private static final String TAG = "MQTTClient";
    /**
     * client, conOpt, ctx, map and mqttHandler are static, so they keep their values after
     * disConnect drops instanse; a later init replaces them.
     */
    private static MqttAndroidClient client;
    private static MqttConnectOptions conOpt;

    private static Context ctx;

    /**
     * Keyed by the callback code, which subscribe sets to the topic, so each topic holds one
     * SubInfo. reSubscribeAll, MyHandler and unsubscribe all read it from different threads.
     */
    private static final Map<String, SubInfo> map = new ConcurrentHashMap<>();

    /**
     * Null until init; while it is null, publish and subscribe drop their retries instead of
     * scheduling them.
     */
    private static MyHandler mqttHandler = null;

    private Timer heartBeatTimer;

    private static volatile MQTTClient instanse;
    private String mqttServerUrl = "";

    private MQTTClient() {
    }

    public static MQTTClient me() {
        if (instanse == null) {
            synchronized (MQTTClient.class) {
                if (instanse == null) {
                    instanse = new MQTTClient();
                }
            }
        }
        return instanse;
    }

    /**
     * ctx and mqttServerUrl are set before MyThread starts because its run reads both. The network
     * check only logs or shows a toast; its result does not stop the connect.
     */
    public void init(Context context, String mqttServerUrl) {
        mqttHandler = new MyHandler(this);
        this.mqttServerUrl = mqttServerUrl;
        ctx = context;
        myThread = new MyThread();
        myThread.start();
        isConnectIsNormal();
    }


    //心跳包
    private void heartTimer() {
        // Replacing any earlier timer keeps one heartbeat, since connectComplete fires on every
        // automatic reconnect.
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }
        heartBeatTimer = new Timer();
        heartBeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (null == instanse) {
                    return;
                }
                // Every 10 seconds, starting at once, publishes an empty payload on an empty topic
                // at QoS 0, going through publish and its retry path.
                instanse.publish("", "", 0, false);
            }
        }, 0, 10000);
    }


    private static IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            Log.i(TAG, "mqtt connect success ");
            // reconnectCount is above zero only after a failed or lost connection, so the first
            // clean connect skips resubscribing; subscribe keeps retrying until connected in that
            // case.
            if (reconnectCount > 0) {
                reconnectCount = 0;
                reSubscribeAll();
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Log.i(TAG, "mqtt connect failure ");
            // The count runs from 0 to 9, so after the first attempt up to nine more are made:
            // with every attempt failing, connect runs ten times in all. connectionLost shares the
            // counter, and it is reset only on success.
            if (reconnectCount < 9) {
                reconnectCount++;
                connect();
            }

        }
    };

    private static MqttCallbackExtended mqttCallback = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            Log.i(TAG, "connectComplete");
            if (instanse != null) {
                instanse.heartTimer();
            }
        }


        @Override
        public void connectionLost(Throwable cause) {
            Log.i(TAG, "连接已断开");
            // disConnect is reported here too, with a null cause; only a lost link is retried.
            if (cause != null && reconnectCount < 9) {
                reconnectCount++;
                connect();
            }

        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // The payload is decoded with the platform default charset.
            String msgContent = new String(message.getPayload());
            Log.i(TAG, "消息到达:" + topic);

            Message msg = new Message();
            msg.what = 0;
            Bundle bundle = new Bundle();
            bundle.putString("topic", topic);
            bundle.putString("msgContent", msgContent);
            msg.setData(bundle);

            // Handing off through mqttHandler makes subscriber callbacks run on the Looper of the
            // thread that called init.
            mqttHandler.sendMessage(msg);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.i(TAG, "deliveryComplete," + token.isComplete());

        }
    };
    /**
     * Shared by iMqttActionListener and mqttCallback to cap retries.
     */
    private static int reconnectCount = 0;

    private MyThread myThread;

    private class MyThread extends Thread {
        private static final String TAG = "My Thread ===> ";

        public MyThread() {

        }

        @Override
        public void run() {
            Log.d(TAG, "run");
            String uri = "tcp://" + mqttServerUrl;
            String clientId = UUID.randomUUID().toString().replaceAll("_", "");
            // Builds the client, with a random UUID as its client id, and its options here, so the
            // first connect starts off the caller's thread.
            client = new MqttAndroidClient(ctx, uri, clientId);
            client.setCallback(mqttCallback);
            conOpt = new MqttConnectOptions();
            conOpt.setCleanSession(false); // 保留会话
            conOpt.setConnectionTimeout(10); // 设置超时时间，单位：秒
            conOpt.setKeepAliveInterval(60); // 心跳包发送间隔，单位：秒
            conOpt.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            conOpt.setAutomaticReconnect(true);
            connect();
        }
    }


    /**
     * Sleeps 400 ms on the calling thread before each attempt, which paces the retry loop.
     * Requires MyThread to have set client and conOpt. An MqttException thrown here is only
     * printed and does not count toward reconnectCount.
     */
    private static void connect() {
        try {
            Thread.sleep(400);
            client.connect(conOpt, null, iMqttActionListener);
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //重连重新订阅
    private static void reSubscribeAll() {
        // Resubscribes each topic with its stored QoS; a topic that fails is logged and the rest
        // still go through.
        for (Map.Entry<String, SubInfo> entry : map.entrySet()) {
            SubInfo sub = entry.getValue();
            try {
                client.subscribe(sub.getTopic(), sub.getQos());
            } catch (MqttException e) {
                Log.e(TAG, "reSubscribeAll失败____" + sub.getTopic());
                e.printStackTrace();
            }
        }
    }

    /**
     * When the client is not connected, or the call throws, publish reschedules itself one second
     * later, with no limit, until the client connects. Before init, with no handler, the message
     * is dropped.
     */
    public void publish(final String msg, final String topic, final int qos, final boolean retained) {
        try {
            if (isConnected()) {
                client.publish(topic, msg.getBytes(), qos, retained);
            } else if (mqttHandler!=null) {
                mqttHandler.postDelayed(() -> publish(msg, topic, qos, retained), 1000);
            }
        } catch (Exception e) {
            Log.e(TAG, "mqtt发布失败，1秒后重试发布");
            if (mqttHandler!=null) {
                mqttHandler.postDelayed(() -> publish(msg, topic, qos, retained), 1000);
            }
        }
    }


    /**
     * The map entry is written before the network subscribe, so a topic still waiting for a
     * connection is already seen by reSubscribeAll and dispatch. One topic keeps one entry whose
     * callback is replaced by the latest one, and retries every 300 ms rewrite that same entry.
     */
    public void subscribe(final String topic, final int qos) {
        try {
            Log.i(TAG, "订阅主题：" + topic);
            MQTTDataCallback dataCallback = CloudLessonMessageLoop.getInstance().getMqttDataCallback();
            dataCallback.setCode(topic);
            // The lookup key equals topic, because setCode just assigned it.
            SubInfo subInfo = map.get(dataCallback.getCode());
            if (subInfo == null) {
                subInfo = new SubInfo(topic, qos);
            }
            subInfo.setCallback(dataCallback);
            map.put(dataCallback.getCode(), subInfo);
            if (isConnected()) {
                client.subscribe(topic, qos);
            } else if (mqttHandler!=null) {
                mqttHandler.postDelayed(() -> subscribe(topic, qos), 300);
            }
        } catch (Exception e) {
            Log.e(TAG, "mqtt订阅失败，300毫秒后重试订阅");
            if (mqttHandler!=null) {
                mqttHandler.postDelayed(() -> subscribe(topic, qos), 300);
            }
        }
    }

    /**
     * The entry is removed by topic, the same key subscribe used. Client errors, including a null
     * client before init, are printed and swallowed.
     */
    public void unsubscribe(final String topic) {
        try {
            if (map.containsKey(topic)) {
                map.remove(topic);
            }
            client.unsubscribe(topic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false while client is still null, since the NullPointerException is caught, or when
     * the call throws.
     */
    public boolean isConnected() {
        try {
            return client.isConnected();
        } catch (Exception e) {
            Log.e(TAG, "isConnected___" + e.toString());
        }
        return false;
    }

    /**
     * Clears the handler's pending retries and undelivered messages and stops the heartbeat. Only
     * a connected client is disconnected; then map is emptied and instanse dropped, so me() builds
     * a fresh instance while the static client and handler stay set.
     */
    public void disConnect() {
        if (mqttHandler != null) {
            mqttHandler.removeCallbacksAndMessages(null);
        }
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }
        if (client != null && client.isConnected()) {
            try {
                client.disconnect();
                map.clear();
                if (instanse != null) {
                    instanse = null;
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses getActiveNetworkInfo; with no active or available network it shows a toast on ctx and
     * returns false.
     */
    private boolean isConnectIsNormal() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            String name = info.getTypeName();
            Log.i(TAG, "current network name：" + name);
            return true;
        } else {
            ToastUtils.showToast(ctx, "无网络连接");
            Log.i(TAG, "no network");
            return false;
        }
    }

    private static class MyHandler extends Handler {
        WeakReference<MQTTClient> weakReference;

        public MyHandler(MQTTClient mqttClient) {
            weakReference = new WeakReference<>(mqttClient);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what 0, as posted by messageArrived, is handled. Every subscription whose
            // filter matches gets the message, and an exception in one callback does not stop the
            // others.
            int code = msg.what;
            if (code == 0) {
                Bundle bundle = msg.getData();
                if (bundle == null) {
                    return;
                }
                String topic = bundle.getString("topic");
                String msgContent = bundle.getString("msgContent");

                for (Map.Entry<String, SubInfo> entry : map.entrySet()) {
                    SubInfo info = entry.getValue();
                    String subTopic = info.getTopic();
                    // Matched as an MQTT topic filter: "a/b/#" matches "a/b/c" but not "x/a/b/c",
                    // and '+' matches one level.
                    if (MqttTopic.isMatched(subTopic, topic)) {
                        MQTTDataCallback dataCallback = info.getCallback();
                        try {
                            dataCallback.returnData(topic, msgContent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }


}
