/*
 * getView returns the Android view to put in a layout. A callback's three methods arrive in the
 * order created, changed, destroyed, and inside them bindToMediaPlayer points a player at the
 * current surface.
 */
package com.norvezo.bhshare.main.views;

import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A view that video is drawn on. Its surface comes and goes with the view; registered callbacks
 * hear about it through an ISurfaceHolder.
 */
public interface IRenderView {

    View getView();

    void addRenderCallback(@NonNull IRenderCallback callback);

    void removeRenderCallback(@NonNull IRenderCallback callback);

    interface ISurfaceHolder {
        void bindToMediaPlayer(IMediaPlayer mp);

        SurfaceTexture getSurfaceTexture();
    }

    interface IRenderCallback {
        void onSurfaceCreated(@NonNull ISurfaceHolder holder, int width, int height);

        void onSurfaceChanged(@NonNull ISurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(@NonNull ISurfaceHolder holder);
    }
}
