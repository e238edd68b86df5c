// Stand-in for the Tencent LiteAV SDK (com.tencent.rtmp): a plain player stand-in that keeps the url and state and draws nothing.
package com.tencent.rtmp;

import android.content.Context;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {

    public static final int PLAY_TYPE_LIVE_RTMP = 0;

    private TXCloudVideoView playerView;
    private String url;
    private int playType;
    private int renderMode = TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION;
    private boolean playing = false;

    public TXLivePlayer(Context context) {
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
        return 0;
    }

    public void setRenderMode(int mode) {
        renderMode = mode;
    }

    public int stopPlay(boolean clearLastFrame) {
        // clearLastFrame is ignored, since no frame is ever drawn.
        playing = false;
        return 0;
    }
}
