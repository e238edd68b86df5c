/*
 * Plays one video file whose path and title arrive as the "filePath" and "videoName" intent
 * extras. It shows a standard MediaController and a back button that closes the screen. Playback
 * starts once the player is prepared. Touches that reach the activity go to a GestureDetector
 * whose MyGester seeks on horizontal drags.
 */
package com.norvezo.bhshare.main.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

public class VideoPlayerActivity extends BaseActivity {

    private VideoView videoView;

    private Button back;

    private TextView videoNameTv;

    private GestureDetector mGesture;//手势识别器

    private int orientation;

    @Override protected void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        ScreenAdapterTools.getInstance().loadView(getWindow().getDecorView());
        videoView=(VideoView)findViewById(R.id.vv);
        back=(Button)findViewById(R.id.back_video);
        videoNameTv=(TextView)findViewById(R.id.video_name_tv);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(
                    View v) {
               finish();
            }
        });
        String filePath=getIntent().getStringExtra("filePath");
        String videoName=getIntent().getStringExtra("videoName");
        videoNameTv.setText(videoName);
        videoView.setVideoPath(filePath);
        mGesture = new GestureDetector(this, new MyGester());
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(
                    MediaPlayer mp) {
                 // setVideoPath prepares the file asynchronously, so start is called here rather
                 // than right after the path is set.
                 videoView.start();
                 videoView.requestFocus();
            }
        });
    }

    @Override protected int getLayout() {
        return R.layout.activity_video_player;
    }

    @Override protected void initEvent() {

    }

    class MyGester extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            //左右滑动调节播放进度
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                // Only drags that move more sideways than vertically seek. distanceX is the
                // previous x minus the new x, so a 20-pixel drag to the right gives -20 and moves
                // playback 300 ms forward, at 15 ms per pixel.
                videoView.seekTo((int) (videoView.getCurrentPosition() - 15 * distanceX));
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

    }

    @Override
    public boolean onTouchEvent(
            android.view.MotionEvent event){

        // The detector sees every event that reaches the activity, meaning those no child view
        // consumed. Its result is ignored, so the default handling still runs.
        mGesture.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
