/*
 * Robolectric tests of the Android-bound helpers: the N logger and toaster, ThreadUtils,
 * ToastUtils, ViewHolderUtil, the two NoScrollGridView classes and BHTipDialog. Each test builds a
 * bare Activity and checks results through the shadows: ShadowLog, ShadowToast and the main
 * looper. TestSteps.until polls for work done on other threads. The helpers tap, spec and
 * gridHeight lay views out at fixed sizes, so touch targets and measured heights are fixed
 * numbers.
 */
package com.norvezo.bhshare.libs;

import android.app.Activity;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.norvezo.bhshare.TestSteps;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.views.*;
import com.norvezo.bhshare.utils.*;
import com.norvezo.core.utils.N;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Libraries that need Android: N, threads, toasts, view holder, grids, tip overlay. */
@RunWith(RobolectricTestRunner.class)
public class AndroidLibrariesTest {

    @Test
    public void coreNLogsAndToastsOnAndOffMainThread() throws Exception {
        N.init("课堂");
        N.i(null);
        N.i("T", "one");
        // Varargs are joined with commas and a null part becomes empty, so this logs "a,,3", as
        // the second assert reads.
        N.i("T", "a", null, 3);
        // The tag goes back to "N" before the asserts; the earlier lines were already logged under
        // the first tag, which is where the asserts look.
        N.init("N");
        assertEquals("null", ShadowLog.getLogsForTag("课堂").get(0).msg);
        assertEquals("one a,,3", ShadowLog.getLogsForTag("T").get(0).msg + " " + ShadowLog.getLogsForTag("T").get(1).msg);

        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String name = Thread.currentThread().getName();
        Thread.currentThread().setName("main"); // as Android names its UI thread
        // With the thread named main, the second N.t reuses the first Toast and only swaps its
        // text; assertSame on the latest toast shows no second toast was made.
        N.t(a, "第一条");
        Toast shared = ShadowToast.getLatestToast();
        N.t(a, "第二条");
        // The name is restored before any assert, so a failure does not leave the runner thread
        // renamed.
        Thread.currentThread().setName(name);
        assertSame(shared, ShadowToast.getLatestToast());
        assertEquals("第二条", ShadowToast.getTextOfLatestToast());

        // The worker's toast must reach ShadowToast, and the worker must then end; the bounded
        // join followed by isAlive shows N left no loop running on it.
        Thread worker = new Thread(() -> N.t(a, "后台"));
        worker.start();
        TestSteps.until("worker toast", 5000, () -> "后台".equals(ShadowToast.getTextOfLatestToast()));
        worker.join(2000);
        assertFalse("N leaves the worker looping", worker.isAlive());
        new Thread(() -> N.tt(a, "排队")).start(); // a new toast on the ui thread
        TestSteps.until("tt toast", 5000, () -> "排队".equals(ShadowToast.getTextOfLatestToast()));
        // Unlike N.t on the main thread, tt leaves a new Toast object as the latest one.
        assertNotSame(shared, ShadowToast.getLatestToast());
    }

    @Test
    public void threadsToastsViewHolderAndGrids() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Thread> child = new AtomicReference<>(), ui = new AtomicReference<>();
        // runChildThread runs the block on another thread, and runUiThread hands the inner block
        // back; the two asserts below show the inner block ran on the test thread, which is
        // Robolectric's main thread.
        ThreadUtils.runChildThread(() -> {
            child.set(Thread.currentThread());
            ThreadUtils.runUiThread(a, () -> ui.set(Thread.currentThread()));
        });
        TestSteps.until("ui thread", 5000, () -> ui.get() != null);
        assertNotSame(Thread.currentThread(), child.get());
        assertSame(Thread.currentThread(), ui.get());

        ToastUtils.showToast(a, "成功");
        Toast first = ShadowToast.getLatestToast();
        ToastUtils.showToast(a, "失败");
        assertSame(first, ShadowToast.getLatestToast()); // replaced, not queued
        assertEquals("失败", ShadowToast.getTextOfLatestToast());

        // The item is inflated with no parent. ViewHolderUtil.get first finds the view. After the
        // view is removed from the item, a second get still returns it, so the lookup comes from
        // the cache, not from findViewById.
        View item = LayoutInflater.from(a).inflate(R.layout.item_nine_pictures, null);
        View iv = ViewHolderUtil.get(item, R.id.nine_picture_iv);
        assertSame(item.findViewById(R.id.nine_picture_iv), iv);
        ((ViewGroup) item).removeView(iv);
        assertSame(iv, ViewHolderUtil.get(item, R.id.nine_picture_iv)); // cached in the tag

        // unbounded height (in a scrolling parent): both grids show all three rows, a plain GridView one
        assertEquals(300, gridHeight(new com.norvezo.bhshare.main.views.NoScrollGridView(a)));
        assertEquals(300, gridHeight(new com.norvezo.bhshare.utils.NoScrollGridView(a)));
        // Nine items in three columns, each 100 px tall, give three rows, or 300. Under
        // UNSPECIFIED height, a plain GridView reports a single row, 100.
        assertEquals(100, gridHeight(new GridView(a)));
    }

    /** As ReplyActivity uses it: over the screen it takes every touch; dismissed, touches pass. */
    @Test
    public void tipOverlayBlocksTouchesUntilDismissed() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        int[] clicks = {0};
        View under = new View(a); // not a Button: its elevation would lift it above
        under.setOnClickListener(v -> clicks[0]++);
        a.setContentView(under);
        BHTipDialog tip = new BHTipDialog(a);
        // While it is shown, the overlay takes the tap at the centre and the view beneath counts
        // nothing.
        tip.show();
        tap(a);
        assertEquals(0, clicks[0]);
        tip.dismiss();
        // A second dismiss must not throw; afterwards the overlay is detached, so the next tap
        // reaches the view.
        tip.dismiss();
        assertNull(tip.getParent());
        tap(a);
        assertEquals(1, clicks[0]);
    }

    /**
     * The decor view is measured and laid out at 480x800 so a touch at 240,400 lands on a laid-out
     * view. Idling the main looper then runs the click, which the view delivers after ACTION_UP.
     */
    private static void tap(Activity a) {
        View d = a.getWindow().getDecorView();
        d.measure(spec(480), spec(800));
        d.layout(0, 0, 480, 800);
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 240, 400, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int spec(int px) {
        // Zero selects UNSPECIFIED and any other size EXACTLY; gridHeight passes 0 for the height
        // to get an unbounded parent.
        return View.MeasureSpec.makeMeasureSpec(px, px == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
    }

    private static int gridHeight(GridView g) {
        g.setNumColumns(3);
        // The split yields nine one-character strings, so the adapter has nine items. Resource id
        // 0 is never inflated because getView is overridden to return fixed 100 px views.
        g.setAdapter(new ArrayAdapter<String>(g.getContext(), 0, "123456789".split("")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = new View(parent.getContext());
                v.setLayoutParams(new AbsListView.LayoutParams(-1, 100));
                return v;
            }
        });
        g.measure(spec(600), spec(0));
        return g.getMeasuredHeight();
    }
}
