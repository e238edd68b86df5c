// Stand-in for the Tencent LiteAV SDK (com.tencent.rtmp): a plain player stand-in that keeps the url and state and shows the url instead of video.
package com.tencent.rtmp;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {

    public static final int PLAY_TYPE_LIVE_RTMP = 0;

    private final Context context;
    private TXCloudVideoView playerView;
    private TextView urlView;
    private String url;
    private int playType;
    private int renderMode = TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION;
    private boolean playing = false;

    public TXLivePlayer(Context context) {
        this.context = context;
    }

    public void setPlayerView(TXCloudVideoView view) {
        playerView = view;
    }

    public int startPlay(String playUrl, int type) {
        if (playUrl == null || playUrl.isEmpty()) {
            return -1;
        }
        url = playUrl;
        playType = type;
        playing = true;
        if (playerView != null) {
            if (urlView == null) {
                urlView = new TextView(context);
                urlView.setTextColor(Color.WHITE);
                urlView.setTextSize(12);
            }
            if (urlView.getParent() == null) {
                playerView.addView(urlView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            urlView.setText(url);
        }
        return 0;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public int stopPlay(boolean clearLastFrame) {
        playing = false;
        if (clearLastFrame && urlView != null && playerView != null) {
            playerView.removeView(urlView);
        }
        return 0;
    }
}
