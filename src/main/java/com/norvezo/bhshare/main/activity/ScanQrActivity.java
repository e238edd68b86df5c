/*
 * Scans a QR code from the camera preview and returns the decoded text. onResume opens the camera
 * and starts the preview, attaching the SurfaceView if its surface is already valid and leaving
 * that to surfaceCreated otherwise. Every preview frame reaches onPreviewFrame, which hands at
 * most one frame at a time to a single-thread executor for ZXing decoding. The first successful
 * decode, a camera failure or the back key all end in finishWithResult, which sets done so that
 * nothing reopens the camera or reports twice.
 */
package com.norvezo.bhshare.main.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 扫描二维码：返回 extra "result_type"（1 成功，2 失败）和 "result_string"
 */
public class ScanQrActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "ScanQrActivity";
    private SurfaceHolder holder;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    /**
     * There is one worker thread, so the shared QRCodeReader is never used by two decodes at once.
     */
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    // 上一帧还在解码时丢弃新帧
    private volatile boolean decoding;
    /**
     * Set once by finishWithResult; it is read and written on the main thread, where onResume
     * opened the camera and where its preview callbacks arrive.
     */
    private boolean done;

    @Override
    protected int getLayout() {
        return R.layout.activity_scan_qr;
    }

    @Override
    protected void initEvent() {
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.scan_qr_surface);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause releases the camera, so coming back reopens it; once a result has been sent,
        // nothing is reopened.
        if (done || camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (Exception e) {
            Log.e(TAG, "打开相机失败:" + e.getMessage());
            camera = null;
        }
        if (camera == null) {
            finishWithResult(2, null);
            return;
        }
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            // If the surface doesn't exist yet, preview starts without a display and
            // surfaceCreated attaches it later.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                camera.setPreviewDisplay(holder);
            }
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "相机预览失败:" + e.getMessage());
            finishWithResult(2, null);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (camera == null) {
            return;
        }
        try {
            camera.stopPreview();
            camera.setPreviewDisplay(surfaceHolder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "相机预览失败:" + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        if (done || decoding || data == null) {
            return;
        }
        decoding = true;
        // Copied to locals for the runnable. The source reads the leading width×height luminance
        // bytes, for example 307200 for a 640×480 preview.
        final int width = previewWidth;
        final int height = previewHeight;
        decodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
                    Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                    final String text = result.getText();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A back press may have finished the activity while this frame was
                            // decoding, so this check keeps the result from being set twice.
                            if (!done) {
                                finishWithResult(1, text);
                            }
                        }
                    });
                } catch (Exception e) {
                    // 本帧没有二维码，等下一帧
                } finally {
                    // reset clears the reader's state for the next frame. Clearing decoding here
                    // lets onPreviewFrame hand off the next frame whether or not this one decoded.
                    reader.reset();
                    decoding = false;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finishWithResult(2, null);
    }

    private void finishWithResult(int type, String text) {
        done = true;
        releaseCamera();
        Intent intent = new Intent();
        intent.putExtra("result_type", type);
        if (text != null) {
            intent.putExtra("result_string", text);
        }
        // Only type 1 maps to RESULT_OK and every failure path passes 2, so callers can check
        // either the result code or result_type.
        setResult(type == 1 ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        // releaseCamera does nothing when onPause already released the camera; shutdownNow stops
        // the worker thread and interrupts a running decode.
        decodeExecutor.shutdownNow();
        super.onDestroy();
    }
}
