/*
 * Drives the lesson screen end to end under Robolectric against a live MQTT broker. The helpers
 * sign in, start the launcher so the cloud client connects, and open ClassNowActivity for a lesson
 * id. They then publish notices on lesson topics and poll with TestSteps.until until the expected
 * row, text, toast or started intent appears. State is shared through the CloudLessonMessageLoop
 * singleton and the MQTTClient.me() connection, so the after-hook unsubscribes, clears the lesson
 * and disconnects after every test. The tall screen qualifier gives the list room to keep many
 * rows attached, since rows are found only among attached children.
 */
package com.norvezo.bhshare.lesson;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvezo.bhshare.AppHost;
import com.norvezo.bhshare.TestSteps;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.activity.ClassNowActivity;
import com.norvezo.bhshare.main.activity.FastAnsResultActivity;
import com.norvezo.bhshare.main.activity.FastAnswerActivity;
import com.norvezo.bhshare.main.activity.LancherActivity;
import com.norvezo.bhshare.main.activity.ReplyActivity;
import com.norvezo.bhshare.main.activity.TimeOutActivity;
import com.norvezo.bhshare.main.activity.VideoPlayerActivity;
import com.norvezo.bhshare.main.fragment.CurrentClassFragment;
import com.norvezo.bhshare.main.fragment.LessonReportFragment;
import com.norvezo.bhshare.main.model.bean.ClassNowDates;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.cloudLessonMqtt.MQTTClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The current lesson, its cloud MQTT notices (real broker), bullets, shared files and the quick-answer race. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class CurrentLessonTest {

    /**
     * Prefix of every lesson topic, which is built as L + kind + "/" + lessonId, e.g. kind "share"
     * and lesson 30101 give "info/lesson/share/30101".
     */
    static final String L = "info/lesson/";

    /** Signs in and starts the launcher: it connects the cloud client. */
    static void connect() throws Exception {
        // Signs in as user 10001; quiz() and the group and discussion payloads compare user ids
        // against this one to tell the user from classmate 10002.
        TestSteps.signIn("10001", "13800000001", "李明");
        AppHost.start(LancherActivity.class, new Intent());
        // The launcher connects in the background, so this polls for up to 20 s rather than
        // checking once.
        TestSteps.until("cloud MQTT connected", 20000, () -> MQTTClient.me().isConnected());
    }

    /** Signs in, starts the launcher (it connects the cloud client), opens the lesson as LessonListActivity does. */
    static ClassNowActivity open(String lessonId, boolean current) throws Exception {
        connect();
        // Clears the activity starts recorded so far, so later started() and startedOf calls see
        // only what the lesson itself starts.
        TestSteps.drainStarted();
        ClassNowActivity a = lesson(lessonId, current);
        // A classmate's bullet, published until it shows: the subscriptions may not be on the broker yet.
        String sync = "同学 " + nonce();
        // At most six publishes, for i from 0 to 5, each followed by a 3 s wait; after the sixth
        // miss the last AssertionError is rethrown, so open fails after about 18 s.
        for (int i = 0; ; i++) {
            TestSteps.publish(L + "addScreenBullet/" + lessonId, bullet(sync));
            try {
                TestSteps.until("bullet", 3000, shows(a, sync));
                return a;
            } catch (AssertionError e) {
                if (i == 5) throw e;
            }
        }
    }

    /** Leaves the lesson held before, as LessonListActivity does, and opens this one; waits for its title and group. */
    static ClassNowActivity lesson(String lessonId, boolean current) throws Exception {
        // Unsubscribing before clearing drops the previous lesson's topics and its listed messages
        // before the new activity subscribes to its own.
        CloudLessonMessageLoop.getInstance().lessonUnsubscribe();
        CloudLessonMessageLoop.getInstance().clearLesson();
        Intent intent = new Intent(TestSteps.app(), ClassNowActivity.class).putExtra("classId", lessonId).putExtra("isCurrLesson", current);
        ClassNowActivity a = Robolectric.buildActivity(ClassNowActivity.class, intent).setup().get();
        // Ready means both that the title is filled and that the group notice is in the message
        // list, because several tests expect that notice to be the first row.
        TestSteps.until("lesson title and group", 10000, () -> text(a, R.id.class_name_now).length() > 0
                && CloudLessonMessageLoop.getInstance().getClassMsgList().stream().anyMatch(d -> d.getMsgTitle().startsWith("当前所在小组")));
        return a;
    }

    /**
     * Publishes, then waits up to 10 s; the payload doubles as the wait's label, so a timeout
     * names the notice that was never seen.
     */
    static void notice(String topic, String payload, Callable<Boolean> seen) throws Exception {
        TestSteps.publish(topic, payload);
        TestSteps.until(payload, 10000, seen);
    }

    static void expect(Activity a, String kind, String payload, String message) throws Exception {
        // Every expect targets lesson 30101, e.g. kind "examNotice" gives topic
        // "info/lesson/examNotice/30101".
        notice(L + kind + "/30101", payload, shows(a, message));
    }

    /**
     * Scans only the RecyclerView's attached children, so a row that is not bound yet returns null
     * instead of being found.
     */
    static View row(Activity a, String message) {
        RecyclerView list = a.findViewById(R.id.recycler_view_class_now);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // A row shows either the user's own message or a classmate's, and the visibility of
            // my_message picks which TextView to compare; this is how the echo of the user's own
            // bullet is found under my_bragger.
            boolean mine = v.findViewById(R.id.my_message).getVisibility() == View.VISIBLE;
            if (message.equals(text(v, mine ? R.id.my_bragger : R.id.class_bt_message))) return v;
        }
        return null;
    }

    static Callable<Boolean> shows(Activity a, String message) {
        return () -> row(a, message) != null;
    }

    static String text(Object parent, int id) {
        // The root may be an Activity or a View; the found view is cast to TextView, so an id that
        // is absent or is not a TextView throws.
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static void tap(Activity a, String message) {
        // Throws NullPointerException when no attached row shows the message, so callers wait on
        // shows() first.
        row(a, message).findViewById(R.id.title_relative).performClick();
    }

    static int statusIcon(View row) {
        ImageView icon = row.findViewById(R.id.data_status);
        // Gives the drawable resource the status icon was created from, or 0 when the icon is
        // hidden, so the result compares directly with R.drawable download states.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    static Fragment fragment(ClassNowActivity a, Class<?> cls) {
        // First attached fragment of the class, or null if none is attached.
        return a.getSupportFragmentManager().getFragments().stream().filter(cls::isInstance).findFirst().orElse(null);
    }

    static String nonce() {
        // nanoTime modulo 1e9 written in base 36 gives at most six characters, e.g. 123456789
        // becomes "21i3v9".
        return Long.toString(System.nanoTime() % 1000000000L, 36);
    }

    /**
     * Content is inserted as is, so callers pass text without quotes or backslashes.
     */
    static String bullet(String content) {
        return "{\"userName\":\"王芳\",\"content\":\"" + content + "\"}";
    }

    /**
     * A null who omits responserList, an empty who gives an empty list, and otherwise one
     * responder, named as the signed-in user only for "10001". In the tests, type 1 is a named
     * question, 2 a random call and 3 the race; status 1 starts and 2 ends. For example, quiz("x",
     * 3, 2, "10002") yields one responder with userId 10002.
     */
    static String quiz(String id, int type, int status, String who) {
        return "{\"id\":\"" + id + "\",\"type\":" + type + ",\"status\":" + status + (who == null ? "" : ",\"responserList\":["
                + (who.isEmpty() ? "" : "{\"userId\":\"" + who + "\",\"userName\":\"" + ("10001".equals(who) ? "李明" : "王芳") + "\"}") + "]") + "}";
    }

    /**
     * f is read in triples of display name, server path and type, and every file is stamped with n
     * as its report time and "S"+n as the share id; a length that is not a multiple of three
     * throws ArrayIndexOutOfBoundsException. Rows are titled name plus type, e.g. ("a", "x.pdf",
     * ".pdf") shows as "a.pdf".
     */
    static String files(String n, String... f) {
        String s = "";
        for (int i = 0; i < f.length; i += 3) {
            s += (i > 0 ? "," : "") + String.format("{\"fileName\":\"%s\",\"httpUrl\":\"http://lessons.example/files/%s\",\"fileType\":\"%s\","
                    + "\"fileReportTime\":\"%s\"}", f[i], f[i + 1], f[i + 2], n);
        }
        return "{\"id\":\"S" + n + "\",\"userName\":\"张老师\",\"fileList\":[" + s + "]}";
    }

    static Intent startedOf(Class<?> cls) throws Exception {
        // One-element array, because the lambda cannot assign a local variable.
        Intent[] next = {null};
        TestSteps.until(cls.getSimpleName() + " started", 10000, () -> {
            Intent i = TestSteps.started();
            // Each poll takes one started intent; an intent of another class leaves next[0]
            // unchanged, so the wait ends on the first intent that starts cls.
            return (next[0] = i != null && cls.getName().equals(i.getComponent().getClassName()) ? i : next[0]) != null;
        });
        return next[0];
    }

    /** Destroys a finishing activity as Android would, so its receiver goes. */
    static void closed(ActivityController<? extends Activity> c) {
        // Requires that the activity finished by itself before driving the rest of its lifecycle.
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    static int image(Activity a) {
        // The background's source resource tells a won race (fast_ans_ok) from a lost one
        // (fast_ans_no).
        return shadowOf(((ImageView) a.findViewById(R.id.fast_img)).getBackground()).getCreatedFromResId();
    }

    @After
    public void leaveLesson() {
        // The order matters: topics are unsubscribed while the client is still connected, then the
        // list is cleared, and the disconnect comes last so the next test's connect starts afresh.
        CloudLessonMessageLoop.getInstance().lessonUnsubscribe();
        CloudLessonMessageLoop.getInstance().clearLesson();
        if (MQTTClient.me().isConnected()) MQTTClient.me().disConnect();
    }

    @Test
    public void lessonOpensWithGroupNoticeTabsAndClosesOnClassDown() throws Exception {
        ClassNowActivity a = open("30001", true);
        assertEquals("第1课 函数的概念", text(a, R.id.class_name_now));
        RecyclerView list = a.findViewById(R.id.recycler_view_class_now);
        // The group notice must be the first attached child, not merely present.
        TestSteps.until("group notice first", 10000, () -> list.getChildCount() > 0 && row(a, "当前所在小组: 第一组") == list.getChildAt(0));

        a.findViewById(R.id.class_report_tv).performClick();
        // Gives the fragment transaction time to commit before hidden and visible are read.
        TestSteps.run(300);
        Fragment now = fragment(a, CurrentClassFragment.class), report = fragment(a, LessonReportFragment.class);
        assertTrue(now.isHidden() && report.isVisible());
        a.findViewById(R.id.current_class_tv).performClick();
        TestSteps.run(300);
        assertTrue(now.isVisible() && report.isHidden());

        // The class-down broadcast alone must finish the current lesson screen.
        TestSteps.app().sendBroadcast(new Intent("RECEIVE_CLASS_DOWN"));
        TestSteps.until("closed", 5000, a::isFinishing);
        ClassNowActivity h = lesson("30002", false); // a history lesson opens on the report tab only
        assertEquals("第2课 函数的表示", text(h, R.id.class_name_now));
        assertTrue(!h.findViewById(R.id.current_class_tv).isEnabled() && fragment(h, LessonReportFragment.class).isVisible());
    }

    @Test
    public void noticeIsHandledOnceAfterTheMainScreenWasClosedAndOpenedAgain() throws Exception {
        open("30101", true);
        // Disconnecting and then calling open again, which reconnects, re-creates the
        // subscriptions; counting the bullet afterwards catches a second handler left over from
        // the first connection, which would list it twice.
        MQTTClient.me().disConnect(); // as LancherActivity.onDestroy does
        TestSteps.run(2000);
        ClassNowActivity a = open("30101", true);
        String once = "一次 " + nonce();
        notice(L + "addScreenBullet/30101", bullet(once), shows(a, once));
        // Leaves 1.5 s after the first row for any duplicate delivery to arrive before counting.
        TestSteps.run(1500);
        assertEquals(1, CloudLessonMessageLoop.getInstance().getClassMsgList().stream().filter(d -> once.equals(d.getMsgTitle())).count());
    }

    @Test
    public void everyTeacherNoticeBecomesARowOrState() throws Exception {
        ClassNowActivity a = open("30101", true);
        String n = nonce();
        // Each notice has its own id except "r", which starts a race and is then won under the
        // same id.
        expect(a, "quizNotice", quiz("a" + n, 1, 2, "10002"), "老师指定了 王芳 回答问题");
        expect(a, "quizNotice", quiz("b" + n, 1, 2, "10001"), "老师指定了 你 回答问题");
        expect(a, "quizNotice", quiz("c" + n, 2, 2, "10002"), "老师随机点名选中了 王芳");
        expect(a, "quizNotice", quiz("d" + n, 2, 2, "10001"), "老师随机点名选中了 你");
        expect(a, "quizNotice", quiz("e" + n, 1, 2, ""), "老师取消提问");
        expect(a, "quizNotice", quiz("r" + n, 3, 1, null), "老师发起抢答");
        expect(a, "quizNotice", quiz("r" + n, 3, 2, "10002"), "王芳 成功抢到");
        expect(a, "quizNotice", quiz("s" + n, 3, 2, "10001"), "你 成功抢到");
        expect(a, "quizNotice", quiz("u" + n, 3, 2, null), "老师取消抢答");

        // Exam status 1 starts the test, 2 ends it and 3 publishes the answers; %d is filled for
        // each notice.
        String exam = "{\"exam\":{\"id\":\"E" + n + "\",\"subjectId\":\"40002\",\"status\":%d}}";
        expect(a, "examNotice", String.format(exam, 1), "发起课堂测试，点击进入");
        expect(a, "examNotice", String.format(exam, 2), "课堂测试已结束");
        expect(a, "examNotice", String.format(exam, 3), "课堂测试答案发布，点击进入");
        // Cleared so that the next started() returns the intent from the tap.
        TestSteps.drainStarted();
        tap(a, "发起课堂测试，点击进入");
        Intent reply = TestSteps.started();
        assertEquals(ReplyActivity.class.getName(), reply.getComponent().getClassName());
        // The start row passes subject id, exam id, class id and ANSWER false; the answers row
        // below differs only by ANSWER true.
        assertEquals("40002 E" + n + " 30101 false", reply.getStringExtra("TEST_QUESTION_ID") + " " + reply.getStringExtra("EXAM_ID")
                + " " + reply.getStringExtra("CLASS_ID") + " " + reply.getBooleanExtra("ANSWER", false));
        tap(a, "课堂测试答案发布，点击进入");
        assertTrue(TestSteps.started().getBooleanExtra("ANSWER", false));

        // The wait is on the last file, so the two earlier rows are checked afterwards: the .jpg
        // gets a row and the .txt does not.
        notice(L + "share/30101", files(n, "图" + n, "photo.jpg", ".jpg", "记录", "log.txt", ".txt", "讲义" + n, "notes.pdf", ".pdf"),
                shows(a, "讲义" + n + ".pdf"));
        assertTrue(row(a, "图" + n + ".jpg") != null && row(a, "记录.txt") == null);

        // The user 10001 belongs only to the second group, so the notice names that group and the
        // loop stores its id and code.
        notice(L + "groupUpdate/30101", "{\"lessonGroups\":[{\"id\":\"O" + n + "\",\"name\":\"别组\",\"code\":\"X\",\"userList\":[{\"id\":\"10002\"}]},"
                + "{\"id\":\"G" + n + "\",\"name\":\"新组" + n + "\",\"code\":\"N" + n + "\",\"userList\":[{\"id\":\"10001\"}]}]}", shows(a, "小组变化通知:你已被分到 新组" + n));
        assertEquals("G" + n + " N" + n, CloudLessonMessageLoop.getInstance().groupId + " " + CloudLessonMessageLoop.getInstance().groupCode);

        // A discussion for 10002 only is published first; once the user's own discussion shows,
        // the earlier one must have left no row.
        TestSteps.publish(L + "startDiscuss/30101", "{\"name\":\"别人的\",\"duration\":\"9\",\"userIds\":[\"10002\"]}");
        notice(L + "startDiscuss/30101", "{\"name\":\"函数" + n + "\",\"duration\":\"3\",\"userIds\":[\"10002\",\"10001\"]}", shows(a, "讨论主题：函数" + n));
        assertNull(row(a, "讨论主题：别人的"));
        // Duration "3" counts down through two and one seconds and then shows the ended text, each
        // step within 5 s.
        for (String left : new String[]{"00:00:02", "00:00:01", "已结束"}) {
            TestSteps.until("countdown " + left, 5000, () -> left.equals(text(row(a, "讨论主题：函数" + n), R.id.discuss_time_tv)));
        }

        // The class-level topic for class 1002 closes the screen, shows the class-over toast and
        // broadcasts RECEIVE_UPDATE_LESSON_LIST.
        notice("info/class/classLessonUpdate/1002", "{}", a::isFinishing);
        assertEquals("已下课!", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf((Application) TestSteps.app()).getBroadcastIntents().stream().anyMatch(i -> "RECEIVE_UPDATE_LESSON_LIST".equals(i.getAction())));
    }

    /** A lesson left (back to the list) is unsubscribed whole: its discussion and its class's end do not reach the lesson opened next. */
    @Test
    public void noticesOfTheLessonLeftDoNotReachTheNextOne() throws Exception {
        connect();
        // Opened without isCurrLesson, then torn down the way leaving for the list does.
        ActivityController<ClassNowActivity> left = Robolectric.buildActivity(ClassNowActivity.class,
                new Intent(TestSteps.app(), ClassNowActivity.class).putExtra("classId", "30101")).setup();
        TestSteps.until("lesson 30101", 10000, () -> text(left.get(), R.id.class_name_now).length() > 0);
        TestSteps.run(1000);
        left.pause().stop().destroy();
        ClassNowActivity next = lesson("30001", true);
        String n = nonce(), sync = "同学 " + n;
        // Both notices for the left lesson and its class go out before the bullet loop, which
        // keeps the new lesson open for several seconds for them to arrive if they were going to.
        TestSteps.publish(L + "startDiscuss/30101", "{\"name\":\"旧课" + n + "\",\"duration\":\"9\",\"userIds\":[\"10001\"]}");
        TestSteps.publish("info/class/classLessonUpdate/1002", "{}");
        // At most ten bullets, one per second, with the assertion checked before each publish.
        for (int i = 0; row(next, sync) == null; i++) {
            assertTrue("bullet in the next lesson", i < 10);
            TestSteps.publish(L + "addScreenBullet/30001", bullet(sync));
            TestSteps.run(1000);
        }
        assertNull(row(next, "讨论主题：旧课" + n));
        assertFalse(next.isFinishing());
    }

    /** The cloud client matches MQTT filters: a '+' subscription gets the notice of any one class. */
    @Test
    public void plusFilterGetsTheNoticeOfEachClass() throws Exception {
        connect();
        // The wildcard subscription should match class 7, which no lesson here belongs to.
        MQTTClient.me().subscribe("info/class/classLessonUpdate/+", 1);
        long[] next = {0};
        TestSteps.until("class down", 15000, () -> {
            // Republishes once a second until the toast appears, within 15 s, since the
            // subscription may not yet be active on the broker.
            if (System.currentTimeMillis() > next[0]) {
                next[0] = System.currentTimeMillis() + 1000;
                TestSteps.publish("info/class/classLessonUpdate/7", "{}");
            }
            return "已下课!".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void bulletBoxFollowsTeacherAndRefusesEmptyOrLongElseSendsAndEchoes() throws Exception {
        ClassNowActivity a = open("30101", true);
        String sent = "懂了 " + nonce(), bullets = L + "screenBulletStatusUpdate/30101";
        EditText box = a.findViewById(R.id.barrage_edit);
        View send = a.findViewById(R.id.barrage_send);
        // Status 0 disables both the box and the send button and sets a hint; status 1 enables
        // them again.
        notice(bullets, "{\"status\":0}", () -> "老师未开启弹幕".contentEquals(box.getHint()));
        assertFalse(box.isEnabled() || send.isEnabled());
        notice(bullets, "{\"status\":1}", () -> "弹幕已开启".contentEquals(box.getHint()));
        assertTrue(box.isEnabled() && send.isEnabled());
        // Blanks alone count as empty, and 51 characters exceed the limit of 50; neither is sent.
        box.setText("   ");
        send.performClick();
        assertEquals("输入的弹幕不能为空", ShadowToast.getTextOfLatestToast());
        // A new char array holds only '\0', so replacing that character gives a string of 51
        // identical characters.
        box.setText(new String(new char[51]).replace('\0', '长'));
        send.performClick();
        assertEquals("输入的字数不能超过50", ShadowToast.getTextOfLatestToast());
        box.setText(sent);
        send.performClick();
        TestSteps.until("bullet echoed", 10000, shows(a, sent));
        // A sent bullet both comes back as the user's own row and empties the box.
        TestSteps.until("box cleared", 5000, () -> box.length() == 0);
    }

    @Test
    public void sharedFilesDownloadThenOpenByType() throws Exception {
        ClassNowActivity a = open("30101", true);
        // Saved files are named with the report time n in front, e.g. n followed by the
        // lecture-notes name and ".pdf".
        String n = nonce(), dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EasyShow/";
        // Five files: three present on the server, one whose name holds parent path segments, and
        // one whose path is absent on the server.
        notice(L + "share/30101", files(n, "照片", "photo.jpg", ".jpg", "视频", "video.mp4", ".mp4", "讲义", "notes.pdf", ".pdf",
                "/../../越界", "photo.jpg", ".jpg", "缺失", "missing" + n + ".pdf", ".pdf"), shows(a, "缺失.pdf"));
        for (String name : new String[]{"照片.jpg", "视频.mp4", "讲义.pdf"}) {
            TestSteps.until(name + " downloaded", 15000, () -> statusIcon(row(a, name)) == R.drawable.download_file_complete);
        }
        TestSteps.until("missing file fails", 15000, () -> statusIcon(row(a, "缺失.pdf")) == R.drawable.download_file_error);
        // Checked once the others have settled: the name with parent segments ends on the error
        // icon.
        assertEquals(R.drawable.download_file_error, statusIcon(row(a, "/../../越界.jpg")));
        assertTrue(new File(dir + n + "讲义.pdf").length() > 100);

        TestSteps.drainStarted();
        tap(a, "照片.jpg");
        // Tapping an image opens a dialog and does not start an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        tap(a, "视频.mp4");
        Intent video = TestSteps.started();
        // A video starts VideoPlayerActivity with the saved path, compared as class name plus path
        // in one string.
        assertEquals(VideoPlayerActivity.class.getName() + dir + n + "视频.mp4", video.getComponent().getClassName() + video.getStringExtra("filePath"));
        TestSteps.forgetFileRoots();
        tap(a, "讲义.pdf");
        Intent pdf = TestSteps.started();
        // A pdf opens with ACTION_VIEW on a content URI, and the name and length served for that
        // URI must match the saved file.
        assertEquals(Intent.ACTION_VIEW + " application/pdf content", pdf.getAction() + " " + pdf.getType() + " " + pdf.getData().getScheme());
        assertEquals(n + "讲义.pdf " + new File(dir + n + "讲义.pdf").length(), TestSteps.served(pdf.getData()));
        tap(a, "/../../越界.jpg");
        // Tapping the row that failed starts nothing.
        assertNull(TestSteps.started());

        // A tap on the error icon downloads again.
        Callable<Long> tries = () -> Files.readAllLines(Paths.get("/tmp/bhshare-standins/server.log")).stream().filter(s -> s.contains("missing" + n)).count();
        long before = tries.call();
        row(a, "缺失.pdf").findViewById(R.id.data_status).performClick();
        TestSteps.until("retried", 10000, () -> tries.call() > before);
        TestSteps.until("fails again", 10000, () -> statusIcon(row(a, "缺失.pdf")) == R.drawable.download_file_error);
    }

    /** More rows than the recycled holders kept, so a redraw puts the file row's holder on another row mid-download. */
    @Test
    public void downloadEndsOnItsOwnRowWhenTheListIsRedrawnMeanwhile() throws Exception {
        ClassNowActivity a = open("30101", true);
        String n = nonce(), name = "慢" + n + ".pdf";
        // The bullets are added before the file so that enough rows follow and precede the file
        // row for a redraw to rebind holders.
        for (int i = 0; i < 5; i++) {
            notice(L + "addScreenBullet/30101", bullet(i + n), shows(a, i + n));
        }
        CountDownLatch sent = new CountDownLatch(1);
        // A loopback server on a free port whose handler holds every response until the latch
        // opens or 15 s pass.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", x -> {
            try {
                sent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = "%PDF-1.4 slow".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        slow.start();
        try {
            // The share's base URL is swapped for the local server, so only this file is slow.
            notice(L + "share/30101", files(n, "慢" + n, "slow.pdf", ".pdf").replace("http://lessons.example/files/",
                    "http://127.0.0.1:" + slow.getAddress().getPort() + "/"), shows(a, name));
            TestSteps.until("downloading", 10000, () -> row(a, name).findViewById(R.id.data_progress_tv).getVisibility() == View.VISIBLE);
            // A bullet arriving mid-download redraws the list while the response is still held.
            notice(L + "addScreenBullet/30101", bullet("后" + n), shows(a, "后" + n));
            // The response is released only after the redraw, so the download completes after the
            // file row's holder may have moved.
            sent.countDown();
            TestSteps.until("done on its row", 10000, () -> statusIcon(row(a, name)) == R.drawable.download_file_complete);
        } finally {
            // stop(0) closes the server at once, even if the test failed.
            slow.stop(0);
        }
    }

    @Test
    public void raceOpensFromStartNoticeAndEndsWonOrLost() throws Exception {
        open("30101", true);
        String n = nonce();
        // A race start notice (type 3, status 1) makes the lesson start FastAnswerActivity; the
        // test builds that activity from the captured intent.
        TestSteps.publish(L + "quizNotice/30101", quiz("W" + n, 3, 1, null));
        ActivityController<FastAnswerActivity> race = Robolectric.buildActivity(FastAnswerActivity.class, startedOf(FastAnswerActivity.class)).setup();
        TestSteps.until("timer ticks", 5000, () -> "00:00:01".equals(text(race.get(), R.id.time_tv)));
        // A full back press, down then up, only shows a toast and does not finish the race screen.
        race.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        race.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("请点击放弃按钮退出此界面", ShadowToast.getTextOfLatestToast());
        assertFalse(race.get().isFinishing());

        race.get().findViewById(R.id.fast_ans_go_bt).performClick();
        Intent won = startedOf(FastAnsResultActivity.class);
        closed(race);
        // The won result carries YouGet true and the elapsed time, which is at least one second
        // because the timer had already shown one second.
        assertTrue(won.getBooleanExtra("YouGet", false) && won.getStringExtra("FastAnsTime").matches("00:00:0[1-9]"));
        ActivityController<FastAnsResultActivity> result = Robolectric.buildActivity(FastAnsResultActivity.class, won).setup();
        assertEquals(won.getStringExtra("FastAnsTime"), text(result.get(), R.id.time_tv));
        assertEquals(R.drawable.fast_ans_ok, image(result.get()));
        result.get().findViewById(R.id.close_result_bt).performClick();
        closed(result);

        // Another student was faster.
        TestSteps.publish(L + "quizNotice/30101", quiz("L" + n, 3, 1, null));
        Intent start = startedOf(FastAnswerActivity.class);
        ActivityController<FastAnswerActivity> late = Robolectric.buildActivity(FastAnswerActivity.class, start).setup();
        // A result notice naming 10002 for the open race makes it start the lost result.
        TestSteps.publish(L + "quizNotice/30101", quiz("L" + n, 3, 2, "10002"));
        Intent lost = startedOf(FastAnsResultActivity.class);
        closed(late);
        FastAnsResultActivity sorry = Robolectric.buildActivity(FastAnsResultActivity.class, lost).setup().get();
        assertEquals(R.drawable.fast_ans_no, image(sorry));
        assertEquals("很遗憾，慢了一步", text(sorry, R.id.text_show_fast_ans));

        // The same start intent is reused to show that the give-up button finishes the screen.
        FastAnswerActivity giveUp = Robolectric.buildActivity(FastAnswerActivity.class, start).setup().get();
        giveUp.findViewById(R.id.close_bt).performClick();
        assertTrue(giveUp.isFinishing());
    }

    @Test
    public void timeOutCountsThreeTwoOneIntoTheRaceOrStopsWhenClosed() {
        TimeOutActivity t = Robolectric.buildActivity(TimeOutActivity.class).setup().get();
        // Each number stays for one second; after the third second the countdown finishes and
        // starts FastAnswerActivity.
        for (String s : new String[]{"3", "2", "1"}) {
            assertEquals(s, text(t, R.id.text_to_one));
            assertFalse(t.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
        assertTrue(t.isFinishing());
        assertEquals(FastAnswerActivity.class.getName(), TestSteps.started().getComponent().getClassName());

        // The race notice closes the count-down, which then starts nothing.
        ActivityController<TimeOutActivity> closed = Robolectric.buildActivity(TimeOutActivity.class).setup();
        // The race broadcast finishes a running countdown; four further seconds after destroy then
        // start nothing.
        TestSteps.app().sendBroadcast(new Intent("RECEIVE_FAST_ANSWER_EVENT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.get().isFinishing());
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertNull(TestSteps.started());
    }

    @Test
    public void lessonScreenReleasesItsWakeLockWhenDestroyed() {
        Intent intent = new Intent(TestSteps.app(), ClassNowActivity.class).putExtra("classId", "30002").putExtra("isCurrLesson", false);
        // Only create has run, and the wake lock tagged "MyTag" is already held; the full
        // lifecycle that follows must release it.
        ActivityController<ClassNowActivity> c = Robolectric.buildActivity(ClassNowActivity.class, intent).create();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue("MyTag".equals(shadowOf(lock).getTag()) && lock.isHeld());
        c.start().resume().pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    /** A classmate's bullet already listed when the group answer first arrives stays, after the group notice. */
    @Test
    public void groupNoticeKeepsAMessageListedBeforeIt() throws Exception {
        // Signs in without the launcher, so the message list can be seeded before the lesson
        // screen exists.
        CloudLessonMessageLoop.getInstance().setUserModel(TestSteps.signIn("10001", "13800000001", "李明"));
        CloudLessonMessageLoop.getInstance().clearLesson();
        ClassNowDates bullet = new ClassNowDates();
        bullet.setName("王芳");
        bullet.setTime(ClassNowDates.timeMinute(String.valueOf(System.currentTimeMillis())));
        bullet.setClassId("30001");
        bullet.setMsgTitle("早到的弹幕");
        bullet.setMsgType(CloudLessonMessageLoop.MSG_TYPE_BARRAGE_STATUS_FROM_TEACHER);
        // Listed before the activity is created, so it comes first in time.
        CloudLessonMessageLoop.getInstance().getClassMsgList().add(bullet);
        Robolectric.buildActivity(ClassNowActivity.class, new Intent(TestSteps.app(), ClassNowActivity.class).putExtra("classId", "30001")).setup();
        TestSteps.until("group notice", 10000, () -> !CloudLessonMessageLoop.getInstance().groupId.isEmpty());
        // The group notice is put ahead of the earlier message, and that message is kept second
        // rather than dropped.
        assertEquals(Arrays.asList("当前所在小组: 第一组", "早到的弹幕"),
                CloudLessonMessageLoop.getInstance().getClassMsgList().stream().map(ClassNowDates::getMsgTitle).collect(Collectors.toList()));
    }
}
