/*
 * Drives the report tab of an ended lesson from start to finish. Each test first creates lesson
 * activity for a student on the server, by posting forms over HTTP and publishing broker messages,
 * then opens ClassNowActivity and polls its views until the figures arrive. Tests create their
 * data before opening the report and then wait on it, because the views fill in after start-up.
 * The only state the helpers share is TestSteps' queue of started intents. Tests drain that queue
 * before clicking, so nextStarted returns only what their own click started.
 */
package com.norvezo.bhshare.report;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvezo.bhshare.AppHost;
import com.norvezo.bhshare.TestSteps;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.activity.ClassNowActivity;
import com.norvezo.bhshare.main.activity.ReplyActivity;
import com.norvezo.bhshare.main.activity.VideoPlayerActivity;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The report tab of a history lesson (seed lesson 30201, kept for these tests), stand-ins running. */
@RunWith(RobolectricTestRunner.class)
public class LessonReportTest {
    /**
     * LESSON is used in every request and also names the broker topic, so a message published on
     * TOPIC concerns this lesson. L and A are the two API bases the helpers post to.
     */
    private static final String LESSON = "30201", L = "http://lessons.example/api/", A = "http://api.example/api/",
            TOPIC = "info/lesson/quizNotice/" + LESSON;

    /** What the student and the teacher do in the lesson, straight to the server. */
    private static JSONObject post(String url, String... kv) throws Exception {
        // kv holds alternating key and value pairs. For example ("userId", me, "lessonId", LESSON)
        // gives two form fields. An odd count would throw on kv[i + 1].
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        // try-with-resources closes the response. The HTTP status is never checked. A body that is
        // not a JSON object throws JSONException and so fails the test.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).post(form.build()).build()).execute()) {
            return new JSONObject(r.body().string());
        }
    }

    /** The teacher's assigned question that this student answered, as the server learns it from the broker. */
    private static void askedInClass(String me) throws Exception {
        // The id carries System.nanoTime(), so each call publishes a new message and an earlier
        // run's message cannot stand in for it. This student is the only responder listed.
        TestSteps.publish(TOPIC, "{\"id\":\"ask" + System.nanoTime() + "\",\"type\":1,\"status\":2,\"responserList\":[{\"userId\":\"" + me + "\",\"userName\":\"我\"}]}");
        // Polls for up to 10000 ms, because the server learns of the message from the broker
        // later. The check expects exactly 1, so it holds only for a student asked once, which is
        // why each test makes a new student first.
        TestSteps.until("the question counted", 10000, () -> post("http://lecmini.example/api/lesson/getAnalyzeForStudent", "userId", me, "lessonId", LESSON)
                .getJSONObject("data").getInt("assignAskedCount") == 1);
    }

    private static String newStudent() throws Exception {
        // The login code is unique per call, so each call creates a new user whose counts start
        // empty. The user's id is read from data.id.
        return post(L + "user/loginByWXUserInfo", "type", "3", "code", "i8-" + System.nanoTime()).getJSONObject("data").getString("id");
    }

    /** ClassNowActivity as LessonListActivity opens an ended lesson: it starts on the report tab. */
    private static Activity openReport(String userId) {
        // The user model is set on CloudLessonMessageLoop before the activity starts, so the
        // report is opened as this user.
        CloudLessonMessageLoop.getInstance().setUserModel(TestSteps.signIn(userId, "", "学生"));
        Intent intent = new Intent(TestSteps.app(), ClassNowActivity.class).putExtra("classId", LESSON).putExtra("isCurrLesson", false);
        return AppHost.start(ClassNowActivity.class, intent);
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the i-th row, joined by spaces. */
    private static String row(ViewGroup list, int i) {
        // Non-TextView children are skipped. The space is left out only when j is 0, so a row
        // whose first child is not a TextView starts with a space.
        ViewGroup row = (ViewGroup) list.getChildAt(i);
        StringBuilder s = new StringBuilder();
        for (int j = 0; j < row.getChildCount(); j++) {
            if (row.getChildAt(j) instanceof TextView) {
                s.append(j == 0 ? "" : " ").append(((TextView) row.getChildAt(j)).getText());
            }
        }
        return s.toString();
    }

    private static String hm(String millis) {
        // Formats in the JVM's default time zone, so the expected strings built from it follow the
        // machine running the test.
        return new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(millis)));
    }

    private static Intent nextStarted() {
        Intent i = TestSteps.started();
        // Turns a missing start into a readable failure instead of a NullPointerException on the
        // caller's next line.
        assertTrue("nothing started", i != null);
        return i;
    }

    @Test
    public void reportShowsWhatIDidInTheLesson() throws Exception {
        String me = newStudent();
        // Three answers go to exam 50003 for this student. They feed the accuracy figure awaited
        // below.
        post(L + "exam/submitExamAnswer", "userId", me, "examId", "50003", "answers", "[{\"type\":1,\"questionNum\":1,\"answerItems\":\"3\"},"
                + "{\"type\":2,\"questionNum\":2,\"answerItems\":\"24\"},{\"type\":3,\"questionNum\":3,\"answerItems\":\"1\"}]");
        // One bullet comment, expected later as the only bullet row and as a count of 1.
        post(A + "lesson/addScreenBullet", "userId", me, "lessonId", LESSON, "content", "原来如此");
        askedInClass(me);
        // Publishes a race notice with a unique id, then retries the answer until the server
        // returns status 0. The server only accepts the answer after it has heard of the race from
        // the broker.
        String race = "i8race" + System.nanoTime();
        TestSteps.publish(TOPIC, "{\"id\":\"" + race + "\",\"type\":3,\"status\":1}");
        TestSteps.until("the race won", 10000, () -> post(A + "lesson/respondQuizRace", "userId", me, "raceId", race).getInt("status") == 0);

        Activity a = openReport(me);
        ViewGroup exams = a.findViewById(R.id.examLinearLayout), shares = a.findViewById(R.id.shareLinearLayout), bullets = a.findViewById(R.id.bulletLinearLayout);
        // Waits for all four values together, since each fills in on its own. The two exam rows
        // and three share rows come from the lesson's seed data, not from this student.
        TestSteps.until("the report", 20000, () -> "66%".equals(text(a, R.id.testAccuracyTV))
                && exams.getChildCount() == 2 && shares.getChildCount() == 3 && bullets.getChildCount() == 1);
        assertEquals("1次 1次 1条", text(a, R.id.timesOfBeingAskedTV) + " " + text(a, R.id.numberOfTimesToAnswerTV) + " " + text(a, R.id.numberOfBulletScreensSentTV));
        // Only the numerators are fixed. The totals depend on what other runs published to the
        // same lesson, so they are matched by pattern.
        assertTrue(text(a, R.id.lessonDesignatedQuestionsTV).matches("1/[1-9]\\d*次"));
        assertTrue(text(a, R.id.lessonRandomQuestionsTV).matches("0/\\d+次"));
        assertTrue(text(a, R.id.lessonRaceAskedTV).matches("1/[1-9]\\d*次"));
        // The row text is passed as the failure message, so a mismatch shows what was actually
        // displayed.
        assertTrue(row(bullets, 0), row(bullets, 0).matches("\\d\\d:\\d\\d 原来如此"));
        assertEquals("实验现象.jpg|演示实验.mp4|学案.pdf", row(shares, 0) + "|" + row(shares, 1) + "|" + row(shares, 2));

        // Clears intents queued while opening, so each nextStarted below returns the activity
        // started by the click just before it.
        TestSteps.drainStarted();
        shares.getChildAt(0).performClick();
        // The image share shows a dialog instead of starting an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shares.getChildAt(1).performClick();
        Intent video = nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("演示实验 http://lessons.example/files/video.mp4", video.getStringExtra("videoName") + " " + video.getStringExtra("filePath"));
        // saved by the lesson under its report time and title (CurrentClassFragment.downLoadFile)
        File doc = new File(Environment.getExternalStorageDirectory(), "EasyShow/1717319220000学案.pdf");
        doc.getParentFile().mkdirs();
        // Writing the student id into the content makes the file length particular to this run,
        // which the last assertion relies on.
        Files.write(doc.toPath(), ("%PDF-1.4 " + me).getBytes());
        TestSteps.forgetFileRoots();
        shares.getChildAt(2).performClick();
        Intent open = nextStarted();
        // The PDF is handed to a viewer as a content URI with its MIME type, not as a plain file
        // path.
        assertEquals(Intent.ACTION_VIEW + " application/pdf content", open.getAction() + " " + open.getType() + " " + open.getData().getScheme());
        // served reports the name and length behind the URI, proving it points at the file written
        // above.
        assertEquals(doc.getName() + " " + doc.length(), TestSteps.served(open.getData()));
    }

    @Test
    public void accuracyIsZeroWithNoRightAnswerAndRefusalsShowTheMessage() throws Exception {
        String me = newStudent();
        askedInClass(me);
        Activity a = openReport(me);
        // Waits on the asked count rather than on the accuracy, so the 0% check runs only after
        // this student's figures have arrived.
        TestSteps.until("the figures of a student asked once who answered nothing", 20000,
                () -> "1次".equals(text(a, R.id.timesOfBeingAskedTV)));
        assertEquals("0%", text(a, R.id.testAccuracyTV));

        // An id the server does not know makes it refuse, and the screen shows the server's
        // message as a toast.
        openReport("i8-nobody");
        TestSteps.until("the server's refusal", 20000, () -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void examRowsTellRunningFromEndedAndOpenTheExam() throws Exception {
        Activity a = openReport("10002");
        ViewGroup exams = a.findViewById(R.id.examLinearLayout);
        TestSteps.until("the exams", 20000, () -> exams.getChildCount() == 2);
        // An ended exam shows its start and end times, both formatted through hm.
        assertEquals("课堂测验：物质的分类 测验时间：" + hm("1717319400000") + " - " + hm("1717320000000"), row(exams, 0));
        // An exam with no end time shows the running label in place of an end time.
        assertEquals("随堂练习：分散系 测验时间：" + hm("1717321200000") + " - 正在测验", row(exams, 1));

        TestSteps.drainStarted();
        // The ended exam opens ReplyActivity with ANSWER set to true. The running exam below sends
        // no ANSWER extra at all.
        exams.getChildAt(0).performClick();
        Intent ended = nextStarted();
        assertEquals(ReplyActivity.class.getName(), ended.getComponent().getClassName());
        assertEquals("40002 30201 50003 true", ended.getStringExtra("TEST_QUESTION_ID") + " " + ended.getStringExtra("CLASS_ID") + " "
                + ended.getStringExtra("EXAM_ID") + " " + ended.getBooleanExtra("ANSWER", false));
        exams.getChildAt(1).performClick();
        Intent running = nextStarted();
        assertEquals("40003 50004 false", running.getStringExtra("TEST_QUESTION_ID") + " " + running.getStringExtra("EXAM_ID") + " " + running.hasExtra("ANSWER"));
    }
}
