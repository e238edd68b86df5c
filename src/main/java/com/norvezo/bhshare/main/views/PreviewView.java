/*
 * Video preview tile that plays a stream URL through an ijk media player drawn on a texture render
 * view, and rebuilds both after a playback error. setVideoPathAndStart records the URL and
 * registers a render callback; once the surface exists, the callback sets the data source and
 * prepares the player. The info listener reveals the view on the first frame. On error -10000 the
 * render view is removed and its surface teardown releases the player on a worker thread. Back on
 * the UI thread a new player is built and the URL is replayed after 2 s, up to a retry limit.
 */
package com.norvezo.bhshare.main.views;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.utils.ThreadUtils;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PreviewView extends FrameLayout {

    public interface OnDoubleClickListener{
        void onDoubleClick(PreviewView v);
    }

    public interface OnStartPlayListener{
        void onStartPlay();
    }

    private static final String TAG = "PreviewView";
    /**
     * Replaced on every rebuild and set to null on a worker thread when the surface goes away,
     * which is why each control method checks for null first.
     */
    public  IMediaPlayer mMediaPlayer = null;
    private TextureRenderView playView = null;
    private Context context;
    private String mStreamUrl = null;
    private OnDoubleClickListener listener = null;
    private OnStartPlayListener startPlayListener = null;
    private String previewId = null;
    /**
     * When false, the player is paused as soon as the first frame is drawn, leaving a still image.
     */
    private boolean isLive = true;
    /**
     * Counts -10000 errors, and counting stops at 6. Teardown rebuilds only below 6: the first
     * error gives 1 and a rebuild, and the sixth gives 6 and none, so errors cause at most five
     * rebuilds.
     */
    private int retryConnectNum = 0;
    private Runnable retryRunnable = null;
    /**
     * Set by releasePreviewView and cleared by the error handler; while it is true, surface
     * teardown releases the player without rebuilding.
     */
    private boolean isResease = false;


    public PreviewView(@NonNull Context context) {
        this(context, null);
    }

    public PreviewView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setBackgroundResource(R.color.black);
        createPlayer();
        // Posted 2 s after a rebuild and cancelled when a frame renders. It hops to the UI thread,
        // which needs the context to be an Activity, and replays the stored URL and live flag.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                ThreadUtils.runUiThread((Activity) context, new Runnable() {
                    @Override
                    public void run() {
                        if(mMediaPlayer != null){
                            Log.e("devlog", "重连中");
                            setVideoPathAndStart(mStreamUrl, isLive);
                        }
                    }
                });
            }
        };
    }

    private void createPlayer(){
        playView = new TextureRenderView(context);
        // mMediaPlayer is built further down, so the binding that takes effect is the one made in
        // onSurfaceCreated after setDataSource.
        playView.getSurfaceHolder().bindToMediaPlayer(mMediaPlayer);
        View renderUIView = playView.getView();
        // Kept invisible until the info listener sees the first rendered frame, so the black
        // background shows while connecting and retrying.
        renderUIView.setAlpha(0f);
        renderUIView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        PreviewView.this.addView(renderUIView, 0);


        IjkMediaPlayer player = new IjkMediaPlayer();
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 2);
        // With start-on-prepared, playback begins as soon as the prepareAsync in onSurfaceCreated
        // completes, and no explicit start() is needed.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        //缓冲大小，跟宽带速度有关系吧
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100L);
        // These format and player options reduce how much input is probed and buffered before
        // playback, and they let late frames be dropped.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240L);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1L);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0L);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);

        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 3L);

        this.mMediaPlayer = player;
        this.mMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                // Only error code -10000 triggers recovery. Removing the render view leads to
                // onSurfaceDestroyed, which releases this player and decides whether to rebuild.
                if(i == -10000){
                    if(playView != null){
                        View renderUIView = playView.getView();
                        PreviewView.this.removeView(renderUIView);
                        // Cleared so that this teardown rebuilds the player even if
                        // releasePreviewView had set it.
                        isResease = false;
                    }
                    if(retryConnectNum < 6){
                        retryConnectNum++;
                        Log.e("devlog", "error: " + i + " " + i1);
                    }
                }
                return false;
            }
        });

        this.mMediaPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {

                Log.e("devlog", "info: " + i + " " + i1);
                if(i == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){
                    // A frame has arrived, so any replay scheduled after a rebuild is dropped.
                    PreviewView.this.removeCallbacks(retryRunnable);
                    renderUIView.setAlpha(1f);
                    if(!isLive){
                        pause();
                    }
                    if(startPlayListener != null){
                        startPlayListener.onStartPlay();
                    }
                }
                return false;
            }
        });
    }



    IRenderView.IRenderCallback mSHCallback = new IRenderView.IRenderCallback() {
        @Override
        public void onSurfaceCreated(@NonNull IRenderView.ISurfaceHolder holder, int width, int height) {
            // With a null or empty URL the surface is created, but nothing is loaded or prepared.
            if(mStreamUrl != null && !mStreamUrl.equals("")){
                try {
                    Log.d(TAG, "onSurfaceCreated: " + mStreamUrl);
                    mMediaPlayer.setDataSource(mStreamUrl);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The surface is bound after the data source is set and before preparing, so
                // decoded frames have a target.
                holder.bindToMediaPlayer(mMediaPlayer);
                mMediaPlayer.prepareAsync();
            }
        }

        @Override
        public void onSurfaceChanged(@NonNull IRenderView.ISurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void onSurfaceDestroyed(@NonNull IRenderView.ISurfaceHolder holder) {
            // With playView null, setVideoPathAndStart only stores the URL until createPlayer
            // installs a new render view.
            playView.removeRenderCallback(mSHCallback);
            playView = null;
            holder.getSurfaceTexture().release();
            // The release runs on a worker thread, while the rebuild goes back to the UI thread
            // because createPlayer adds views.
            ThreadUtils.runChildThread(new Runnable() {
                @Override
                public void run() {
                    if(mMediaPlayer != null){
                        mMediaPlayer.setSurface(null);
                        mMediaPlayer.setDisplay(null);
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }
                    ThreadUtils.runUiThread((Activity)context, new Runnable() {
                        @Override
                        public void run() {
                            if(retryConnectNum < 6 && !isResease){
                                createPlayer();
                                // After 2000 ms, retryRunnable replays the stored URL and live
                                // flag on the new render view.
                                PreviewView.this.postDelayed(retryRunnable, 2000);
                            }
                        }
                    });

                }
            });
        }
    };

    /**
     * Stores the URL and live flag even when no render view exists, so retryRunnable can replay
     * them after a rebuild. The actual load happens in mSHCallback once the surface is created.
     */
    public void setVideoPathAndStart(String streamUrl, boolean islive){
        mStreamUrl = streamUrl;
        isLive = islive;
        if(playView == null){
            return;
        }
        playView.addRenderCallback(mSHCallback);
    }

    public String getmStreamUrl(){
        return mStreamUrl;
    }

    public String getPreviewId(){
        return previewId;
    }

    public void setPreviewId(String previewId){
        this.previewId = previewId;
    }

    public void start(){
        if(mMediaPlayer != null){
            mMediaPlayer.start();
        }
    }

    /**
     * Behaves the same as seekTo.
     */
    public void seek(long time){
        if(mMediaPlayer != null){
            mMediaPlayer.seekTo(time);
        }
    }

    public void pause(){
        if(mMediaPlayer != null){
            mMediaPlayer.pause();
        }
    }

    public void stop(){
        if(mMediaPlayer != null){
            mMediaPlayer.stop();
        }
    }

    /**
     * Returns 0 while no player exists, for example between a release and a rebuild.
     */
    public long getDuration(){
        if(mMediaPlayer != null){
            return mMediaPlayer.getDuration();
        }
        return 0;
    }



    public long getCurrentPosition(){
        if(mMediaPlayer != null){
            return mMediaPlayer.getCurrentPosition();
        }
        return  0;
    }

    public void seekTo(long time){
        if(mMediaPlayer != null){
            mMediaPlayer.seekTo(time);
        }
    }

    /**
     * Returns false while no player exists.
     */
    public boolean isPlaying(){
        if(mMediaPlayer != null){
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    public boolean getIsLive(){
        return this.isLive;
    }

    /**
     * Removes the render view from the layout and marks the preview released, so that when its
     * surface is destroyed the player is released and not rebuilt.
     */
    public void releasePreviewView(){
        isResease = true;
        if(playView != null){
            this.removeView(playView.getView());
        }
    }

    public void setOnDoubleClickListener(OnDoubleClickListener l){
        listener = l;
    }

    public void setOnStartPlayListener(OnStartPlayListener l){
        this.startPlayListener = l;
    }

}
