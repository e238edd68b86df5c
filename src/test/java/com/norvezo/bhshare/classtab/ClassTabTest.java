/*
 * Drives the class tab end to end under Robolectric. Each test signs a user in through TestSteps,
 * starts the launcher through AppHost and taps into the class list. It then waits on the list's
 * RecyclerView until the adapter count and the refresh layout both settle. The static helpers
 * rows, row, text and pull are also used by LessonListTest, so changing how they wait affects both
 * files. Pull gestures are built as real touch streams on the refresh layout. Outcomes are read
 * from row views, started intents and the latest toast.
 */
package com.norvezo.bhshare.classtab;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norvezo.bhshare.AppHost;
import com.norvezo.bhshare.TestSteps;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.activity.LancherActivity;
import com.norvezo.bhshare.main.activity.LessonListActivity;
import com.norvezo.bhshare.main.activity.PPTControlActivity;
import com.norvezo.bhshare.main.activity.ScanQrActivity;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClassTabTest {

    /** Signs in, launches, and opens the class tab as a person would. */
    private static Activity classTab(String userId) throws Exception {
        // The user is stored before the launcher is created, so the class tab's first load already
        // runs for this user. The test with an unknown id relies on this to get a refusal.
        TestSteps.signIn(userId, "13800000001", "李明");
        Activity a = AppHost.start(LancherActivity.class, new Intent());
        a.findViewById(R.id.message_content_rl).performClick();
        // Gives the tab switch and its first request 200 ms of simulated time. Callers still wait
        // for rows separately, because the answer may arrive later.
        TestSteps.run(200);
        return a;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler_view);
    }

    /**
     * Waits up to 10 s for the adapter to hold exactly n rows and for the list's translationY to
     * return to 0. That is how these tests see that a pull-to-refresh spinner has closed. Having n
     * rows while the header is still pulled out does not end the wait.
     */
    static void rows(RecyclerView rv, int n) throws Exception {
        TestSteps.until(n + " rows", 10000, () -> rv.getAdapter().getItemCount() == n && rv.getTranslationY() == 0);
    }

    static View row(RecyclerView rv, int i) throws Exception {
        // A ViewHolder exists only for laid-out positions, and findViewHolderForAdapterPosition
        // returns null for rows off screen. So the list scrolls first, and the wait covers the
        // layout pass after the scroll.
        rv.scrollToPosition(i);
        TestSteps.until("row " + i, 5000, () -> rv.findViewHolderForAdapterPosition(i) != null);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger drag on the refresh layout, once the list has reached the edge: down pulls from the top, up from the bottom. */
    static void pull(View layout, RecyclerView rv, boolean down) throws Exception {
        // The refresh layout takes over the drag only when the list cannot scroll further that
        // way. So the list moves to its first row for a pull down, or its last row for a pull up.
        // The wait checks canScrollVertically(-1) or canScrollVertically(1) to match.
        rv.scrollToPosition(down ? 0 : rv.getAdapter().getItemCount() - 1);
        TestSteps.until("list at its edge", 5000, () -> !rv.canScrollVertically(down ? -1 : 1));
        long t = SystemClock.uptimeMillis();
        // The drag starts at the layout's centre. Fifteen moves of 20 px, 16 ms apart, drag 300 px
        // in total (on an 800 px high layout, from y=400 to 700). The finger lifts at 300 ms.
        float x = layout.getWidth() / 2f, y = layout.getHeight() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 15; i++) {
            y += down ? 20 : -20;
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void classTabListsClassesAndOpensLessonList() throws Exception {
        RecyclerView rv = list(classTab("10001"));
        // The first page holds 10 classes. Only the first five rows are checked, newest class
        // first.
        rows(rv, 10);
        // Each entry holds the class name, the subject, the start time in epoch milliseconds, the
        // expected colour of the time text, and whether the row's mask is VISIBLE or INVISIBLE.
        String[][] expect = {
                {"高一(12)班", "美术", "1715558400000", "#3c37c4", "visible"},
                {"高一(11)班", "音乐", "1715472000000", "#ffc37e", "invisible"},
                {"高一(10)班", "信息技术", "1715385600000", "#ff3600", "visible"},
                {"高一(9)班", "政治", "1715299200000", "#017ef3", "invisible"},
                {"高一(8)班", "地理", "1715212800000", "#3c37c4", "invisible"}};
        for (int i = 0; i < expect.length; i++) {
            View row = row(rv, i);
            assertEquals(expect[i][0], text(row, R.id.class_items_new_name));
            assertEquals(expect[i][1], text(row, R.id.class_items_top));
            assertEquals("张老师", text(row, R.id.class_items_name));
            // The expected text is built with the same pattern from the epoch milliseconds rather
            // than written out. SimpleDateFormat uses the JVM's default time zone, so the
            // expectation follows that zone.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(expect[i][2]))),
                    text(row, R.id.class_items_time));
            assertEquals(Color.parseColor(expect[i][3]), ((TextView) row.findViewById(R.id.class_items_time)).getCurrentTextColor());
            assertEquals(expect[i][4].equals("visible") ? View.VISIBLE : View.INVISIBLE,
                    row.findViewById(R.id.class_item_mask).getVisibility());
        }

        // Row 1 is class 11, so the started intent must carry class id 1011 and the class's
        // display name to LessonListActivity.
        row(rv, 1).performClick();
        Intent next = TestSteps.started();
        assertEquals(LessonListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1011", next.getStringExtra("classId"));
        assertEquals("高一(11)班", next.getStringExtra("className"));
    }

    @Test
    public void pullsPageTheListAndUpdatesReload() throws Exception {
        Activity a = classTab("10001");
        RecyclerView rv = list(a);
        View layout = a.findViewById(R.id.smartRefreshLayout);
        rows(rv, 10);

        // Pulling up from the bottom loads a second page. The list grows from 10 to 12 rows, with
        // class 1 last.
        pull(layout, rv, false);
        rows(rv, 12);
        assertEquals("高一(1)班", text(row(rv, 11), R.id.class_items_new_name));

        // Pulling down refreshes and drops back to the first page of 10 rows, rather than adding
        // to the list.
        pull(layout, rv, true);
        rows(rv, 10);

        pull(layout, rv, false);
        rows(rv, 12);
        // The update broadcast also reloads from the first page: 12 rows become 10, and row 0 is
        // class 12 again.
        a.sendBroadcast(new Intent("RECEIVE_UPDATE_LESSON_LIST"));
        rows(rv, 10);
        assertEquals("高一(12)班", text(row(rv, 0), R.id.class_items_new_name));
    }

    @Test
    public void refusalShowsServerMessageAndEndsTheSpinner() throws Exception {
        // An id the server does not know makes the first load answer with a refusal. The refusal's
        // message is shown as a toast.
        Activity a = classTab("no-such-user");
        RecyclerView rv = list(a);
        TestSteps.until("refusal toast", 10000, () -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toast record means the second wait needs a fresh toast from the pull, not
        // the one left by the first load.
        ShadowToast.reset();
        pull(a.findViewById(R.id.smartRefreshLayout), rv, true);
        // Right after the gesture the list is still pushed down, which shows the spinner is open
        // while the request is out. The call to rows(rv, 0) below then requires the spinner to be
        // closed.
        assertEquals(true, rv.getTranslationY() > 0);
        TestSteps.until("refusal toast", 10000, () -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        rows(rv, 0);
    }

    @Test
    public void pptIconOnlyForTeacherAndScansIntoPptControl() throws Exception {
        View student = classTab("10001").findViewById(R.id.control_ppt_img);
        assertEquals(View.GONE, student.getVisibility());

        // By default the PPT icon is GONE. With isChooseStudent set to false in the Player
        // preferences, the icon becomes VISIBLE for the next class tab.
        TestSteps.app().getSharedPreferences("Player", Context.MODE_PRIVATE).edit().putBoolean("isChooseStudent", false).commit();
        Activity a = classTab("10001");
        View icon = a.findViewById(R.id.control_ppt_img);
        assertEquals(View.VISIBLE, icon.getVisibility());

        // the person refuses the camera
        icon.performClick();
        // The first tap asks for the camera permission through a started activity. Answering with
        // -1, which is PackageManager.PERMISSION_DENIED, for CAMERA makes the tab toast the
        // refusal.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1}));
        TestSteps.run(100);
        assertEquals(a.getString(R.string.refused_camera_pms), ShadowToast.getTextOfLatestToast());

        // granted: the scanner opens; its results open PPT control or toast a failure
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        icon.performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ScanQrActivity.class.getName(), scan.getComponent().getClassName());
        String url = "http://classroom.example/ppt?id=7&courseBarId=9&wareId=5";
        // A result of type 1 with a result string opens PPT control, passing the same string on as
        // urlData. Type 2 without a string, further down, only toasts the scan failure.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result_type", 1).putExtra("result_string", url));
        Intent ppt = TestSteps.started();
        assertEquals(PPTControlActivity.class.getName(), ppt.getComponent().getClassName());
        assertEquals(url, ppt.getStringExtra("urlData"));

        icon.performClick();
        scan = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result_type", 2));
        assertEquals("扫描失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullsWithNoUserLoadedEndTheSpinner() throws Exception {
        // nobody signed in yet, in a new process: the launcher sends to sign-in and the class tab stays reachable
        PreferenceUtils.putString(TestSteps.app(), "NewUserModel", "");
        // Both the stored user and the in-memory user model are cleared, so the list's requests
        // have no user.
        CloudLessonMessageLoop.getInstance().setUserModel(null);
        Activity a = AppHost.start(LancherActivity.class, new Intent());
        a.findViewById(R.id.message_content_rl).performClick();
        TestSteps.run(200);
        RecyclerView rv = list(a);
        View layout = a.findViewById(R.id.smartRefreshLayout);
        pull(layout, rv, true);
        // A translation of 0 right after each pull shows that the spinner closed at once.
        assertEquals(0f, rv.getTranslationY(), 0);
        pull(layout, rv, false);
        assertEquals(0f, rv.getTranslationY(), 0);
    }

    @Test
    public void rowTappedBeforeTheRefreshAnswersOpensNothing() throws Exception {
        Activity a = classTab("10001");
        RecyclerView rv = list(a);
        rows(rv, 10);
        pull(a.findViewById(R.id.smartRefreshLayout), rv, true);
        // Discards the intents started so far, so the null check below sees only what the tap
        // starts.
        TestSteps.drainStarted();
        // getChildAt is used instead of row, so the tap happens at once, before the refresh answer
        // is handled. The row helper would wait first.
        rv.getChildAt(1).performClick(); // the answer has not been handled yet
        assertNull(TestSteps.started());
        // The refresh then completes normally with its 10 rows.
        rows(rv, 10);
    }
}
