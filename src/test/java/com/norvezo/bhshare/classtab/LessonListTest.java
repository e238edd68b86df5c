/*
 * Tests LessonListActivity, the lesson list of one class, under Robolectric, reusing the row, pull
 * and wait helpers of ClassTabTest. Before each test, the held lesson in CloudLessonMessageLoop is
 * cleared and a user model is set, since the list's requests and its row taps read both. Each test
 * builds the activity straight from the two extras the class tab sends. It then checks rows,
 * paging, the ClassNowActivity intent and how a tap changes the held lesson.
 */
package com.norvezo.bhshare.classtab;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.norvezo.bhshare.TestSteps;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.activity.ClassNowActivity;
import com.norvezo.bhshare.main.activity.LessonListActivity;
import com.norvezo.bhshare.main.model.bean.LessonModel;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.norvezo.bhshare.classtab.ClassTabTest.pull;
import static com.norvezo.bhshare.classtab.ClassTabTest.row;
import static com.norvezo.bhshare.classtab.ClassTabTest.rows;
import static com.norvezo.bhshare.classtab.ClassTabTest.text;

@RunWith(RobolectricTestRunner.class)
public class LessonListTest {

    private static final String CLASS_1001 = "高一(1)班";

    @Before
    public void signedIn() {
        // Clearing first stops a lesson held by an earlier test from deciding which row keeps it.
        CloudLessonMessageLoop.getInstance().clearLesson();
        CloudLessonMessageLoop.getInstance().setUserModel(TestSteps.signIn("10001", "13800000001", "李明"));
    }

    /** The list as ClassFragment opens it for a row. */
    private static Activity open(String classId, String className) {
        Intent intent = new Intent(TestSteps.app(), LessonListActivity.class)
                .putExtra("classId", classId).putExtra("className", className);
        // setup() runs create through resume and makes the activity visible, so the first request
        // has started before this helper returns.
        return Robolectric.buildActivity(LessonListActivity.class, intent).setup().get();
    }

    private static List<String> titles(RecyclerView rv) throws Exception {
        List<String> t = new ArrayList<>();
        // Every title is read through row(), which scrolls to each index, so lists longer than the
        // screen are read in full.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            t.add(text(row(rv, i), R.id.lessonItemName));
        }
        return t;
    }

    private static String time(long ms) {
        // The leading space is part of the expected text, matching how the row prints its times.
        return new SimpleDateFormat(" yyyy-MM-dd HH:mm").format(new Date(ms));
    }

    @Test
    public void listShowsLessonsAndOpensOne() throws Exception {
        Activity a = open("1001", CLASS_1001);
        assertEquals(CLASS_1001, ((TextView) a.findViewById(R.id.class_name_now)).getText().toString());
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Class 1001's first page shows 8 lessons.
        rows(rv, 8);

        View now = row(rv, 0);
        assertEquals("第1课 函数的概念", text(now, R.id.lessonItemName));
        // Only the lesson in progress shows the lessoning badge and a single start time. An ended
        // lesson shows its start, " 至 ", then its end.
        assertEquals(View.VISIBLE, now.findViewById(R.id.lessoning).getVisibility());
        assertEquals(time(1717100000000L), text(now, R.id.lessonItemTime));
        View over = row(rv, 1);
        assertEquals("第2课 函数的表示", text(over, R.id.lessonItemName));
        assertEquals(View.GONE, over.findViewById(R.id.lessoning).getVisibility());
        assertEquals(time(1717146000000L) + " 至 " + time(1717149600000L), text(over, R.id.lessonItemTime));

        row(rv, 0).findViewById(R.id.itemView).performClick();
        Intent next = TestSteps.started();
        assertEquals(ClassNowActivity.class.getName(), next.getComponent().getClassName());
        // The classId extra carries the lesson id 30001, not the class id 1001. isCurrLesson is
        // true because this row's lesson is in class.
        assertEquals("30001", next.getStringExtra("classId"));
        assertTrue(next.getBooleanExtra("isCurrLesson", false));

        // The back control finishes the list.
        a.findViewById(R.id.back_class).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void dropsUnheldLessonsSortsByStatusAndPages() throws Exception {
        Activity a = open("1001", CLASS_1001);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        View layout = a.findViewById(R.id.smartRefreshLayout);
        rows(rv, 8);
        List<String> page1 = titles(rv);
        // the lesson in class (status 1) first, then the ended ones (2); not started (0) and cancelled (3) dropped
        assertEquals("第1课 函数的概念", page1.get(0));
        // Rows 1 to 7 are all ended lessons, so none of them shows the in-class badge.
        for (int i = 1; i < 8; i++) {
            assertEquals(View.GONE, row(rv, i).findViewById(R.id.lessoning).getVisibility());
        }
        assertFalse(page1.contains("第3课 函数的单调性"));
        assertFalse(page1.contains("第4课 (已取消)"));

        // A pull from the bottom appends the second page: the first 8 titles stay in order and two
        // more follow, 10 rows in all.
        pull(layout, rv, false);
        rows(rv, 10);
        List<String> both = titles(rv);
        assertEquals(page1, both.subList(0, 8));
        assertEquals("复习课 7", both.get(8));
        assertEquals("复习课 8", both.get(9));

        // A pull from the top replaces the list with the first page again.
        pull(layout, rv, true);
        rows(rv, 8);
        assertEquals(page1, titles(rv));
    }

    @Test
    public void rowOfTheHeldLessonKeepsItAnotherClearsIt() throws Exception {
        // The status 0 here belongs to the response envelope. The held lesson is 30001 in class
        // 1001, the lesson shown in row 0.
        LessonModel held = new Gson().fromJson("{\"status\":0,\"data\":{\"id\":\"30001\",\"classId\":\"1001\",\"title\":\"第1课 函数的概念\"}}", LessonModel.class);
        CloudLessonMessageLoop.getInstance().setLessonData(held);
        RecyclerView rv = open("1001", CLASS_1001).findViewById(R.id.recyclerView);
        rows(rv, 8);

        row(rv, 0).findViewById(R.id.itemView).performClick();
        assertEquals("30001", TestSteps.started().getStringExtra("classId"));
        // Tapping the held lesson's own row leaves the very same object held.
        assertSame(held, CloudLessonMessageLoop.getInstance().getLessonData());

        row(rv, 1).findViewById(R.id.itemView).performClick();
        Intent next = TestSteps.started();
        assertEquals("30002", next.getStringExtra("classId"));
        assertFalse(next.getBooleanExtra("isCurrLesson", true));
        // Tapping any other lesson clears the held lesson, and the intent marks that lesson as not
        // current.
        assertNull(CloudLessonMessageLoop.getInstance().getLessonData());
    }

    @Test
    public void scrollWhileRefreshingDoesNotCrash() throws Exception {
        Activity a = open("1001", CLASS_1001);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        rows(rv, 8);
        pull(a.findViewById(R.id.smartRefreshLayout), rv, true);
        // Scrolls far while the refresh request is still pending. The test passes if nothing
        // throws and the 8 rows come back.
        rv.scrollBy(0, 2000); // the request is still out
        rows(rv, 8);
    }

    @Test
    public void pullsWithoutAUserEndTheirSpinner() throws Exception {
        // With no user model, both pulls must still end with 0 rows and a closed spinner, which
        // rows(rv, 0) waits for.
        CloudLessonMessageLoop.getInstance().setUserModel(null);
        Activity a = open("1001", CLASS_1001);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        pull(a.findViewById(R.id.smartRefreshLayout), rv, true);
        rows(rv, 0);
        pull(a.findViewById(R.id.smartRefreshLayout), rv, false);
        rows(rv, 0);
    }

    @Test
    public void refusalShowsServerMessage() throws Exception {
        // This second user is refused for class 1003. The activity toasts the server's message,
        // and the list stays empty.
        CloudLessonMessageLoop.getInstance().setUserModel(TestSteps.signIn("10002", "13800000002", "王芳"));
        RecyclerView rv = open("1003", "高一(3)班").findViewById(R.id.recyclerView);
        TestSteps.until("refusal toast", 10000, () -> "您不在该班级".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rv.getAdapter().getItemCount());
    }
}
