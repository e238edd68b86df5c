/*
 * Drives the app's Mine and Home tabs under Robolectric and checks what each click leaves behind.
 * A real box process listens on the loopback control port and an MQTT broker runs on 1883, and the
 * tests read results from preferences, HomeFragment's static flags, the MQTT client and the box's
 * log file. reset and close keep these process-wide singletons from carrying one test's link into
 * the next. The helpers click a view and then run the looper briefly, read a view's text, and
 * search a dialog's view tree for a button by its label. The last two tests bypass the UI and
 * check TcpClient's framing and error reporting against a ServerSocket on a free port.
 */
package com.norvezo.bhshare.box;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvezo.bhshare.AppHost;
import com.norvezo.bhshare.TestSteps;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.activity.LancherActivity;
import com.norvezo.bhshare.main.activity.LoginActivity;
import com.norvezo.bhshare.main.fragment.HomeFragment;
import com.norvezo.bhshare.main.interfaces.TcpCallback;
import com.norvezo.bhshare.main.model.event.EventRtmpUrl;
import com.norvezo.bhshare.main.model.param.RequestSetMediaType;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.GlobalData;
import com.norvezo.bhshare.utils.NetWorkUtils;
import com.norvezo.bhshare.utils.PreferenceUtils;
import com.norvezo.bhshare.utils.TcpClient;
import com.norvezo.bhshare.utils.TcpConnection;
import com.norvezo.bhshare.utils.mqtt.MQTTClient;
import com.norvezo.bhshare.utils.mqtt.MQTTMessageLoop;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The Mine tab and the classroom-box link (box stand-in on the control port, broker on 1883). */
@RunWith(RobolectricTestRunner.class)
public class BoxLinkTest {

    /**
     * Loopback address as text, such as 127.0.0.1. It is the box address saved through the dialog
     * and also half of the host/port key TcpClient uses to find a connection.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();
    /**
     * Log the box process appends to. Tests read only bytes past a length recorded at their start,
     * so lines from earlier runs never match.
     */
    private static final String BOX_LOG = "/tmp/bhshare-standins/box.log";
    private Activity activity;
    /**
     * A copy-on-write list because onUrl adds on whatever thread posts the event, while the test
     * thread reads the list.
     */
    private final List<String> urls = new CopyOnWriteArrayList<>();

    @Before
    public void reset() {
        // The connection is static and survives from one test to the next in the same JVM, so it
        // is closed before being dropped.
        if (HomeFragment.connection != null) {
            HomeFragment.connection.disconnect();
        }
        HomeFragment.connection = null;
        HomeFragment.LASTIP = null;
        // All four flags make logout refuse, so each test starts with them cleared.
        HomeFragment.isPushScreen = HomeFragment.isPushCamera = HomeFragment.isUploadVideo = HomeFragment.isUploadFile = false;
        GlobalData.me().setRtmpUrl(null);
        TestSteps.signIn("10001", "13800000001", "张三");
    }

    @After
    public void close() {
        // Subscribers left registered would receive events posted by the next test.
        if (activity != null && EventBus.getDefault().isRegistered(activity)) {
            EventBus.getDefault().unregister(activity);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        MQTTClient.me().disConnect();
        // The TCP link is looked up by host and port, so the same key used by the app closes it.
        TcpClient.getInstance().disconnect(HOST, HomeFragment.CONTROLPORT);
    }

    @Subscribe
    public void onUrl(EventRtmpUrl event) {
        // Called only after tcpClientOpensOneSocketAndPostsOnlyWellFormedUrlFrames registers this
        // test.
        urls.add(event.getUrl());
    }

    @Test
    public void mineTabShowsUserSavesBoxClearsHistoryAndLogsOut() throws Exception {
        // The file is nested under EasyShow so the clear step can be seen to remove the whole
        // EasyShow folder, not only its contents.
        File easyShow = new File(Environment.getExternalStorageDirectory(), "EasyShow/a");
        activity = AppHost.start(LancherActivity.class, new Intent());
        // mkdirs returns false if the folder already exists, so this also requires that nothing
        // was left behind from before.
        assertTrue(easyShow.mkdirs() && new File(easyShow, "f.txt").createNewFile());
        // base_setting_content switches to the Mine tab.
        click(R.id.base_setting_content);
        assertEquals("张三", text(R.id.name_txt));
        assertEquals("13800000001", text(R.id.input_stuortea_id_mine));
        assertEquals("学生", text(R.id.player_text_set));
        assertEquals("版本号：V1.0", text(R.id.verson_name_tv));
        // The address field is empty because reset saves no box address.
        assertEquals("", text(R.id.mcu_ip));

        // A valid address closes the dialog, saves InputMCUIP, shows it in the tab and sets
        // LASTIP, as the next four asserts check.
        Dialog dialog = addressDialog(HOST);
        assertFalse(dialog.isShowing());
        assertEquals(HOST, PreferenceUtils.getString(TestSteps.app(), "InputMCUIP", ""));
        assertEquals(HOST, text(R.id.mcu_ip));
        assertEquals(HOST, HomeFragment.LASTIP);
        // The box MQTT client is re-initialised and subscribed: a box notice reaches MQTTMessageLoop.
        String mark = "mine-" + System.nanoTime();
        // A one-element array lets the lambda keep the last publish time, so it republishes at
        // most once a second until the notice arrives.
        long[] last = {0};
        TestSteps.until("box notice through the box MQTT client", 30000, () -> {
            if (MQTTClient.me().isConnected() && System.currentTimeMillis() - last[0] > 1000) {
                last[0] = System.currentTimeMillis();
                TestSteps.publish(MQTTMessageLoop.me().CLASS_CHANGE_GROUP_TOPIC, "{\"mcuServerIP\":\"" + mark + "\"}");
            }
            // The mark is unique per run, so only a notice published by this run can satisfy the
            // wait.
            return mark.equals(MQTTMessageLoop.me().groupIpModel.getMcuServerIP());
        });
        // The link counts as made once HomeFragment holds a connection and the box's reply has
        // stored a pushUrl.
        TestSteps.until("box TCP link", 10000, () -> HomeFragment.connection != null && !PreferenceUtils.getString(TestSteps.app(), "pushUrl", "").isEmpty());

        // The flag is set first so that the clear step can be seen to reset it.
        CloudLessonMessageLoop.getInstance().fastAnsStatus = true;
        click(R.id.clean_history_tv);
        // The clear asks for confirmation in a dialog; its button labelled 继续 confirms.
        click(ShadowDialog.getLatestDialog(), "继续");
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
        assertFalse(easyShow.getParentFile().exists());
        assertFalse(CloudLessonMessageLoop.getInstance().fastAnsStatus);

        // The test dialog shows its negative button; pressing positive closes it.
        click(R.id.button_mine_test);
        Dialog test = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, test.findViewById(R.id.common_dialog_negative).getVisibility());
        test.findViewById(R.id.common_dialog_positive).performClick();
        assertFalse(test.isShowing());

        // Logout empties NewUserModel, nulls the connection, clears lastMsg and starts
        // LoginActivity.
        click(R.id.button_mine_about);
        assertEquals("", PreferenceUtils.getString(TestSteps.app(), "NewUserModel", null));
        assertNull(HomeFragment.connection);
        assertEquals("", MQTTMessageLoop.me().lastMsg);
        assertEquals(LoginActivity.class.getName(), nextStarted());
        // Three seconds gives any reconnect time to happen before the client is checked.
        TestSteps.run(3000);
        assertFalse("box MQTT left disconnected", MQTTClient.me().isConnected());
    }

    @Test
    public void homeTabLinksSavedBoxStoresPushUrlAndPushesScreenUpAndDown() throws Exception {
        // The log length is taken before the app starts, so boxLog sees only this test's requests.
        long mark = new File(BOX_LOG).length();
        // The address is saved before start, so the home tab links to the box without the dialog.
        PreferenceUtils.putString(TestSteps.app(), "InputMCUIP", HOST);
        activity = AppHost.start(LancherActivity.class, new Intent());
        assertEquals("盒子地址：" + HOST, text(R.id.home_box_tv));
        String mac = NetWorkUtils.getMacAddress();
        // The box replies with a push URL ending in the device's MAC; this is the value it must
        // store.
        String url = "rtmp://127.0.0.1/live/" + mac;
        TestSteps.until("pushUrl from the box", 15000, () -> url.equals(PreferenceUtils.getString(TestSteps.app(), "pushUrl", "")));
        assertEquals(url, GlobalData.me().getRtmpUrl());

        click(R.id.home_screen_bt);
        TestSteps.until("screen pushed", 10000, () -> HomeFragment.isPushScreen);
        assertEquals("下屏", text(R.id.home_screen_bt));
        // The box logs each screen request with the sender's MAC.
        TestSteps.until("screen up on the box", 10000, () -> boxLog(mark).contains("screen UP request from " + mac));
        click(R.id.base_setting_content);
        click(R.id.button_mine_about);
        // While the screen is up, logout is refused with a toast; pushFlow_content_rl returns to
        // the home tab.
        assertEquals("请结束投屏后再退出登录", ShadowToast.getTextOfLatestToast());
        click(R.id.pushFlow_content_rl);
        click(R.id.home_screen_bt);
        TestSteps.until("screen taken down", 10000, () -> !HomeFragment.isPushScreen);
        assertEquals("上屏", text(R.id.home_screen_bt));
        TestSteps.until("screen down on the box", 10000, () -> boxLog(mark).contains("screen DOWN request from " + mac));
        String log = boxLog(mark);
        // The whole log is shown on failure; it must also hold the device id, the model name and a
        // media-type request of 01.
        assertTrue(log, log.contains("device id: " + mac) && log.contains("device name: " + Build.MODEL)
                && log.contains("media type request: 01"));
    }

    @Test
    public void unreachableBoxLeavesScreenUpAndLogoutAllowed() throws Exception {
        // The address cannot be reached, so the push attempt fails and, within a second, leaves
        // the flag false and logout allowed.
        PreferenceUtils.putString(TestSteps.app(), "InputMCUIP", "my box");
        activity = AppHost.start(LancherActivity.class, new Intent());
        click(R.id.home_screen_bt);
        TestSteps.run(1000);
        assertFalse(HomeFragment.isPushScreen);
        assertEquals("上屏", text(R.id.home_screen_bt));
        click(R.id.base_setting_content);
        click(R.id.button_mine_about);
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    @Test
    public void addressDialogRefusesEmptyAndPromptText() throws Exception {
        activity = AppHost.start(LancherActivity.class, new Intent());
        click(R.id.base_setting_content);
        // Both the empty string and the field's prompt text are refused with the same toast,
        // leaving the dialog open and nothing saved.
        for (String refused : new String[]{"", "在此输入MCU地址"}) {
            Dialog dialog = addressDialog(refused);
            assertEquals("输入的MCU地址不合理", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
            assertEquals("", PreferenceUtils.getString(TestSteps.app(), "InputMCUIP", null));
            assertEquals("", text(R.id.mcu_ip));
            assertNull(HomeFragment.LASTIP);
            click(dialog, "取消");
        }
    }

    @Test
    public void logoutRefusedWhilePushingOrUploading() throws Exception {
        activity = AppHost.start(LancherActivity.class, new Intent());
        click(R.id.base_setting_content);
        String push = "请结束投屏后再退出登录", upload = "请等待文件传输完成后再退出登录";
        // Each row sets isPushScreen, isPushCamera, isUploadVideo and isUploadFile, then gives the
        // expected toast. The first row only pushes the screen; the second only uploads a file.
        Object[][] cases = {{true, false, false, false, push}, {false, false, false, true, upload}};
        for (Object[] c : cases) {
            HomeFragment.isPushScreen = (Boolean) c[0];
            HomeFragment.isPushCamera = (Boolean) c[1];
            HomeFragment.isUploadVideo = (Boolean) c[2];
            HomeFragment.isUploadFile = (Boolean) c[3];
            click(R.id.button_mine_about);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // Refused logouts keep the user model and start no LoginActivity.
        assertFalse(PreferenceUtils.getString(TestSteps.app(), "NewUserModel", "").isEmpty());
        assertNull(nextStarted());
    }

    /** One socket per link; the request goes out as its exact frame; only a well-formed 05 LL LL 51 reply is posted. */
    @Test
    public void tcpClientOpensOneSocketAndPostsOnlyWellFormedUrlFrames() throws Exception {
        EventBus.getDefault().register(this);
        // The accepted reply is lead 05, length 00 0B and marker 0x51, then the URL. The length 11
        // counts the marker plus the 10 URL bytes, giving 14 bytes in all.
        byte[] good = frame(5, 0, 11, 0x51, "rtmp://x/y");
        // Each bad reply breaks one thing: lead 6, marker 0x50, a length of 0, or a length of 12.
        // The good frame comes last.
        byte[][] replies = {frame(6, 0, 11, 0x51, "rtmp://x/y"), frame(5, 0, 11, 0x50, "rtmp://x/y"),
                frame(5, 0, 0, 0x51, "rtmp://x/y"), frame(5, 0, 12, 0x51, "rtmp://x/y"), good};
        // Port 0 takes a free port; binding to loopback keeps the socket local.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            int port = server.getLocalPort();
            for (byte[] reply : replies) {
                // A fresh createConnection for each reply; its success callback sends a media-type
                // request on the link it just opened.
                TcpClient.getInstance().createConnection(HOST, port, new TcpCallback<byte[]>() {
                    @Override
                    public void success() {
                        RequestSetMediaType media = new RequestSetMediaType();
                        media.setHeader();
                        media.setBodyMediaType();
                        TcpClient.getInstance().getConnection(HOST, port).send(media, new TcpConnection.SenCallBack() {
                        });
                    }
                });
                server.setSoTimeout(5000);
                // A five-second timeout turns a connection that never comes into a failure instead
                // of a hang.
                Socket s = server.accept();
                s.setSoTimeout(5000);
                byte[] got = new byte[5];
                new DataInputStream(s.getInputStream()).readFully(got);
                // The request frame is lead 05, length 00 02 (marker plus one body byte), marker
                // 0x51 and media type 01.
                assertArrayEquals(new byte[]{5, 0, 2, 0x51, 1}, got);
                // A second accept must time out within a second, proving createConnection opened
                // only one socket.
                server.setSoTimeout(1000);
                try {
                    server.accept();
                    fail("a second socket was opened");
                } catch (SocketTimeoutException expected) {
                }
                OutputStream out = s.getOutputStream();
                out.write(reply);
                out.flush();
            }
            TestSteps.until("the url frame", 5000, () -> !urls.isEmpty());
            // The extra half second lets a wrongly accepted frame arrive before the list is
            // checked.
            TestSteps.run(500);
            // Of the five replies, only the good one posted a URL, and it posted it once.
            assertEquals("[rtmp://x/y]", urls.toString());
        }
    }

    /** A request written on a link the box has dropped is reported as an error, not as sent. */
    @Test
    public void requestOnADroppedLinkReportsTheError() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            int port = server.getLocalPort();
            TcpClient.getInstance().createConnection(HOST, port, new TcpCallback<byte[]>() {
                @Override
                public void error(Exception e) {
                    seen.add("link lost");
                }
            });
            server.setSoTimeout(5000);
            Socket s = server.accept();
            // Linger 0 makes close reset the connection, so the client's reader fails at once.
            s.setSoLinger(true, 0);
            s.close();
            // The send happens only after the client has reported the lost link.
            TestSteps.until("the link lost", 5000, () -> seen.contains("link lost"));
            RequestSetMediaType media = new RequestSetMediaType();
            media.setHeader();
            media.setBodyMediaType();
            TcpClient.getInstance().getConnection(HOST, port).send(media, new TcpConnection.SenCallBack() {
                @Override
                public void success() {
                    seen.add("sent");
                }

                @Override
                public void error(Exception e) {
                    seen.add("not sent");
                }
            });
            TestSteps.until("the request's result", 5000, () -> seen.size() > 1);
            TestSteps.run(300);
            // The order is fixed: the link loss first, then the failed send. A sent report must
            // never appear.
            assertEquals("[link lost, not sent]", seen.toString());
        }
    }

    private static byte[] frame(int lead, int hi, int lo, int marker, String url) {
        byte[] u = url.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[4 + u.length];
        f[0] = (byte) lead;
        f[1] = (byte) hi;
        f[2] = (byte) lo;
        f[3] = (byte) marker;
        System.arraycopy(u, 0, f, 4, u.length);
        return f;
    }

    /**
     * Opens the address dialog, types into its first EditText and presses 确定. The dialog is
     * returned so the caller can check whether it stayed open.
     */
    private Dialog addressDialog(String address) throws Exception {
        click(R.id.bh101_ip);
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class, null).setText(address);
        click(dialog, "确定");
        return dialog;
    }

    private static String boxLog(long mark) throws Exception {
        byte[] all = Files.readAllBytes(Paths.get(BOX_LOG));
        // Decodes only from mark to the end. The int cast assumes the log is under 2 GB.
        return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
    }

    /**
     * Drains recorded starts until one targets LoginActivity and skips the rest; returns null once
     * the queue is empty.
     */
    private String nextStarted() {
        Intent i;
        while ((i = TestSteps.started()) != null) {
            if (LoginActivity.class.getName().equals(i.getComponent().getClassName())) {
                return i.getComponent().getClassName();
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Running the looper for 100 ms lets work posted by the click handler finish before the
        // next assertion.
        TestSteps.run(100);
    }

    private static void click(Dialog dialog, String label) throws Exception {
        find(dialog.getWindow().getDecorView(), Button.class, label).performClick();
        TestSteps.run(100);
    }

    /**
     * Depth-first search returning the first match. With a label, the view is cast to TextView, so
     * cls must then be a TextView type.
     */
    private static <T extends View> T find(View v, Class<T> cls, String label) {
        if (cls.isInstance(v) && (label == null || label.equals(((TextView) v).getText().toString()))) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
