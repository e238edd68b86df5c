/*
 * Wraps one Paho Android MQTT client behind a lazily created singleton. init stores the context
 * and server address, creates the handler and starts a thread that builds the client and options
 * and calls connect. Incoming messages go from the Paho callback through MyHandler to every
 * registered callback whose topic filter matches. Subscriptions live in a shared static map, so
 * they can be replayed after a reconnect that follows failures. publish and subscribe retry later
 * through the handler while offline, and disConnect cancels pending retries and the heartbeat.
 */
package com.norvezo.bhshare.utils.mqtt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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
    private final static String TAG = "MQTTClient";
    private String mqttServerUrl = "";
    /**
     * Keyed by callback code, which subscribe sets to the topic; the handler and reSubscribeAll
     * iterate it while subscribe, unsubscribe and disConnect change it.
     */
    private final static Map<String, SubInfo> map = new ConcurrentHashMap<>();
    private static MqttAndroidClient client;
    private static volatile MQTTClient instanse = null;
    private static MqttConnectOptions conOpt;
    private static Context ctx = null;
    private static MyHandler mqttHandler = null;
    /**
     * Counts retries after a failed connect or lost link, capped at 9, and reset to 0 by the next
     * successful connect.
     */
    private static int reconnectCount = 0;

    private static IMqttActionListener iMqttActionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            Log.i(TAG, "mqtt connect success ");
            // Only a success that ends a run of retries replays subscriptions; a first connect
            // with count 0 skips this, since offline subscribe calls keep retrying until
            // connected.
            if (reconnectCount > 0) {
                reconnectCount = 0;
                reSubscribeAll();
            }
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            Log.i(TAG, "mqtt connect failure ");
            // Up to 9 retries, each after connect's 400 ms pause; once the count reaches 9, no
            // further connect is issued from here.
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
            // Every completed connection, including automatic reconnects, restarts the heartbeat;
            // heartTimer cancels the previous timer so only one runs.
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
            // Decoded with the platform default charset, matching how publish encodes.
            final String mes = new String(message.getPayload());
            Log.i(TAG, "消息到达:" + topic);
            Message msg = new Message();
            msg.what = 0;
            Bundle bundle = new Bundle();
            bundle.putString("topic", topic);
            bundle.putString("msgContent", mes);
            msg.setData(bundle);
            // Posting to MyHandler moves callback work onto the looper of the thread that called
            // init, off the Paho callback thread.
            mqttHandler.sendMessage(msg);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.i(TAG, "deliveryComplete," + token.isComplete());
        }
    };

    private MQTTClient() {
    }

    /**
     * Double-checked locking; volatile makes the new instance safely visible. After disConnect
     * clears it, the next call builds a fresh instance while the static client and handler remain.
     */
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
     * Must run before the other methods, which rely on the handler, context and address set here.
     * Connecting happens on the new thread, so isConnected can still be false on return.
     */
    public void init(Context context, String mqttServerUrl) {
        mqttHandler = new MyHandler(this);
        this.mqttServerUrl = mqttServerUrl;
        ctx = context;
        myThread = new MyThread();
        myThread.start();
        isConnectIsNormal();
    }

    private class MyThread extends Thread {
        private final static String TAG = "My Thread ===> ";

        @Override
        public void run() {
            Log.d(TAG, "run");

            // A new random id on every init, so the persistent session requested below is never
            // tied to an earlier run.
            String clientId = UUID.randomUUID().toString();
            clientId = clientId.replaceAll("_", "");
            client = new MqttAndroidClient(ctx, "tcp://" + mqttServerUrl, clientId);
            client.setCallback(mqttCallback);

            conOpt = new MqttConnectOptions();
            conOpt.setCleanSession(false);
            // Attempts time out after 10 s and keep-alive is 60 s; automatic reconnect lets Paho
            // reconnect on its own, alongside the listener retries.
            conOpt.setConnectionTimeout(10);
            conOpt.setKeepAliveInterval(60);
            conOpt.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            //自动重连
            conOpt.setAutomaticReconnect(true);
            connect();
        }
    }

    private MyThread myThread;

    private static class MyHandler extends Handler {
        WeakReference<MQTTClient> weakReference;

        public MyHandler(MQTTClient mqttClient) {
            weakReference = new WeakReference<MQTTClient>(mqttClient);
        }

        @Override
        public void handleMessage(Message msg) {
            // what 0 is the only kind posted, by messageArrived.
            if (msg.what == 0) {
                Bundle data = msg.getData();
                if (data != null) {
                    String topic = data.getString("topic");
                    String msgContent = data.getString("msgContent");
                    for (Map.Entry<String, SubInfo> item : map.entrySet()) {
                        SubInfo subInfo = item.getValue();
                        // Matched as MQTT topic filters: "a/b/#" matches "a/b/c" but not "x/a/b/c",
                        // and '+' matches one level. Every matching entry is called, and one
                        // callback's exception does not stop the rest.
                        if (MqttTopic.isMatched(subInfo.getTopic(), topic)) {
                            MQTTDataCallback mqCall = subInfo.getCallback();
                            try {
                                mqCall.returnData(topic, msgContent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }


    private void heartTimer() {
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }
        heartBeatTimer = new Timer();
        // Fires at once and then every 10 000 ms on the Timer's own thread, calling publish with
        // an empty message and topic at QoS 0.
        heartBeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (instanse != null) {
                    instanse.publish("", "", 0, false);
                }
            }
        }, 0, 1000 * 10);
    }

    private Timer heartBeatTimer;


    /**
     * Sleeps 400 ms on the calling thread before each attempt. The outcome arrives asynchronously
     * at iMqttActionListener, so an exception thrown here neither retries nor counts.
     */
    private static void connect() {
        try {
            Thread.sleep(400);
            client.connect(conOpt, null, iMqttActionListener);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends every stored topic with its stored QoS; a failure on one topic is logged and the
     * loop goes on.
     */
    private static void reSubscribeAll() {
        for (Map.Entry<String, SubInfo> item : map.entrySet()) {
            SubInfo subInfo = item.getValue();
            try {
                client.subscribe(subInfo.getTopic(), subInfo.getQos());
            } catch (MqttException e) {
                Log.e(TAG, "reSubscribeAll失败____" + subInfo.getTopic());
                e.printStackTrace();
            }
        }
    }

    /**
     * While offline, or if publishing throws, the same call is reposted every 1000 ms until it
     * succeeds or disConnect removes pending posts.
     */
    public void publish(String message, String topic, final int qos, boolean retained) {
        try {
            if (isConnected()) {
                client.publish(topic, message.getBytes(), qos, retained);
            } else {
                if (mqttHandler != null) {
                    mqttHandler.postDelayed(() -> publish(message, topic, qos, retained), 1000);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "mqtt发布失败，1秒后重试发布");
            if (mqttHandler != null) {
                mqttHandler.postDelayed(() -> publish(message, topic, qos, retained), 1000);
            }
        }
    }

    /**
     * The code becomes the topic and the map key, so a repeat subscribe replaces the callback but
     * keeps the first QoS. For example, subscribe("a/#",1,cb1) then subscribe("a/#",0,cb2) leaves
     * QoS 1 and calls only cb2.
     */
    public void subscribe(String topic, int qos, MQTTDataCallback callback) {
        try {
            Log.i(TAG, "订阅主题：" + topic);
            callback.setCode(topic);
            SubInfo subInfo = map.get(callback.getCode());
            if (subInfo == null) {
                subInfo = new SubInfo(topic, qos);
            }
            subInfo.setCallback(callback);
            map.put(callback.getCode(), subInfo);
            // The entry is stored before the connection check, so an offline subscription is kept
            // for replay as well as retried every 300 ms.
            if (isConnected()) {
                client.subscribe(topic, qos);
            } else {
                if (mqttHandler != null) {
                    mqttHandler.postDelayed(() -> subscribe(topic, qos, callback), 300);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "mqtt订阅失败，300毫秒后重试订阅");
            if (mqttHandler != null) {
                mqttHandler.postDelayed(() -> subscribe(topic, qos, callback), 300);
            }
        }

    }

    /**
     * The topic works as the map key because subscribe sets each code to its topic; the broker
     * unsubscribe is sent even with no stored entry.
     */
    public void unsubscribe(String topic) {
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
     * Any exception, such as calling before the thread has created the client, reads as not
     * connected.
     */
    public boolean isConnected() {
        boolean bl = false;
        try {
            bl = client.isConnected();
        } catch (Exception e) {
            Log.e(TAG, "isConnected___" + e.toString());
        }
        return bl;
    }

    /**
     * Pending retries are dropped first. The map and singleton are cleared only when the client
     * was connected and disconnect did not throw.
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
     * init discards the result: with no network a toast is shown, but the connect thread has
     * already started.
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
}
