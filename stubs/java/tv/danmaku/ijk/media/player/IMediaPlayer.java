// Stand-in for the ijkplayer library (tv.danmaku.ijk.media.player): the player interface.
package tv.danmaku.ijk.media.player;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

public interface IMediaPlayer {

    int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setDataSource(String path) throws IOException;

    void prepareAsync();

    void setSurface(Surface surface);

    void setDisplay(SurfaceHolder holder);

    void release();

    void start();

    void seekTo(long msec);

    void pause();

    void stop();

    long getDuration();

    long getCurrentPosition();

    boolean isPlaying();
}
