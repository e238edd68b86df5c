/*
 * Checks how LancherActivity starts up. Without a stored user it starts login. With one it creates
 * notification channels, switches among three tab fragments and connects its cloud MQTT client.
 * launch(), also used by SignInTest, records the static paho client before starting and waits for
 * a different, connected one, because that static field outlives earlier tests. fastAnsStatus is
 * likewise static, so the @After hook resets it before the next test.
 */
package com.norvezo.bhshare.signin;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvezo.bhshare.AppHost;
import com.norvezo.bhshare.TestSteps;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.activity.FastAnswerActivity;
import com.norvezo.bhshare.main.activity.LancherActivity;
import com.norvezo.bhshare.main.activity.LoginActivity;
import com.norvezo.bhshare.main.activity.WelcomActivity;
import com.norvezo.bhshare.main.fragment.ClassFragment;
import com.norvezo.bhshare.main.fragment.HomeFragment;
import com.norvezo.bhshare.main.fragment.MineFragment;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.cloudLessonMqtt.MQTTClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher with and without a stored user, its tabs, the cloud MQTT link, back and fast-answer rules. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void clearRace() {
        // backPressAndFastAnswerRules sets this static flag to true, and left that way it would
        // carry into later tests.
        CloudLessonMessageLoop.getInstance().fastAnsStatus = false;
    }

    @Test
    public void launchWithoutUserOpensLogin() throws Exception {
        launch();
        // If nothing was started, started() returns null and this line fails with a
        // NullPointerException.
        assertEquals(LoginActivity.class.getName(), TestSteps.started().getComponent().getClassName());
    }

    @Test
    public void launchWithUserShowsTabsAndConnectsCloudMqtt() throws Exception {
        TestSteps.signIn("10001", "13800000001", "李明");
        LancherActivity a = launch();
        assertNull("no login screen with a stored user", TestSteps.started());
        assertEquals("10001", CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id());

        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("chat"));
        assertNotNull(nm.getNotificationChannel("subscribe"));

        // The drawables are given in the order push tab, mine tab, class tab. Only the shown tab
        // has its selected image.
        assertShown(a, HomeFragment.class, R.drawable.tab_push_se, R.drawable.tab_my_de, R.drawable.picture_default);
        a.findViewById(R.id.message_content_rl).performClick();
        // Runs pending work for 200 ms so the fragment transaction and background changes apply
        // before the check.
        TestSteps.run(200);
        assertShown(a, ClassFragment.class, R.drawable.tab_push_de, R.drawable.tab_my_de, R.drawable.picture_select);
        a.findViewById(R.id.base_setting_content).performClick();
        TestSteps.run(200);
        assertShown(a, MineFragment.class, R.drawable.tab_push_de, R.drawable.tab_my_se, R.drawable.picture_default);
        a.findViewById(R.id.pushFlow_content_rl).performClick();
        TestSteps.run(200);
        assertShown(a, HomeFragment.class, R.drawable.tab_push_se, R.drawable.tab_my_de, R.drawable.picture_default);
    }

    @Test
    public void backPressAndFastAnswerRules() throws Exception {
        TestSteps.signIn("10001", "13800000001", "李明");
        LancherActivity a = launch();

        // A single back press only shows a toast. The activity keeps running.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // no race running: the broadcast is dropped
        a.sendBroadcast(new Intent(CloudLessonMessageLoop.RECEIVE_FAST_ANSWER_EVENT));
        TestSteps.run(200);
        assertNull(TestSteps.started());

        // race running, app in the foreground: the race screen opens
        CloudLessonMessageLoop.getInstance().fastAnsStatus = true;
        a.sendBroadcast(new Intent(CloudLessonMessageLoop.RECEIVE_FAST_ANSWER_EVENT));
        TestSteps.run(200);
        assertEquals(FastAnswerActivity.class.getName(), TestSteps.started().getComponent().getClassName());

        // race running, app in the background: dropped
        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        // A process entry with CACHED importance, set as the only running process, makes the app
        // count as in the background.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(a.getPackageName(), 1, null);
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(p));
        a.sendBroadcast(new Intent(CloudLessonMessageLoop.RECEIVE_FAST_ANSWER_EVENT));
        TestSteps.run(200);
        assertNull(TestSteps.started());
    }

    @Test
    public void launcherReleasesItsWakeLockWhenDestroyed() throws Exception {
        TestSteps.signIn("10001", "13800000001", "李明");
        // The MQTT service is bound, and the old client recorded, before the activity is built.
        // The wait below then accepts only a client created after this point.
        AppHost.bindMqttService();
        Object before = cloudClient();
        // setup() takes the activity through create, start and resume, and the controller is kept
        // so the test can tear it down step by step.
        ActivityController<LancherActivity> c = Robolectric.buildActivity(LancherActivity.class).setup();
        TestSteps.until("cloud MQTT connected", 30000, () -> cloudClient() != before && MQTTClient.me().isConnected());
        // Reads the private field wakeLock by reflection. A rename breaks this line.
        PowerManager.WakeLock lock = ReflectionHelpers.getField(c.get(), "wakeLock");
        assertTrue(lock.isHeld());
        // Pausing, stopping and destroying through the controller follows the real lifecycle order
        // that ends in the release.
        c.pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void welcomeShowsItsLayout() {
        WelcomActivity w = Robolectric.buildActivity(WelcomActivity.class).setup().get();
        // Searches every TextView under the decor view, so the assertion does not depend on a
        // particular view id.
        assertTrue(texts(w.getWindow().getDecorView()).contains("欢迎使用"));
    }

    private static void assertShown(LancherActivity a, Class<? extends Fragment> shown, int push, int my, int cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Every fragment except the expected class must be hidden. The class's simple name is
            // the failure message.
            assertEquals(f.getClass().getSimpleName(), f.getClass() != shown, f.isHidden());
        }
        // getCreatedFromResId gives the drawable resource each tab background was loaded from.
        assertEquals(push, shadowOf(a.findViewById(R.id.base_pushFlow).getBackground()).getCreatedFromResId());
        assertEquals(my, shadowOf(a.findViewById(R.id.base_setting).getBackground()).getCreatedFromResId());
        assertEquals(cls, shadowOf(a.findViewById(R.id.base_message).getBackground()).getCreatedFromResId());
    }

    /** Starts the launcher as Android does and waits for its cloud MQTT client (a new one) to be connected to the broker. */
    static LancherActivity launch() throws Exception {
        Object before = cloudClient();
        // Started with an empty Intent, as Android starts the launcher.
        LancherActivity a = (LancherActivity) AppHost.start(LancherActivity.class, new Intent());
        // getConfig names tcp://api.example:1883; the client reaches mosquitto through MqttService
        TestSteps.until("cloud MQTT connected to the broker", 30000,
                () -> cloudClient() != before && MQTTClient.me().isConnected());
        return a;
    }

    /** The paho client the cloud MQTTClient holds; a launch makes a new one (an earlier test's may still be connected). */
    private static Object cloudClient() throws Exception {
        // client is a static field, so it is read with a null receiver. getDeclaredField throws
        // NoSuchFieldException if the field is renamed.
        Field f = MQTTClient.class.getDeclaredField("client");
        f.setAccessible(true);
        return f.get(null);
    }

    private static String texts(View v) {
        // Depth first, with each TextView's text followed by a newline and its descendants coming
        // after their parents.
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
