/*
 * Robolectric tests of the media screens: VideoPlayerActivity, the camera screen
 * VideoOrPhotoActivity, AliveService and PreviewView. Activities are started through AppHost. The
 * VideoView is driven through ShadowVideoView, and the service through ServiceController and its
 * shadow. For PreviewView, the tests play the platform's part by calling the TextureView's surface
 * listener directly (surfaceUp, failOnce). They then poll with TestSteps.until, because release
 * and rebuild happen off the test thread and on the main looper. The swipe and camera helpers send
 * touch and key events and read back the result code and intent.
 */
package com.norvezo.bhshare.media;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.view.*;
import android.widget.*;

import com.norvezo.bhshare.*;
import com.norvezo.bhshare.main.activity.*;
import com.norvezo.bhshare.main.service.AliveService;
import com.norvezo.bhshare.main.views.PreviewView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Video player, camera screen, keep-alive service, PreviewView on the ijk stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    @Test
    public void videoPlayerPlaysNamedFileSwipeSeeksBackFinishes() throws Exception {
        // A real temp file, so the path handed to the player exists.
        File clip = File.createTempFile("clip", ".avi");
        Activity a = AppHost.start(VideoPlayerActivity.class, new Intent()
                .putExtra("filePath", clip.getPath()).putExtra("videoName", "第一课.avi"));
        VideoView vv = (VideoView) a.findViewById(R.id.vv);
        ShadowVideoView sv = shadowOf(vv);
        assertEquals(clip.getPath(), sv.getVideoPath());
        assertEquals("第一课.avi", ((TextView) a.findViewById(R.id.video_name_tv)).getText().toString());
        // The shadow never prepares on its own. Calling the prepared listener by hand, then seeing
        // START, shows the activity starts playback once prepared.
        sv.getOnPreparedListener().onPrepared(null); // the platform player has the file ready
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
        swipe(a, 100, 300, 200, 300); // right: 15 ms per px forward
        // A 100 px swipe to the right from position 0 gives 1500 ms.
        assertEquals(1500, vv.getCurrentPosition());
        // This swipe moves 5 px across and 200 px down; the position stays at 1500.
        swipe(a, 200, 200, 205, 400); // mostly vertical: no seek
        assertEquals(1500, vv.getCurrentPosition());
        a.findViewById(R.id.back_video).performClick();
        assertTrue(a.isFinishing());
    }

    /** Result 2: capture saves a JPEG, recording gives its file, the left button and back give isEmpty. */
    @Test
    public void cameraScreenReturnsCaptureRecordOrNothing() throws Exception {
        // The result paths are checked against the external storage directory.
        File ext = Environment.getExternalStorageDirectory();
        Intent got = camera("拍照");
        assertFalse(got.getBooleanExtra("isEmpty", true));
        File jpg = new File(got.getStringExtra("path"));
        assertEquals(ext, jpg.getParentFile());
        byte[] b = Files.readAllBytes(jpg.toPath());
        // The saved file must be named .jpg and begin with FF D8, the JPEG start-of-image marker.
        assertTrue(jpg.getName().endsWith(".jpg") && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8);
        got = camera("录像");
        // The recording's path is also under external storage, with isEmpty false; its contents
        // are not checked.
        assertEquals(ext + " false", new File(got.getStringExtra("path")).getParent() + " " + got.getBooleanExtra("isEmpty", true));
        got = camera("返回");
        assertTrue(got.getBooleanExtra("isEmpty", false) && got.getStringExtra("path") == null);
        // A null button means the back key, which also reports isEmpty.
        assertTrue(camera(null).getBooleanExtra("isEmpty", false));
    }

    @Test
    public void aliveServiceForegroundStickyAndRestartsItself() {
        ServiceController<AliveService> c = Robolectric.buildService(AliveService.class).create();
        AliveService s = c.get();
        // onStartCommand returns START_STICKY and puts the service in the foreground with
        // notification id 110.
        assertEquals(Service.START_STICKY, s.onStartCommand(new Intent(), 0, 1));
        assertEquals(110, shadowOf(s).getLastForegroundNotificationId());
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("程序运行中", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification opens LancherActivity.
        assertEquals(LancherActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // After destroy, the next started service is AliveService itself, so the service starts
        // itself again when destroyed.
        c.destroy();
        assertEquals(AliveService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /** The platform rejects a foreground notification with no small icon or, from API 26, no existing channel. */
    @Test
    public void aliveServiceNotificationIsValidForForeground() {
        AliveService s = Robolectric.buildService(AliveService.class).create().get();
        s.onStartCommand(new Intent(), 0, 1);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertNotNull(n.getSmallIcon());
        // The channel named by the notification must already be registered with
        // NotificationManager.
        assertNotNull(((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId()));
    }

    /** Error -10000 drops the view; when its surface is gone the player is rebuilt and retried 2 s later, six errors at most. */
    @Test
    public void previewPlaysAndRetriesAfterErrorUpToSixTimes() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The clip is deleted first so the first attempt fails; it is created only in time for the
        // retry.
        File clip = new File(a.getCacheDir(), "clip.mp4");
        clip.delete();
        int[] starts = {0};
        PreviewView file = new PreviewView(a);
        a.setContentView(file); // its retry is posted through the window
        file.setOnStartPlayListener(() -> starts[0]++);
        file.setVideoPathAndStart("file://" + clip, false); // the surface comes later
        // The first error must drop the view and, once its surface is destroyed, lead to a rebuilt
        // view.
        failOnce(file, true);
        assertTrue(clip.createNewFile()); // there for the retry
        surfaceUp(file); // up before the retry's setVideoPathAndStart
        TestSteps.until("render start", 5000, () -> starts[0] == 1);
        assertEquals(1f, file.getChildAt(0).getAlpha(), 0); // shown (created at 0)
        assertFalse(file.isPlaying()); // not live: waits for start()
        file.start();
        // start() is what turns a shown but paused preview into a playing one.
        assertTrue(file.isPlaying());

        PreviewView q = new PreviewView(a);
        a.setContentView(q);
        // The path never exists, so every attempt fails. The loop expects a rebuild after errors
        // one to five and none after the sixth.
        q.setVideoPathAndStart(clip + ".gone", true);
        for (int n = 1; n <= 6; n++) {
            failOnce(q, n < 6);
        }
        // Running 3 s outlasts the 2 s retry delay, so a late seventh try would show up below.
        TestSteps.run(3000);
        assertEquals(0, q.getChildCount()); // no seventh try
        assertNull(q.mMediaPlayer);
    }

    /** Its caller releases a playing preview: the surface going away releases the player and builds no new one. */
    @Test
    public void releasedPreviewIsNotRebuilt() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PreviewView p = new PreviewView(a);
        a.setContentView(p);
        // The render view is taken before release, because release removes it, and its listener is
        // still needed.
        p.setVideoPathAndStart("rtmp://r/live", true);
        TextureView v = (TextureView) p.getChildAt(0);
        surfaceUp(p);
        TestSteps.until("playing", 5000, p::isPlaying);
        p.releasePreviewView();
        // A surface destroyed after release must not lead to a new player or view, even after 1 s
        // of queued work runs.
        v.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        TestSteps.run(1000);
        assertEquals(0, p.getChildCount());
        assertNull(p.mMediaPlayer);
    }

    /** Asked after an error took the surface and the player is released, before the next one is built. */
    @Test
    public void notPlayingWhileThePlayerIsReleased() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        PreviewView p = new PreviewView(a);
        a.setContentView(p);
        p.setVideoPathAndStart("file:///nowhere.mp4", true);
        failOnce(p, false);
        // Plain sleeps do not idle the main looper, so the rebuild cannot run and isPlaying is
        // asked inside the gap. 500 rounds of 10 ms bound the wait at about 5 s.
        for (int i = 0; p.mMediaPlayer != null; i++) { // released off the main thread; the rebuild waits for the main looper
            assertTrue(i < 500);
            Thread.sleep(10);
        }
        assertFalse(p.isPlaying());
    }

    /** Surface up, error drops the view, the platform destroys its surface, a new view comes or not. */
    private static void failOnce(PreviewView p, boolean rebuilt) throws Exception {
        // The view is captured before the error removes it, since the destroyed callback goes to
        // the old view's listener.
        TextureView v = (TextureView) p.getChildAt(0);
        surfaceUp(p);
        TestSteps.until("error", 5000, () -> p.getChildCount() == 0);
        v.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0));
        if (rebuilt) {
            // Rebuilt means exactly one child, and a different view from the one that failed.
            TestSteps.until("rebuilt", 5000, () -> p.getChildCount() == 1 && p.getChildAt(0) != v);
        }
    }

    /** The platform's part once the render view's texture exists. */
    private static void surfaceUp(PreviewView p) {
        ((TextureView) p.getChildAt(0)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
    }

    private static Intent camera(String button) {
        // Each call starts a fresh camera screen with a serverip extra.
        Activity a = AppHost.start(VideoOrPhotoActivity.class, new Intent().putExtra("serverip", "box.example"));
        if (button == null) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else {
            ArrayList<View> found = new ArrayList<>();
            // The button is found by its visible text, and the first match is clicked.
            a.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
        }
        assertTrue(a.isFinishing());
        // Every outcome finishes the screen with result code 2; only the extras tell the outcomes
        // apart.
        assertEquals(2, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    private static void swipe(Activity a, float x0, float y0, float x1, float y1) {
        // Down, one move and up, 50 ms apart; only the two end points decide the gesture.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x1, y1, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
