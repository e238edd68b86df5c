package com.norvezo.bhshare.box;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvezo.bhshare.AppHost;
import com.norvezo.bhshare.TestSteps;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.activity.ClassNowTeacherActivity;
import com.norvezo.bhshare.main.activity.DispatchLiveActivity;
import com.norvezo.bhshare.main.activity.LancherActivity;
import com.norvezo.bhshare.main.fragment.ClassReportFragment;
import com.norvezo.bhshare.main.fragment.HomeFragment;
import com.norvezo.bhshare.main.fragment.PPTControlFragment;
import com.norvezo.bhshare.main.fragment.StudentBarrageFragment;
import com.norvezo.bhshare.main.fragment.TeacherFragment;
import com.norvezo.bhshare.main.model.bean.ClassNowDates;
import com.norvezo.bhshare.main.model.bean.ClassStatus;
import com.norvezo.bhshare.utils.PreferenceUtils;
import com.norvezo.bhshare.utils.mqtt.MQTTClient;
import com.norvezo.bhshare.utils.mqtt.MQTTDataCallback;
import com.norvezo.bhshare.utils.mqtt.MQTTMessageLoop;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The classroom box's notices, published on the broker, through HomeFragment's subscription to MQTTMessageLoop and its screens. */
@RunWith(RobolectricTestRunner.class)
public class BoxMessagesTest {

    /**
     * Unique per test instance. It is the player id and the preference key of the saved class
     * list, so lists from other runs stay separate.
     */
    private final String account = "s" + System.currentTimeMillis();
    private final MQTTMessageLoop loop = MQTTMessageLoop.me();
    /**
     * Broadcast actions with RECEIVE_ and _EVENT stripped, in arrival order.
     */
    private final List<String> events = new ArrayList<>();

    /** The Player prefs as the host writes them (no code of the app does). */
    private void player(String id) {
        // The edit is applied to the in-memory preferences at once, so reads right after see the
        // id.
        TestSteps.app().getSharedPreferences("Player", Context.MODE_PRIVATE).edit().putString("getStuOrTeaIdString", id).putString("countString", "小明").apply();
    }

    /** The home tab links the box at 127.0.0.1; waits until its topics are subscribed. */
    private void connectBox() throws Exception {
        Context app = TestSteps.app();
        player(account);
        TestSteps.signIn("10001", "13800000000", "小明");
        PreferenceUtils.putString(app, "InputMCUIP", "127.0.0.1");
        AppHost.start(LancherActivity.class, new Intent());
        IntentFilter filter = new IntentFilter();
        // Reads every public field named RECEIVE... from the loop instance and listens for each
        // action string it holds.
        for (Field f : MQTTMessageLoop.class.getFields()) {
            if (f.getName().startsWith("RECEIVE")) {
                filter.addAction((String) f.get(loop));
            }
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions without those parts pass unchanged, such as receiveClassStatusEvent in
                // everyTopicIsHandled's expected list.
                events.add(intent.getAction().replace("RECEIVE_", "").replace("_EVENT", ""));
            }
        }, filter);
        // The add-class topic is subscribed next to last: once a probe on it arrives, the subscriptions are in place.
        String probe = "{\"msgId\":\"" + account + "\"}";
        // Next allowed probe time; probes go out at most once a second while the client is
        // connected.
        long[] next = {0};
        TestSteps.until("box subscriptions", 30000, () -> {
            if (events.contains("ADD_CLASS")) {
                return true;
            }
            if (MQTTClient.me().isConnected() && System.currentTimeMillis() > next[0]) {
                next[0] = System.currentTimeMillis() + 1000;
                TestSteps.publish(loop.CLASS_RECEIVE_ADD_CLASS_TOPIC, probe);
            }
            return false;
        });
        // The loop parsed the probe's msgId, showing the add-class handler ran.
        assertEquals(account, loop.reAddCodeModel.getMsgId());
        // The probe's broadcasts are dropped so tests count only their own.
        events.clear();
    }

    /** Publishes as the box or teacher would and waits for the loop's broadcast. */
    private void send(String topic, String payload) throws Exception {
        // Waits for any one new broadcast, not a specific one, for up to 15 s.
        int before = events.size();
        // Payloads are written with single quotes and turned into JSON quotes here, so a value
        // cannot contain an apostrophe.
        TestSteps.publish(topic, payload.replace('\'', '"'));
        TestSteps.until(topic, 15000, () -> events.size() > before);
    }

    private void box(String name, String payload) throws Exception {
        // Box notices go to info/<name>/BHIP101/1.
        send("info/" + name + "/BHIP101/1", payload);
    }

    private void classState(String id, int state) throws Exception {
        // The nanoTime reportTime makes every status payload distinct, because the loop drops a
        // payload identical to the one before.
        send(loop.CLASSSTATUSTOPIC, "{'classID':'" + id + "','state':" + state + ",'reportTime':'" + System.nanoTime()
                + "','courseName':'数学" + id + "','teacherName':'王老师'}");
    }

    /** Drops the box link as the Mine tab's logout does, so that the next start links it afresh. */
    @After
    public void dropBox() throws Exception {
        if (MQTTClient.me().isConnected()) {
            MQTTClient.me().disConnect();
        }
        if (HomeFragment.connection != null) {
            HomeFragment.connection.disconnect();
            HomeFragment.connection = null;
        }
        // The client forgets its connection only when the service reports the disconnect.
        TestSteps.run(1000);
        // Checked only after waiting, because the client clears its state when the service reports
        // the disconnect.
        assertFalse(MQTTClient.me().isConnected());
    }

    @Test
    public void everyTopicIsHandled() throws Exception {
        connectBox();
        String cls = "C" + account;
        // State 1 starts the class and makes it current.
        classState(cls, 1);
        assertEquals(cls, loop.currentClassId);
        box("exam", "{'id':'E1','name':'小测','url':'http://q','questionList':[{'type':1},{'type':3}]}");
        // Question indexes count from 0, so the second question has index 1.
        assertEquals(1, loop.examQusHashMap.get("E1").getQuestionList().get(1).getIndex());
        box("examAnswer", "{'examID':'E1','questionList':[{'answer':''},{'answer':'1'}]}");
        // opt 1 ends the exam and opt 2 cancels it. An end for the unknown E9 adds the missed-test
        // row instead.
        box("endExam", "{'id':'E1','opt':1}");
        box("endExam", "{'id':'E1','opt':2}");
        box("endExam", "{'id':'E9','opt':1}");
        box("quickQuestion", "{'state':1}");
        assertEquals(1, loop.classList.get(0).getFastAnswerCount());
        box("sendDataFile", "{'id':'F1','fileList':[{'fileName':'notes','url':'http://f/notes.pdf','type':'.pdf'}]}");
        // A .pdf file row gets data-file type 5.
        assertEquals(5, loop.classMsgList.get(loop.classMsgList.size() - 1).getMsgDataFileType());
        box("sendBulletScreen", "{'studentName':'小红','message':'老师好'}");
        assertEquals("老师好", loop.barrageTeacherHashMap.get(cls).get(0).getMessage());
        box("bulletScreenState", "{'state':1}");
        assertTrue(loop.isOpenBarrage);
        box("shareSource", "{'name':'A','opt':1,'devList':[{'type':1,'url':'rtmp://a'}]}");
        send(loop.CLASS_CHANGE_GROUP_TOPIC, "{'deviceCode':'D7'}");
        assertEquals("D7", loop.groupIpModel.getDeviceCode());
        send("discuss/1", "{'name':'光合作用','time':'300'}");
        box("shareSource", "{'name':'B','opt':0,'devList':[]}");
        assertEquals("B", loop.shareMap.get("share").getName());
        // Asking the signed-in account gives a row addressed to you; asking another student gives
        // a row naming them.
        box("askQuestion", "{'studentID':'" + account + "','studentName':'小明'}");
        box("askQuestion", "{'studentID':'x','studentName':'小刚'}");
        // The same payload right after is dropped; the upload-file topic is taken before that check.
        TestSteps.publish("info/askQuestion/BHIP101/2", "{\"studentID\":\"x\",\"studentName\":\"小刚\"}");
        send(loop.CLASS_TEST_QUS_UPFILE_TOPIC, "{}");
        // The two identical upload-file payloads both broadcast, as the last two events show.
        send(loop.CLASS_TEST_QUS_UPFILE_TOPIC, "{}");

        // Eleven rows: the quick question, the bullet message, the opt-1 share, the group change
        // and the uploads add none, and the repeated ask is dropped.
        assertEquals(Arrays.asList("发起课堂测试:小测，点击进入", "课堂测试:小测 答案发布，点击进入", "课堂测试:小测 已结束",
                "课堂测试:小测 已取消", "您已经错过此次测试", "notes", "老师开启弹幕", "讨论内容：光合作用", "老师取消分享",
                "你\t被老师提问，请回答问题", "小刚\t被老师提问"), loop.classMsgList.stream().map(ClassNowDates::getMsgTitle).collect(Collectors.toList()));
        // Eighteen broadcasts, one per notice that was not dropped, including three end-exam ones.
        assertEquals("receiveClassStatusEvent TEACHER_QUSTION TEACHER_ANSWER TESET_END_EXAM TESET_END_EXAM TESET_END_EXAM FAST_ANSWER"
                + " DOWN_FILE TEACHER_GET_BARRAGE STUDENT_GET_BARRAGE_STATUS SHARE_SOURCE CHANGE_GROUP DISCUSS SHARE_SOURCE TEACHER_ASK"
                + " TEACHER_ASK UPLOAD_CLASS_STUDENT_PIC UPLOAD_CLASS_STUDENT_PIC", String.join(" ", events));
    }

    /** A status with no body in the middle of a class does not stop the file shared after it. */
    @Test
    public void fileAfterAnEmptyStatusStillComesThrough() throws Exception {
        connectBox();
        classState("N" + account, 1);
        // The empty status still raises a broadcast and leaves the current class unchanged.
        send(loop.CLASSSTATUSTOPIC, "");
        box("sendDataFile", "{'id':'F2','fileList':[{'fileName':'讲义','url':'http://f/a.pdf','type':'.pdf'}]}");
        assertEquals("N" + account + " 讲义", loop.currentClassId + " " + loop.classMsgList.get(loop.classMsgList.size() - 1).getMsgTitle());
    }

    /** Topics match as MQTT filters: a subscription gets no message of a longer topic, a '+' one gets each level's. */
    @Test
    public void messagesReachOnlyTheSubscriptionsTheyMatch() throws Exception {
        connectBox();
        String t = "info/test/" + account;
        List<String> got = new CopyOnWriteArrayList<>();
        for (String filter : new String[]{t, t + "/+"}) {
            // One exact filter and one with a trailing '+'. A publish to t/1 matches only the '+'
            // filter.
            MQTTClient.me().subscribe(filter, 1, new MQTTDataCallback() {
                @Override
                public void returnData(String topic, String msgContent) {
                    got.add(filter + " " + topic);
                }
            });
        }
        long[] next = {0};
        TestSteps.until("a message on " + t + "/1", 15000, () -> {
            if (System.currentTimeMillis() > next[0]) {
                next[0] = System.currentTimeMillis() + 1000;
                TestSteps.publish(t + "/1", "{}");
            }
            return !got.isEmpty();
        });
        TestSteps.run(500);
        // Retried publishes can deliver more than once, so duplicates are removed before
        // comparing.
        assertEquals("[" + t + "/+ " + t + "/1]", got.stream().distinct().collect(Collectors.toList()).toString());
    }

    @Test
    public void oneClassStartedAndKeptPerAccount() throws Exception {
        connectBox();
        String a = "A" + account, b = "B" + account;
        classState(a, 1);
        box("sendBulletScreen", "{'studentName':'小红','message':'" + a + "'}");
        classState(b, 1);
        assertEquals(b, loop.currentClassId);
        // Starting class B clears the barrage kept for A.
        assertTrue(loop.barrageTeacherHashMap.isEmpty());
        // The account's saved list holds the newest class first.
        List<ClassStatus> saved = JSON.parseArray(PreferenceUtils.getString(TestSteps.app(), account, ""), ClassStatus.class);
        assertEquals(Arrays.asList(b, a), Arrays.asList(saved.get(0).getClassID(), saved.get(1).getClassID()));
        assertEquals(Arrays.asList(1, 0), Arrays.asList(saved.get(0).getState(), saved.get(1).getState()));
        // Another teacher ending class A leaves B running.
        classState(a, 0);
        assertEquals(b, loop.currentClassId);
        classState(b, 0);
        assertEquals("", loop.currentClassId);
        assertEquals(2, loop.classList.size());
        assertEquals(0, loop.classList.get(0).getState() + loop.classList.get(1).getState());
        // Another account keeps its own list.
        player(account + "x");
        classState("X" + account, 1);
        assertEquals(1, JSON.parseArray(PreferenceUtils.getString(TestSteps.app(), account + "x", ""), ClassStatus.class).size());
        assertEquals(2, JSON.parseArray(PreferenceUtils.getString(TestSteps.app(), account, ""), ClassStatus.class).size());
    }

    @Test
    public void examIsScored() throws Exception {
        connectBox();
        classState("E" + account, 1);
        box("exam", "{'id':'T1','name':'周测','questionList':[{'type':1},{'type':2},{'type':3},{'type':1}]}");
        // Unanswered locally: empty teacher answers count as right, a true/false needs an answer; a fifth answer has no question.
        box("examAnswer", "{'examID':'T1','questionList':[{'answer':''},{'answer':''},{'answer':'1'},{'answer':''},{'answer':''}]}");
        // Three of the four questions count as right, giving 3/4 = 75.00%.
        assertEquals("75.00%", loop.examQusHashMap.get("T1").getCorrectRate());
        assertEquals("1", loop.examQusHashMap.get("T1").getQuestionList().get(2).getTeacherAnswer());
        JSONObject stored = JSON.parseArray(PreferenceUtils.getString(TestSteps.app(), account, "")).getJSONObject(0);
        // The rate is also written into the account's saved class list under examList.
        assertEquals("75.00%", stored.getJSONArray("examList").getJSONObject(0).getString("correctRate"));
        // Answers to an exam never received are kept but give no row.
        int rows = loop.classMsgList.size();
        box("examAnswer", "{'examID':'T9','questionList':[{'answer':''}]}");
        assertEquals(rows, loop.classMsgList.size());
        assertTrue(loop.examAnsHashMap.containsKey("T9"));
    }

    @Test
    public void teacherScreenShowsClassAndBarrage() throws Exception {
        connectBox();
        classState("K" + account, 1);
        // setup runs the activity through create, start and resume, with the class already
        // running.
        Activity a = Robolectric.buildActivity(ClassNowTeacherActivity.class).setup().get();
        View v = a.getWindow().getDecorView();
        assertEquals("数学K" + account + " 王老师", text(v, R.id.classNameTv) + " " + text(v, R.id.teacherNameTv));
        Fragment ppt = null, barrage = null;
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
            ppt = f instanceof PPTControlFragment ? f : ppt;
            barrage = f instanceof StudentBarrageFragment ? f : barrage;
        }
        // The barrage tab shows first and the PPT tab is hidden.
        assertTrue(ppt.isHidden() && !barrage.isHidden());
        assertEquals(View.VISIBLE, a.findViewById(R.id.studentBarrageBottom).getVisibility());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.studentBarrageRecyclerView);
        box("sendBulletScreen", "{'studentName':'小红','message':'看不清'}");
        box("sendBulletScreen", "{'studentName':'小刚','message':'慢一点'}");
        // Waits until the second row is laid out, not only counted, so its view holder exists.
        TestSteps.until("barrage rows", 5000, () -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("慢一点", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.student_barrage_message));

        a.findViewById(R.id.pptControlTv).performClick();
        TestSteps.run(200);
        assertTrue(!ppt.isHidden() && barrage.isHidden());
        // The selected tab's text turns black and the other grey.
        assertEquals(0xFF000000, ((TextView) v.findViewById(R.id.pptControlTv)).getCurrentTextColor());
        assertEquals(0xFFADADAD, ((TextView) v.findViewById(R.id.studentBarrageTv)).getCurrentTextColor());
        assertEquals(View.VISIBLE, v.findViewById(R.id.pptControlBottom).getVisibility());
        a.findViewById(R.id.studentBarrageTv).performClick();
        TestSteps.run(200);
        assertTrue(ppt.isHidden() && !barrage.isHidden());
        a.findViewById(R.id.classNowTeacherBack).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void teacherScreenReleasesItsWakeLockWhenDestroyed() {
        // Only created, so the wake lock taken at creation can be checked while still held.
        ActivityController<ClassNowTeacherActivity> c = Robolectric.buildActivity(ClassNowTeacherActivity.class).create();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue("MyTag".equals(shadowOf(lock).getTag()) && lock.isHeld());
        // Running the rest of the lifecycle to destroy must release the lock.
        c.start().resume().pause().stop().destroy();
        assertFalse(lock.isHeld());
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static int rowColor(RecyclerView strip, int i) {
        // Rows are told apart by a ColorDrawable background; the selected row is 0xFFFF9800.
        return ((ColorDrawable) strip.findViewHolderForAdapterPosition(i).itemView.getBackground()).getColor();
    }

    private static String src(int type, String url) {
        return "{'type':" + type + ",'url':'rtmp://r/" + url + "'}";
    }

    private void share(int opt, String devList) throws Exception {
        // The nanoTime field keeps repeated shares distinct so the loop's repeat check does not
        // drop them.
        box("shareSource", "{'name':'老师屏幕','opt':" + opt + ",'devList':[" + devList + "],'n':" + System.nanoTime() + "}");
    }

    @Test
    public void liveShareFollowsTheTeacher() throws Exception {
        connectBox();
        classState("L" + account, 1);
        // Three sources are offered, but only two make rows on the strip.
        share(1, src(1, "a") + "," + src(2, "b") + "," + src(4, "c"));
        Activity a = Robolectric.buildActivity(DispatchLiveActivity.class, new Intent().putExtra("shareId", "share")).setup().get();
        RecyclerView strip = (RecyclerView) a.findViewById(R.id.recyclerDispachLive);
        ViewGroup preview = (ViewGroup) a.findViewById(R.id.previewDispachLive);
        assertEquals("老师屏幕", text(a.getWindow().getDecorView(), R.id.liveTitleName));
        TestSteps.until("strip", 5000, () -> strip.findViewHolderForAdapterPosition(1) != null);
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals(0xFFFF9800, rowColor(strip, 0));
        // The first row is selected and plays in a TXCloudVideoView.
        assertTrue(preview.getChildAt(0) instanceof TXCloudVideoView);
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestSteps.run(200);
        assertEquals(0xFFFF9800, rowColor(strip, 1));
        // Picking row 1 switches the stream but keeps a single view in the preview.
        assertEquals(1, preview.getChildCount());
        // rtmp://r/c still offered: it keeps playing; then gone: the first source plays.
        share(1, src(1, "d") + "," + src(4, "c"));
        TestSteps.run(200);
        assertEquals(0xFFFF9800, rowColor(strip, 1));
        assertFalse(0xFFFF9800 == rowColor(strip, 0));
        share(1, src(1, "f"));
        TestSteps.run(200);
        assertEquals(0xFFFF9800, rowColor(strip, 0));
        // Cancelling the share finishes the screen, empties the preview and shows a toast.
        share(0, "");
        assertTrue(a.isFinishing());
        assertEquals(0, preview.getChildCount());
        assertEquals("老师已取消分享", ShadowToast.getTextOfLatestToast());

        share(1, src(1, "g"));
        Activity b = Robolectric.buildActivity(DispatchLiveActivity.class, new Intent().putExtra("shareId", "share")).setup().get();
        assertFalse(b.isFinishing());
        // Ending the class also finishes a live screen that is open.
        classState("L" + account, 0);
        assertTrue(b.isFinishing());
    }

    @Test
    public void shareUpdateWithASourceWithoutUrlKeepsPlaying() throws Exception {
        connectBox();
        share(1, src(1, "a"));
        Activity a = Robolectric.buildActivity(DispatchLiveActivity.class, new Intent().putExtra("shareId", "share")).setup().get();
        // A source without a URL comes first, and the playing source survives as row 1.
        share(1, "{'type':1}," + src(1, "a"));
        RecyclerView strip = (RecyclerView) a.findViewById(R.id.recyclerDispachLive);
        TestSteps.until("strip", 5000, () -> strip.findViewHolderForAdapterPosition(1) != null);
        assertEquals(0xFFFF9800, rowColor(strip, 1));
        assertTrue(((ViewGroup) a.findViewById(R.id.previewDispachLive)).getChildAt(0) instanceof TXCloudVideoView);
    }

    @Test
    public void noteReachesTheTeacher() throws Exception {
        // Disconnects first, so the note is refused and the typed text kept.
        dropBox();
        player(account);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TeacherFragment teacher = new TeacherFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ClassReportFragment())
                .add(android.R.id.content, teacher).commitNow();
        assertTrue(teacher.getView() != null);
        EditText note = (EditText) host.findViewById(R.id.heart_edit);
        note.setText(" 讲慢一点 ");
        host.findViewById(R.id.heart_send).performClick();
        assertEquals("MQTT未连接，请重新扫码考勤后连接", ShadowToast.getTextOfLatestToast());
        assertEquals(" 讲慢一点 ", note.getText().toString());

        String topic = "info/note/BHIP101/" + account;
        // -E subscribes and exits at once. Together with -c and the fixed client id, this leaves a
        // persistent session, so the broker keeps the note for the later read.
        mosquittoSub(topic, "-E");
        connectBox();
        host.findViewById(R.id.heart_send).performClick();
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", note.getText().toString());
        TestSteps.run(1000);
        // -C 1 exits after one message; -W 15 gives up after 15 s.
        JSONObject heart = JSON.parseObject(mosquittoSub(topic, "-C", "1", "-W", "15"));
        assertEquals(Arrays.asList(topic, account, "小明", "讲慢一点"), Arrays.asList(heart.getString("topic"),
                heart.getString("studentID"), heart.getString("studentName"), heart.getString("message")));
        // reportTime is a 13-digit millisecond timestamp.
        assertTrue(heart.getString("reportTime").matches("\\d{13}"));
    }

    @Test
    public void barrageRowsGoWhenTheClassHasNone() throws Exception {
        connectBox();
        classState("M" + account, 1);
        Activity a = Robolectric.buildActivity(ClassNowTeacherActivity.class).setup().get();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.studentBarrageRecyclerView);
        box("sendBulletScreen", "{'studentName':'小红','message':'M" + account + "'}");
        TestSteps.until("barrage row", 5000, () -> list.getChildCount() == 1);
        classState("N" + account, 1); // another class: no barrage stored for it
        // The manual broadcast makes the screen reload barrage for the now-current class, which
        // has none.
        TestSteps.app().sendBroadcast(new Intent(loop.RECEIVE_TEACHER_GET_BARRAGE_EVENT));
        TestSteps.until("no barrage rows", 5000, () -> list.getChildCount() == 0);
    }

    /** A running class with a test, a quick answer and a file; its report shown beside it. */
    private ClassReportFragment report() throws Exception {
        connectBox();
        classState("R" + account, 1);
        // The exam id includes the account, so it is unique to this run.
        box("exam", "{'id':'R1" + account + "','name':'小测','questionList':[{'type':1}]}");
        box("quickQuestion", "{'state':1}");
        box("sendDataFile", "{'id':'F" + account + "','fileList':[{'fileName':'notes','url':'http://f/notes.pdf','type':'.pdf'}]}");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ClassReportFragment report = new ClassReportFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, report).commitNow();
        return report;
    }

    /**
     * Joins the five count labels with spaces for a single comparison.
     */
    private static String counts(View v) {
        return text(v, R.id.qus_and_fast_num_tv) + " " + text(v, R.id.fast_qus_num_tv) + " " + text(v, R.id.test_name_num) + " "
                + text(v, R.id.data_name_num) + " " + text(v, R.id.barrage_name_num);
    }

    @Test
    public void classReportCountsTheRunningClass() throws Exception {
        assertEquals("1/1 1 1次 1个 0条", counts(report().getView()));
    }

    @Test
    public void classReportListsItsTestsAndFiles() throws Exception {
        View v = report().getView();
        RecyclerView tests = v.findViewById(R.id.class_test_rv), files = v.findViewById(R.id.class_data_rv);
        TestSteps.until("rows", 5000, () -> tests.findViewHolderForAdapterPosition(0) != null && files.findViewHolderForAdapterPosition(0) != null);
        assertEquals("小测", text(tests.findViewHolderForAdapterPosition(0).itemView, R.id.test_title_name));
        View file = files.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("notes PDF", text(file, R.id.data_item_title_tv) + " " + text(file, R.id.data_item_type_tv));
    }

    @Test
    public void classReportCountsAgainWhenShown() throws Exception {
        ClassReportFragment report = report();
        // Hidden while a second exam arrives; showing it again must recount to two tests.
        report.getFragmentManager().beginTransaction().hide(report).commitNow();
        box("exam", "{'id':'R2" + account + "','name':'再测','questionList':[{'type':1}]}");
        report.getFragmentManager().beginTransaction().show(report).commitNow();
        assertEquals("2/1 1 2次 1个 0条", counts(report.getView()));
    }

    /** The teacher's side: a persistent session, so the note published between two runs is kept for the second. */
    private String mosquittoSub(String topic, String... args) throws Exception {
        // -c with the fixed id teacher-account makes the session persistent at QoS 1, so both
        // calls share it.
        List<String> cmd = new ArrayList<>(Arrays.asList("mosquitto_sub", "-h", "127.0.0.1", "-p", "1883", "-c", "-i", "teacher-" + account, "-q", "1", "-t", topic));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The \A delimiter makes next() return the whole output at once.
        Scanner out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
        String text = out.hasNext() ? out.next() : "";
        // Fails if the process runs past 20 s or exits non-zero.
        assertTrue(p.waitFor(20, TimeUnit.SECONDS) && p.exitValue() == 0);
        return text;
    }
}
