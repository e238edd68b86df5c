/*
 * End-to-end tests of slide control, both from ClassNowTeacherActivity after scanning a QR code in
 * ScanQrActivity and from PPTControlActivity given a urlData extra. Page changes go out as MQTT
 * messages on one topic through TestSteps.publish. The cast host's page is read back over HTTP.
 * teacherAt moves the lesson as another session and waits until the host reports that page, so
 * each test starts from a known page. The screens load five slides, show the current one in the
 * ViewPager and mark it in the thumbnail strip. Taps publish pages, and messages from other
 * sessions move the pager. After each test, the MQTTClient singleton is disconnected.
 */
package com.norvezo.bhshare.ppt;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norvezo.bhshare.AppHost;
import com.norvezo.bhshare.TestSteps;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.activity.ClassNowTeacherActivity;
import com.norvezo.bhshare.main.activity.PPTControlActivity;
import com.norvezo.bhshare.main.activity.ScanQrActivity;
import com.norvezo.bhshare.utils.NetWorkUtils;
import com.norvezo.bhshare.utils.mqtt.MQTTClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Seed: slides 70001 (5 pages), course record 80001 of courseBarId 90001. */
@RunWith(RobolectricTestRunner.class)
public class PptControlTest {

    private static final String TOPIC = "/lec/quiz/CLASS_PPT_CHANGED";
    /**
     * The QR query carries the course record id, the course bar, the slide set (wareId) and the
     * broker's host and port; the tests vary one field at a time by string replace.
     */
    private static final String QR = "http://classroom.example/cast/qr?id=80001&teacherName=张老师"
            + "&castRoomName=&courseBarId=90001&wareId=70001&mqttServerIp=api.example&mqttServerPort=1883";

    @After
    public void disconnect() {
        // MQTTClient.me() is a singleton, so a link left open would carry into the next test.
        MQTTClient.me().disConnect();
    }

    private static void change(String courseBarId, String pptId, int page, String sessionId) throws Exception {
        // courseBarId and pptId are written as bare JSON numbers and sessionId as a string.
        // Passing the device's MAC as sessionId makes a message look like one the screen sent
        // itself.
        TestSteps.publish(TOPIC, "{\"courseBarId\":" + courseBarId + ",\"pptId\":" + pptId + ",\"currPage\":" + page
                + ",\"sessionId\":\"" + sessionId + "\"}");
    }

    /** The cast host's current page of course record 80001. */
    private static int serverPage() throws Exception {
        // The form is POSTed and the whole response read in one piece by the \A delimiter. pageNum
        // is taken as a quoted string of digits, and the assert fails when it is missing.
        HttpURLConnection c = (HttpURLConnection) new URL("http://classroom.example/cast/interTeacher/getWarePage4InterCourseRecord.do").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("courseRecordId=80001".getBytes(StandardCharsets.UTF_8));
        }
        Matcher m = Pattern.compile("\"pageNum\":\\s*\"(\\d+)\"").matcher(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    /** The teacher's screen moves the lesson to this page; waits until the cast host has it. */
    private static void teacherAt(int page) throws Exception {
        change("90001", "70001", page, "teacher-screen");
        // Server pages count from 1 and the pager from 0, which is why teacherAt(3) is later
        // followed by showsPages(a, 2).
        TestSteps.until("server on page " + page, 10000, () -> serverPage() == page);
    }

    /** A camera preview frame (NV21) showing this text as a QR code. */
    private static byte[] frame(String text, Camera.Size size) throws Exception {
        // The QR module grid is encoded at the camera's preview size. The NV21 buffer is a
        // width*height luma plane followed by half as many chroma bytes, left at the neutral 128.
        // Luma is set to 0 for dark modules and 255 for light ones.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    private static void showsPages(Activity a, int current) throws Exception {
        // Both the pager and the strip must reach five items. The strip's current item must be
        // bound before its orange background can be read.
        ViewPager pager = a.findViewById(R.id.pptViewPager);
        TestSteps.until("5 pages on page " + current, 10000,
                () -> pager.getAdapter().getCount() == 5 && pager.getCurrentItem() == current);
        RecyclerView strip = a.findViewById(R.id.pptRecyclerView);
        TestSteps.until("5 thumbnails", 5000, () -> strip.getAdapter().getItemCount() == 5 && strip.findViewHolderForAdapterPosition(current) != null);
        assertEquals(Color.parseColor("#FF9800"), ((ColorDrawable) strip.findViewHolderForAdapterPosition(current).itemView.getBackground()).getColor());
    }

    /** Waits for the broker link, then lets the page the screen sent before it was up go out (the client retries each second). */
    private static void linked() throws Exception {
        // Idling the main looper for 2 s gives the client's once-a-second retry time to send the
        // page queued before the link was up.
        TestSteps.until("broker link", 10000, () -> MQTTClient.me().isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }

    /** Waits until the screen's subscription is live: another session's page change reaches it. */
    private static void synced(Activity a, int page) throws Exception {
        ViewPager pager = a.findViewById(R.id.pptViewPager);
        // A message sent before the subscription is live is lost, so the page is republished until
        // the pager shows it. Each round waits about 1 s, and at most 20 rounds are allowed.
        for (int i = 0; pager.getCurrentItem() != page - 1; i++) {
            assertTrue("page change never arrived", i < 20);
            change("90001", "70001", page, "teacher-screen");
            long end = System.currentTimeMillis() + 1000;
            TestSteps.until("page " + page, 2000, () -> pager.getCurrentItem() == page - 1 || System.currentTimeMillis() > end);
        }
    }

    /**
     * Every later onPageSelected is recorded, so a test can show that ignored messages moved
     * nothing.
     */
    private static List<Integer> selections(Activity a) {
        List<Integer> seen = new ArrayList<>();
        ((ViewPager) a.findViewById(R.id.pptViewPager)).addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                seen.add(position);
            }
        });
        return seen;
    }

    @Test
    public void scannedQrInTeacherScreenControlsSlides() throws Exception {
        teacherAt(3);
        // The camera permission is granted so the scanner can open its camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity a = AppHost.start(ClassNowTeacherActivity.class, new Intent());
        a.findViewById(R.id.pptControlTv).performClick();

        // backing out of the scanner is a failed scan
        a.findViewById(R.id.controlPPTView).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        ScanQrActivity backed = Robolectric.buildActivity(ScanQrActivity.class, scan).setup().get();
        // Backing out gives the scanner's result, which is fed back to the teacher screen by hand,
        // and the screen shows the failed-scan toast.
        backed.onBackPressed();
        shadowOf(a).receiveResult(scan, shadowOf(backed).getResultCode(), shadowOf(backed).getResultIntent());
        assertEquals("扫描失败", ShadowToast.getTextOfLatestToast());

        // the camera sees the QR code
        a.findViewById(R.id.controlPPTView).performClick();
        scan = shadowOf(a).getNextStartedActivityForResult().intent;
        ScanQrActivity scanner = Robolectric.buildActivity(ScanQrActivity.class, scan).setup().get();
        // The scanner's private camera field is read by reflection, and the QR frame is pushed
        // through its preview callback at the camera's own preview size.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame(QR, camera.getParameters().getPreviewSize()));
        TestSteps.until("decoded", 10000, scanner::isFinishing);
        Intent result = shadowOf(scanner).getResultIntent();
        // A decoded scan reports result_type 1 and the QR text unchanged.
        assertEquals(1, result.getIntExtra("result_type", 0));
        assertEquals(QR, result.getStringExtra("result_string"));
        shadowOf(a).receiveResult(scan, shadowOf(scanner).getResultCode(), result);

        showsPages(a, 2);
        // While the screen is in control, the button that starts control is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.controlPPTView).getVisibility());
        linked();
        synced(a, 4);
        List<Integer> seen = selections(a);
        // The first message carries this device's own session and must be ignored. Only page 5
        // moves the pager, to index 4, and the recorded list shows nothing else moved it.
        change("90001", "70001", 1, NetWorkUtils.getMacAddress());
        change("90001", "70001", 5, "teacher-screen");
        showsPages(a, 4);
        assertEquals(Collections.singletonList(4), seen);
        ((RecyclerView) a.findViewById(R.id.pptRecyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        showsPages(a, 0);
        TestSteps.until("page 1 published", 10000, () -> serverPage() == 1);

        a.findViewById(R.id.disControlPPTView).performClick();
        // Ending control hides the control panel, shows the start button again and empties the
        // pager.
        assertEquals(View.GONE, a.findViewById(R.id.controlParentView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.controlPPTView).getVisibility());
        assertEquals(0, ((ViewPager) a.findViewById(R.id.pptViewPager)).getAdapter().getCount());
    }

    @Test
    public void urlDataShowsSlidesOnCurrentPageAndTapsPublishPage() throws Exception {
        teacherAt(2);
        Activity a = AppHost.start(PPTControlActivity.class, new Intent().putExtra("urlData", QR));
        showsPages(a, 1);
        linked();
        ViewPager pager = a.findViewById(R.id.pptViewPager);
        // The first page holds a Glide bitmap once its slide image has loaded.
        TestSteps.until("slides drawn", 10000, () -> ((ImageView) pager.getChildAt(0)).getDrawable() instanceof GlideBitmapDrawable);

        RecyclerView strip = a.findViewById(R.id.pptRecyclerView);
        // Tapping thumbnail 3 moves the pager there and sets the host to page 4.
        strip.findViewHolderForAdapterPosition(3).itemView.performClick();
        showsPages(a, 3);
        TestSteps.until("page 4 published", 10000, () -> serverPage() == 4);
    }

    @Test
    public void pageChangeFromAnotherSessionMovesPager() throws Exception {
        teacherAt(2);
        Activity a = AppHost.start(PPTControlActivity.class, new Intent().putExtra("urlData", QR));
        showsPages(a, 1);
        synced(a, 3);
        List<Integer> seen = selections(a);
        // Ignored in turn: this device's own session, another slide set, another course bar. Only
        // the fourth message moves the pager.
        change("90001", "70001", 4, NetWorkUtils.getMacAddress());
        change("90001", "70002", 4, "teacher-screen");
        change("90002", "70001", 4, "teacher-screen");
        change("90001", "70001", 5, "teacher-screen");
        showsPages(a, 4);
        assertEquals(Collections.singletonList(4), seen);
    }

    @Test
    public void teacherNameWithTheLettersIdKeepsTheCourseRecord() throws Exception {
        teacherAt(3);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity a = AppHost.start(ClassNowTeacherActivity.class, new Intent());
        a.findViewById(R.id.pptControlTv).performClick();
        a.findViewById(R.id.controlPPTView).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        // The scanner is skipped and a result fed in directly. The teacherName value contains the
        // letters "id", and the course record must still be read as 80001, which the pager
        // reaching index 2 shows.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result_type", 1)
                .putExtra("result_string", QR.replace("张老师", "David")));
        showsPages(a, 2);
    }

    @Test
    public void badQrAndMissingSlidesAreRefused() throws Exception {
        // A missing url, a url with no query and one with an empty query are all refused with the
        // same toast and an empty pager. The url is used as the assert message to name the failing
        // case.
        for (String url : new String[]{null, "http://classroom.example/cast/qr", "http://classroom.example/cast/qr?"}) {
            ShadowToast.reset();
            Activity a = AppHost.start(PPTControlActivity.class, new Intent().putExtra("urlData", url));
            TestSteps.run(300);
            assertEquals(url, "扫描失败,请重新尝试", ShadowToast.getTextOfLatestToast());
            assertEquals(0, ((ViewPager) a.findViewById(R.id.pptViewPager)).getAdapter().getCount());
        }

        // the host named by the QR answers: here one without those slides, then one with an empty list
        AppHost.start(PPTControlActivity.class, new Intent().putExtra("urlData", QR.replace("wareId=70001", "wareId=79999")));
        TestSteps.until("no such slides", 10000, () -> "课件不存在".equals(ShadowToast.getTextOfLatestToast()));

        // A local HTTP server on the loopback address with a free port answers getPhotoList.
        // wareId=gone gets one slide whose image the server does not serve; any other request gets
        // an empty list.
        HttpServer cast = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String host = "http://127.0.0.1:" + cast.getAddress().getPort();
        cast.createContext("/cast/inter/getPhotoList.do", x -> {
            String form = new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            String obj = form.contains("wareId=gone") ? "[{\"httpUrl\":\"" + host + "/gone.png\"}]" : "[]";
            byte[] body = ("{\"status\":0,\"message\":\"成功\",\"obj\":" + obj + "}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            // close ends the exchange so the client sees the complete body.
            x.close();
        });
        cast.start();
        try {
            AppHost.start(PPTControlActivity.class, new Intent().putExtra("urlData", host + "/cast/qr?id=80001&wareId=empty&mqttServerIp=api.example&mqttServerPort=1883"));
            TestSteps.until("no slides", 10000, () -> "当前课程没有PPT课件".equals(ShadowToast.getTextOfLatestToast()));
            // An empty slide list gives two toasts; showedToast checks the earlier one, which is
            // no longer the latest.
            assertTrue(ShadowToast.showedToast("未获取到课件信息"));

            // a slide image that cannot be loaded shows black
            Activity a = AppHost.start(PPTControlActivity.class, new Intent().putExtra("urlData", host + "/cast/qr?id=80001&wareId=gone&mqttServerIp=api.example&mqttServerPort=1883"));
            ViewPager pager = a.findViewById(R.id.pptViewPager);
            // The slide image is never served, so the page falls back to a black ColorDrawable.
            TestSteps.until("black page", 10000, () -> pager.getChildCount() == 1
                    && ((ImageView) pager.getChildAt(0)).getDrawable() instanceof ColorDrawable
                    && ((ColorDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getColor() == Color.BLACK);
        } finally {
            // stop(0) in finally frees the port even when an assert fails.
            cast.stop(0);
        }
    }
}
