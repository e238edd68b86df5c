// Stand-in for the ijkplayer library (tv.danmaku.ijk.media.player): a plain renderer stand-in that keeps source, options and state and draws nothing.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Long> options = new HashMap<>();
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private String dataSource;
    private Surface surface;
    private SurfaceHolder display;
    private boolean prepared = false;
    private boolean playing = false;
    private volatile boolean released = false;
    private long position = 0;
    private long playingSince = 0;

    public void setOption(int category, String name, long value) {
        // Options are only stored and just start-on-prepared is read; the real player passes each
        // one to its native core.
        options.put(category + ":" + name, value);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        dataSource = path;
    }

    @Override
    public void prepareAsync() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                if (dataSource == null || dataSource.isEmpty() || !opens(dataSource)) {
                    if (errorListener != null) {
                        errorListener.onError(IjkMediaPlayer.this, -10000, 0);
                    }
                    return;
                }
                prepared = true;
                Long startOnPrepared = options.get(OPT_CATEGORY_PLAYER + ":start-on-prepared");
                if (startOnPrepared == null || startOnPrepared != 0) {
                    start();
                }
                if (infoListener != null) {
                    // Reported right after prepare with no frame drawn, unlike the real player,
                    // which waits for the first shown frame.
                    infoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            }
        });
    }

    // A local file that is not there cannot be opened (reported as -10000); a stream is taken as it comes.
    private static boolean opens(String source) {
        if (source.contains("://") && !source.startsWith("file://")) {
            return true;
        }
        return new File(source.startsWith("file://") ? source.substring(7) : source).exists();
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    @Override
    public void release() {
        stop();
        released = true;
        surface = null;
        display = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void start() {
        if (prepared && !playing && !released) {
            playing = true;
            playingSince = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void seekTo(long msec) {
        position = msec;
        playingSince = SystemClock.elapsedRealtime();
    }

    @Override
    public void pause() {
        position = getCurrentPosition();
        playing = false;
    }

    @Override
    public void stop() {
        pause();
        prepared = false;
    }

    @Override
    public long getDuration() {
        // Nothing is decoded, so no source reports a length (as for a live stream).
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        // Elapsed clock time since start or seek, with no end, unlike the real player's decoded
        // position.
        return playing ? position + SystemClock.elapsedRealtime() - playingSince : position;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }
}
