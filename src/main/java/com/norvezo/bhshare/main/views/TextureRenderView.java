/*
 * Adapts Android's TextureView to IRenderView by listening to its own surface texture and
 * forwarding each lifecycle event to the registered callbacks. The current texture and its size
 * are cached so that callbacks added late can be brought up to date, and every event wraps the
 * texture in a fresh holder. TextureView reports these events on the UI thread and the callback
 * list is not synchronised, so callbacks should be added and removed on that thread too.
 */
package com.norvezo.bhshare.main.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.support.annotation.NonNull;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A TextureView render target. A callback added while the surface exists is told about it at once.
 */
public class TextureRenderView extends TextureView implements IRenderView, TextureView.SurfaceTextureListener {

    /**
     * Null before the first surface and after destruction; addRenderCallback checks it to decide
     * whether to replay events.
     */
    private SurfaceTexture mSurfaceTexture;
    private int mWidth;
    private int mHeight;
    private ArrayList<IRenderCallback> mRenderCallbacks = new ArrayList<>();

    public TextureRenderView(Context context) {
        super(context);
        // Without this listener the view would never report its texture, so no callback would hear
        // of a surface.
        setSurfaceTextureListener(this);
    }

    @Override
    public View getView() {
        return this;
    }

    public ISurfaceHolder getSurfaceHolder() {
        // Wraps whatever texture is current, so before a surface exists or after it is destroyed
        // the holder carries null and binding it gives the player no surface.
        return new InternalSurfaceHolder(mSurfaceTexture);
    }

    @Override
    public void addRenderCallback(@NonNull IRenderCallback callback) {
        mRenderCallbacks.add(callback);
        if (mSurfaceTexture != null) {
            // A late callback gets created and then changed with the cached size, e.g. 1280 by
            // 720, so it needs no separate path for a surface that already exists.
            ISurfaceHolder holder = new InternalSurfaceHolder(mSurfaceTexture);
            callback.onSurfaceCreated(holder, mWidth, mHeight);
            callback.onSurfaceChanged(holder, PixelFormat.RGBA_8888, mWidth, mHeight);
        }
    }

    @Override
    public void removeRenderCallback(@NonNull IRenderCallback callback) {
        mRenderCallbacks.remove(callback);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurfaceTexture = surface;
        mWidth = width;
        mHeight = height;
        ISurfaceHolder holder = new InternalSurfaceHolder(surface);
        for (IRenderCallback callback : new ArrayList<>(mRenderCallbacks)) {
            callback.onSurfaceCreated(holder, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mSurfaceTexture = surface;
        mWidth = width;
        mHeight = height;
        ISurfaceHolder holder = new InternalSurfaceHolder(surface);
        for (IRenderCallback callback : new ArrayList<>(mRenderCallbacks)) {
            callback.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
    }

    /**
     * A registered callback takes over the texture and releases it itself; with none, the view
     * releases it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Decided before notifying: if a callback removed itself and this were checked afterwards,
        // the list would look empty and the view would release a texture the callback kept.
        boolean releaseHere = mRenderCallbacks.isEmpty();
        // Cleared first, so a callback added during or after destruction is not replayed against a
        // dead texture.
        mSurfaceTexture = null;
        ISurfaceHolder holder = new InternalSurfaceHolder(surface);
        // A callback may remove itself while being told, so a copy is walked.
        for (IRenderCallback callback : new ArrayList<>(mRenderCallbacks)) {
            callback.onSurfaceDestroyed(holder);
        }
        // True tells TextureView to release the texture itself; false leaves that to the
        // callbacks.
        return releaseHere;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private static class InternalSurfaceHolder implements ISurfaceHolder {
        private SurfaceTexture mSurfaceTexture;

        InternalSurfaceHolder(SurfaceTexture surfaceTexture) {
            mSurfaceTexture = surfaceTexture;
        }

        /**
         * Points the player at this texture, or at no surface while the texture does not exist yet.
         */
        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp == null) {
                return;
            }
            // A new Surface wraps the texture on every call, so binding twice creates two
            // wrappers.
            mp.setSurface(mSurfaceTexture == null ? null : new Surface(mSurfaceTexture));
        }

        @Override
        public SurfaceTexture getSurfaceTexture() {
            return mSurfaceTexture;
        }
    }
}
