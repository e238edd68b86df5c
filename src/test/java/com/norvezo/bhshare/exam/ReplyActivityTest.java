/*
 * Exercises ReplyActivity, the exam answer screen, against the lesson server's HTTP API and the
 * cloud MQTT connection. Helpers register a fresh user over HTTP and build the screen's intent.
 * They then open the screen and wait until the loading overlay is gone and the fourth question is
 * laid out. Answers are given by tapping option buttons, and photos go through the real photo
 * picker using PNG files written to external storage. Results are read back from option
 * backgrounds, dialogs, toasts and the server's stored statistics. The main looper is idled by
 * hand to reach the 15 s overlay timeout and the 30 s upload timeout in simulated time.
 */
package com.norvezo.bhshare.exam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvezo.bhshare.AppHost;
import com.norvezo.bhshare.TestSteps;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.activity.ClassNowActivity;
import com.norvezo.bhshare.main.activity.LancherActivity;
import com.norvezo.bhshare.main.activity.ReplyActivity;
import com.norvezo.bhshare.main.dialogs.CommonDialog;
import com.norvezo.bhshare.main.dialogs.CustomProgressDialog;
import com.norvezo.bhshare.main.views.BHTipDialog;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.cloudLessonMqtt.MQTTClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import me.iwf.photopicker.PhotoPickerActivity;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so all four questions stay in view below the subject's picture. */
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner.class)
public class ReplyActivityTest {

    /**
     * Idling this looper advances simulated time, which lets the tests reach the screen's timeouts
     * without real waiting.
     */
    private static final Looper MAIN = Looper.getMainLooper();
    /**
     * The toast shown when an option is tapped on a screen that no longer accepts changes.
     */
    private static final String REFUSED = "您已提交，不能修改答案";
    /**
     * Index 0 is a placeholder, so options can be numbered 1 to 4 for A to D. mark relies on this
     * array's length to tell an option number from a view id.
     */
    private static final int[] OPTION = {0, R.id.reply_button_1, R.id.reply_button_2, R.id.reply_button_3, R.id.reply_button_4};

    /** In the current lesson: answer each type (a photo I made), submit, reopen from the answer notice, see it marked. */
    @Test
    public void answerEveryTypeSubmitAndSeeItMarkedFromTheLesson() throws Exception {
        TestSteps.signIn(newUser(), "", "学生");
        AppHost.start(LancherActivity.class, new Intent());
        // The exam notice arrives over MQTT, so the launcher's client must be connected before the
        // lesson screen subscribes.
        TestSteps.until("cloud MQTT connected", 20000, () -> MQTTClient.me().isConnected());
        Intent lesson = new Intent(TestSteps.app(), ClassNowActivity.class).putExtra("classId", "30001").putExtra("isCurrLesson", true);
        ClassNowActivity now = Robolectric.buildActivity(ClassNowActivity.class, lesson).setup().get();
        // The lesson title appearing shows the lesson has loaded. The extra second lets its notice
        // subscriptions finish before anything is published.
        TestSteps.until("lesson shown", 10000, () -> text(now.getWindow().getDecorView(), R.id.class_name_now).length() > 0);
        TestSteps.run(1000); // its notices subscribed
        // Status 1 announces the exam start. The newest row with that message opens the answer
        // screen without the ANSWER flag.
        TestSteps.publish("info/lesson/examNotice/30001", notice(1));
        ReplyActivity reply = openFromRow(now, "发起课堂测试，点击进入");
        assertFalse(reply.getIntent().getBooleanExtra("ANSWER", false));
        TestSteps.until("questions", 10000, () -> !overlay(reply) && item(reply, 3) != null);
        assertEquals("1、单选题", text(item(reply, 0), R.id.reply_title));
        assertEquals("4、简答题", text(item(reply, 3), R.id.reply_title));

        // Question 0 gets C, question 1 gets A and C, question 2 gets option 2, and question 3
        // gets a photo below.
        click(reply, 0, 3);
        click(reply, 1, 1, 3);
        click(reply, 2, 2);
        // Handing back the picker's result starts the upload behind a progress dialog, which
        // closes once the upload succeeds.
        pick(reply, image("answer.png")).run();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomProgressDialog && progress.isShowing());
        TestSteps.until("photo uploaded", 10000, () -> !progress.isShowing());
        // The grid keeps one add cell after the photos, so the count minus one is the number of
        // photos.
        assertEquals(1, grid(reply).getAdapter().getCount() - 1);
        TestSteps.until("subject image", 10000, () -> ((ImageView) reply.findViewById(R.id.img_qustion)).getDrawable() != null);
        // Tapping the photo opens a viewer dialog that is not the progress dialog.
        cell(reply, 0).findViewById(R.id.nine_picture_iv).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue("the photo shows", shown.isShowing() && shown != progress);
        shown.dismiss();

        reply.findViewById(R.id.bt_submit).performClick();
        TestSteps.until("submitted", 10000, reply::isFinishing);
        assertEquals("提交答案成功，已为您跳转", ShadowToast.getTextOfLatestToast());

        // Status 3 publishes the answers. That row opens the screen with ANSWER true, showing the
        // stored answers with the submit button INVISIBLE.
        TestSteps.publish("info/lesson/examNotice/30001", notice(3));
        ReplyActivity answer = openFromRow(now, "课堂测试答案发布，点击进入");
        assertTrue(answer.getIntent().getBooleanExtra("ANSWER", false));
        TestSteps.until("my answers", 10000, () -> answer.findViewById(R.id.bt_submit).getVisibility() == View.INVISIBLE && item(answer, 3) != null);
        // Gives the marks on the options time to be applied after the list appears.
        TestSteps.run(300);
        assertEquals(R.drawable.choose10, mark(answer, 0, 3)); // C: wrong
        assertEquals(R.drawable.choose12, mark(answer, 1, 1)); // A+C: right
        assertEquals(R.drawable.choose12, mark(answer, 1, 3));
        assertEquals(R.drawable.choose2, mark(answer, 1, 2));
        assertEquals(R.drawable.choose13, mark(answer, 2, 1)); // 错: wrong
        assertEquals(R.drawable.choose14, mark(answer, 2, 2));
        GridView grid = grid(answer);
        // In the answer view the grid lists only the uploaded photo's server URL and has no add
        // cell.
        assertEquals("my photo, no add cell", 1, grid.getAdapter().getCount());
        assertTrue(((String) grid.getAdapter().getItem(0)).startsWith("http://lessons.example/files/uploads/"));
    }

    /** The options: one single choice, multiple choices toggled, true/false; the loading overlay gives up after 15 s. */
    @Test
    public void optionsMarkAndToggleAndTheOverlayGivesUp() throws Exception {
        String user = newUser();
        // Only create() runs here, so the overlay can be seen and timed out before the activity
        // starts.
        ActivityController<ReplyActivity> c = Robolectric.buildActivity(ReplyActivity.class, exam(user, "40001", "50001", false)).create();
        ReplyActivity reply = c.get();
        assertTrue(overlay(reply));
        // After 15 simulated seconds the overlay gives up: it shows a network toast and is
        // removed.
        shadowOf(MAIN).idleFor(15, TimeUnit.SECONDS);
        assertEquals("请检查您的网络状态！", ShadowToast.getTextOfLatestToast());
        assertFalse(overlay(reply));
        // The rest of the lifecycle then runs, and the questions load.
        c.start().resume().visible();
        TestSteps.until("questions", 10000, () -> item(reply, 3) != null);

        // Single choice: tapping 1 then 2 leaves only option 2 selected, drawn as choose4, with
        // option 1 back to choose1.
        click(reply, 0, 1, 2);
        assertEquals(R.drawable.choose1, mark(reply, 0, 1));
        assertEquals(R.drawable.choose4, mark(reply, 0, 2));
        // Multiple choice toggles: 4 on, 2 on, 3 on, 2 off, so options 3 and 4 stay selected.
        click(reply, 1, 4, 2, 3, 2);
        assertEquals(R.drawable.choose5, mark(reply, 1, 4));
        assertEquals(R.drawable.choose2, mark(reply, 1, 2));
        assertEquals(R.drawable.choose5, mark(reply, 1, 3));
        // True/false: tapping 2 then 1 selects option 1 and leaves option 2 unselected, each with
        // its own drawable.
        click(reply, 2, 2, 1);
        assertEquals(R.drawable.choose6, mark(reply, 2, 1));
        assertEquals(R.drawable.choose7, mark(reply, 2, 2));
        reply.findViewById(R.id.bt_submit).performClick();
        TestSteps.until("submitted", 10000, reply::isFinishing);

        // The server stores question 1's selection as the option numbers joined together, so
        // options 3 and 4 become "34".
        assertEquals("34", stat(user, "50001").getJSONObject(1).getString("answerItems"));
    }

    /** Once submitted the answers show and nothing changes, and a second screen's submission is refused and stays; an ended exam's answer view shows the right answers and refuses too. */
    @Test
    public void submittedAndAnswerViewsRefuseChanges() throws Exception {
        String user = newUser();
        // Two screens are opened for the same user and exam before either one submits.
        ReplyActivity reply = open(exam(user, "40001", "50001", false));
        ReplyActivity twice = open(exam(user, "40001", "50001", false));
        click(reply, 0, 4);
        reply.findViewById(R.id.bt_submit).performClick();
        TestSteps.until("submitted", 10000, reply::isFinishing);
        twice.findViewById(R.id.bt_submit).performClick();
        // The refused submission re-enables the submit button, which is what the wait detects. The
        // screen stays open.
        TestSteps.until("refused", 10000, () -> twice.findViewById(R.id.bt_submit).isEnabled());
        assertEquals("您已提交过答案", ShadowToast.getTextOfLatestToast());
        assertFalse(twice.isFinishing());

        // Reopening after a submission shows the stored answers and hides the submit button.
        ReplyActivity again = open(exam(user, "40001", "50001", false));
        TestSteps.until("my answers", 10000, () -> again.findViewById(R.id.bt_submit).getVisibility() == View.INVISIBLE);
        TestSteps.run(300);
        assertEquals(R.drawable.choose4, mark(again, 0, 4));
        ShadowToast.reset();
        // Tapping another option is refused with a toast, and no option's background changes.
        click(again, 0, 1);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.choose1, mark(again, 0, 1));
        assertEquals(R.drawable.choose4, mark(again, 0, 4));
        // Since changes are refused and there are no photos, the grid has no add cell at all.
        assertEquals("no add cell", 0, grid(again).getAdapter().getCount());

        // Exam 50002 opens in answer mode. Question 0's right answer has its own drawable, and
        // question 1 shows the right key and marks the right options on the copy buttons.
        ReplyActivity ended = open(exam(user, "40002", "50002", true));
        TestSteps.run(300);
        assertEquals(R.drawable.choose9, mark(ended, 0, 3)); // right answer C
        assertEquals(View.VISIBLE, item(ended, 1).findViewById(R.id.replyRightKeyTV).getVisibility());
        assertEquals(R.drawable.choose12, mark(ended, 1, R.id.reply_button_2_copy));
        assertEquals(R.drawable.choose12, mark(ended, 1, R.id.reply_button_4_copy));
        ShadowToast.reset();
        // The answer view refuses taps the same way a submitted screen does.
        click(ended, 2, 1);
        assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.choose3, mark(ended, 2, 1));
    }

    /** An upload that never finishes (the photo is gone) fails after 30 s; the photo can still be removed; retry uploads; removal drops the id; the end notice submits. */
    @Test
    public void photoUploadTimeoutRetryRemoveAndAutoSubmit() throws Exception {
        String user = newUser();
        ReplyActivity reply = open(exam(user, "40001", "50001", false));
        // The chosen photo is deleted before the screen receives it, so its upload never
        // completes.
        pickGone(reply, "a.png");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomProgressDialog && progress.isShowing());
        // After 30 simulated seconds the upload fails: a toast appears, the progress dialog
        // closes, and a dialog offers a retry.
        shadowOf(MAIN).idleFor(30, TimeUnit.SECONDS);
        assertEquals("图片上传失败！", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        CommonDialog failed = (CommonDialog) ShadowDialog.getLatestDialog();
        assertEquals("答案上传失败！", ((TextView) failed.findViewById(R.id.common_dialog_title)).getText().toString());
        // Declining the retry leaves the failed photo in the grid. Its delete control removes it,
        // leaving only the add cell.
        failed.findViewById(R.id.common_dialog_negative).performClick();
        cell(reply, 0).findViewById(R.id.nine_picture_delete).performClick();
        assertEquals("only the add cell", 1, grid(reply).getAdapter().getCount());

        pickGone(reply, "b.png");
        shadowOf(MAIN).idleFor(30, TimeUnit.SECONDS);
        // The photo is written again before the retry, so the retried upload finds the file and
        // succeeds.
        image("b.png");
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_positive).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof CustomProgressDialog && again.isShowing());
        TestSteps.until("uploaded on retry", 10000, () -> !again.isShowing());

        // A second photo is added, and then the first one is removed.
        pick(reply, image("c.png")).run();
        Dialog both = ShadowDialog.getLatestDialog();
        TestSteps.until("both uploaded", 10000, () -> !both.isShowing());
        cell(reply, 0).findViewById(R.id.nine_picture_delete).performClick();
        ShadowToast.reset();
        // With both uploads finished, a further 30 s brings no timeout toast.
        shadowOf(MAIN).idleFor(30, TimeUnit.SECONDS);
        assertNull("no timeout once uploaded", ShadowToast.getTextOfLatestToast());

        click(reply, 0, 1);
        // The end-of-exam broadcast makes the screen submit by itself and finish.
        TestSteps.app().sendBroadcast(new Intent(CloudLessonMessageLoop.RECEIVE_TESET_END_EXAM_EVENT));
        shadowOf(MAIN).idle();
        assertTrue(ShadowToast.showedToast("老师已经结束测验，为您自动提交答案"));
        assertTrue(reply.isFinishing());
        JSONArray[] answers = new JSONArray[1];
        // Polls until the server has stored the answers. The one-element array holds them because
        // a lambda cannot assign a local variable.
        TestSteps.until("answers stored", 10000, () -> (answers[0] = stat(user, "50001")) != null);
        // Question 0 stored option 1, and question 3 kept only the photo that was not removed.
        assertEquals("1", answers[0].getJSONObject(0).getString("answerItems"));
        assertEquals("the photo left", 1, answers[0].getJSONObject(3).getJSONArray("httpUrls").length());
    }

    /** The teacher's exam notice for exam 50001: 1 started, 3 answers published. */
    private static String notice(int status) {
        // The JSON carried on the exam notice topic, for exam 50001 of subject 40001.
        return "{\"exam\":{\"id\":\"50001\",\"subjectId\":\"40001\",\"status\":" + status + "}}";
    }

    private static String post(String path, FormBody form) throws Exception {
        // Posts the form synchronously and returns the response body as text.
        return new OkHttpClient().newCall(new Request.Builder().url("http://lessons.example" + path).post(form).build())
                .execute().body().string();
    }

    /** A new user (a new WeChat code), so this run's submissions are its own. */
    private static String newUser() throws Exception {
        // Each call sends a new code built from System.nanoTime, so the server registers a
        // distinct user and earlier runs' submissions cannot interfere. The returned data.id is
        // the user's id.
        String body = post("/api/user/loginByWXUserInfo", new FormBody.Builder().add("type", "3")
                .add("code", "i7-" + System.nanoTime()).build());
        return new JSONObject(body).getJSONObject("data").getString("id");
    }

    /** The stored answers of the user, or null before the submission. */
    private static JSONArray stat(String user, String examId) throws Exception {
        JSONObject r = new JSONObject(post("/api/lesson/getExamStatForStudents",
                new FormBody.Builder().add("userId", user).add("examId", examId).build()));
        // Any status other than 0 gives null, which the callers treat as "not yet submitted".
        return r.getInt("status") == 0 ? r.getJSONObject("data").getJSONArray("questList") : null;
    }

    /** The intent LessonReportFragment builds, for a user signed in as LancherActivity leaves it. */
    private static Intent exam(String user, String subjectId, String examId, boolean answer) {
        // Signs the user in and sets the user model before the intent is used, so the screen opens
        // for this user.
        CloudLessonMessageLoop.getInstance().setUserModel(TestSteps.signIn(user, "", "学生"));
        Intent i = new Intent(TestSteps.app(), ReplyActivity.class).putExtra("TEST_QUESTION_ID", subjectId)
                .putExtra("CLASS_ID", "30001").putExtra("EXAM_ID", examId);
        // ANSWER is added only when true, so a missing extra means answering mode.
        return answer ? i.putExtra("ANSWER", true) : i;
    }

    private static ReplyActivity open(Intent i) throws Exception {
        ReplyActivity a = (ReplyActivity) AppHost.start(ReplyActivity.class, i);
        // The screen counts as ready once the loading overlay is gone and the fourth question, at
        // index 3, has a ViewHolder.
        TestSteps.until("questions", 10000, () -> !overlay(a) && item(a, 3) != null);
        return a;
    }

    /** Taps the newest row of the lesson with this title, as the student does, and starts what it starts. */
    private static ReplyActivity openFromRow(ClassNowActivity now, String title) throws Exception {
        RecyclerView rows = now.findViewById(R.id.recycler_view_class_now);
        View[] row = new View[1];
        // Each attempt scrolls to the end and scans the visible rows from the last one up, so the
        // newest row with the title wins. Up to 15 s are allowed for the MQTT notice to arrive.
        TestSteps.until("row " + title, 15000, () -> {
            rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
            for (int i = rows.getChildCount() - 1; i >= 0 && row[0] == null; i--) {
                row[0] = title.equals(text(rows.getChildAt(i), R.id.class_bt_message)) ? rows.getChildAt(i) : null;
            }
            return row[0] != null;
        });
        row[0].findViewById(R.id.title_relative).performClick();
        Intent started = TestSteps.started();
        assertEquals(ReplyActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started activity, so the recorded intent is used to build the
        // new ReplyActivity.
        return Robolectric.buildActivity(ReplyActivity.class, started).setup().get();
    }

    private static boolean overlay(Activity a) {
        // The loading overlay is a BHTipDialog view inside the window's view tree, so the decor
        // view is searched for it.
        return first(a.getWindow().getDecorView(), v -> v instanceof BHTipDialog) != null;
    }

    /**
     * Depth-first search in pre-order. It returns the first view that passes the test, the root
     * itself included, or null if none does.
     */
    private static View first(View v, Predicate<View> p) {
        if (p.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = first(((ViewGroup) v).getChildAt(i), p);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static View item(ReplyActivity a, int position) {
        RecyclerView.ViewHolder h = ((RecyclerView) a.findViewById(R.id.rv_mchoose)).findViewHolderForAdapterPosition(position);
        // Null while the question is not laid out, which the waits rely on.
        return h == null ? null : h.itemView;
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static void click(ReplyActivity a, int question, int... options) {
        for (int o : options) {
            // Options are clicked in the order given, so a repeated number toggles that option.
            item(a, question).findViewById(OPTION[o]).performClick();
        }
    }

    /** The drawable behind option 1 (A) to 4, or behind the view of that id. */
    private static int mark(ReplyActivity a, int question, int option) {
        // Any view id is far larger than 4. So a value below OPTION.length is taken as an option
        // number, and anything else as a view id.
        View v = item(a, question).findViewById(option < OPTION.length ? OPTION[option] : option);
        // Returns the drawable resource the background was created from, which identifies the
        // selected, unselected or marked state.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static GridView grid(ReplyActivity a) {
        // The photo grid sits in the fourth question's row.
        return item(a, 3).findViewById(R.id.recycler_view_phone);
    }

    private static File image(String name) throws Exception {
        // The file is written into DCIM on external storage, where the photo picker lists it. A
        // blank 64 by 48 PNG is enough.
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    private static View cell(ReplyActivity a, int index) throws Exception {
        // Lets the grid lay out new cells before a child is taken by index.
        TestSteps.run(200);
        return grid(a).getChildAt(index);
    }

    /** Chooses a photo that is deleted before it is uploaded, and lets the upload fail. */
    private static void pickGone(ReplyActivity a, String name) throws Exception {
        File photo = image(name);
        Runnable picked = pick(a, photo);
        assertTrue(photo.delete());
        // The result is handed back only after the file is gone.
        picked.run();
        TestSteps.run(500);
    }

    /** Taps the add cell and chooses the photo in the picker; the returned step hands the picker's result back. */
    @SuppressWarnings("unchecked")
    private static Runnable pick(ReplyActivity a, File photo) throws Exception {
        // The add cell is the last cell, at count minus one.
        cell(a, grid(a).getAdapter().getCount() - 1).findViewById(R.id.nine_picture_iv).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("picker opened", r);
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, r.intent).setup().get();
        ListView photos = (ListView) first(picker.getWindow().getDecorView(), v -> v instanceof ListView);
        TestSteps.until("photos listed", 10000, () -> photos.getCount() > 0);
        // The picker lists absolute paths, so the photo's position is looked up by its path.
        int at = ((ArrayAdapter<String>) photos.getAdapter()).getPosition(photo.getAbsolutePath());
        assertTrue("photo listed", at >= 0);
        photos.performItemClick(null, at, at);
        // The button labelled 完成 confirms the selection and finishes the picker with its result.
        first(picker.getWindow().getDecorView(), v -> v instanceof TextView && "完成".contentEquals(((TextView) v).getText())).performClick();
        assertTrue(picker.isFinishing());
        // The result is not delivered yet, so a caller can change the file first, as pickGone
        // does.
        return () -> shadowOf(a).receiveResult(r.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
