// Stand-in for the Android host: starts the app as Android would, under Robolectric, and prints the screen.
package com.norvezo.bhshare;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * java ... com.norvezo.bhshare.AppHost
 * -Dapp.activity=class name (default: the manifest's launcher, LancherActivity)
 * -Dapp.extras=key=value;key=value (string extras; true/false become booleans)
 * -Dapp.service=class name of a service to start first; -Dapp.seconds=how long the main looper runs
 * -Dapp.user=the signed-in user's JSON, as an earlier sign-in left it in the app's storage
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static final List<MqttService> mqttServices = new ArrayList<>();

    /** The host's part of starting the app: services bound, storage mounted, the launcher started. */
    public static Activity start(Class<? extends Activity> cls, Intent intent) {
        bindMqttService();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Binds the app's MQTT service. The services of earlier starts in this JVM are stopped first, as
     * they are when the app's process ends, so their links close (a link opened late included) and no
     * stale link reconnects or delivers twice.
     */
    public static void bindMqttService() {
        for (MqttService earlier : mqttServices) {
            earlier.onDestroy();
        }
        MqttService mqttService = Robolectric.setupService(MqttService.class);
        mqttServices.add(mqttService);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.onBind(new Intent()));
    }

    /** Runs the main looper for about this long, starting each activity the app starts. */
    public static Activity pump(Activity top, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    top = Robolectric.buildActivity(c, next).setup().get();
                } catch (ClassNotFoundException e) {
                    System.out.println("not an activity of this app: " + next);
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        return top;
    }

    public static void print(Activity a, View v, String indent) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence h = v instanceof EditText ? ((EditText) v).getHint() : null;
            if (t.length() > 0 || h != null) {
                System.out.println(indent + v.getClass().getSimpleName() + ": " + t + (h != null ? "  [" + h + "]" : ""));
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(a, ((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void run() throws Exception {
        String name = System.getProperty("app.activity", "com.norvezo.bhshare.main.activity.LancherActivity");
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        for (String kv : System.getProperty("app.extras", "").split(";")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                String k = kv.substring(0, i), val = kv.substring(i + 1);
                if ("true".equals(val) || "false".equals(val)) {
                    intent.putExtra(k, Boolean.parseBoolean(val));
                } else {
                    intent.putExtra(k, val);
                }
            }
        }
        String user = System.getProperty("app.user");
        if (user != null) {
            com.norvezo.bhshare.utils.PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "NewUserModel", user);
        }
        String service = System.getProperty("app.service");
        if (service != null) {
            Class<? extends android.app.Service> s = Class.forName(service).asSubclass(android.app.Service.class);
            Robolectric.buildService(s).create().startCommand(0, 1);
            System.out.println("service started: " + service);
        }
        Activity top = pump(start(cls, intent), Long.getLong("app.seconds", 4) * 1000);
        System.out.println("=== screen: " + top.getClass().getName()
                + (top.isFinishing() ? " (finishing)" : ""));
        print(top, top.getWindow().getDecorView(), "");
    }
}
