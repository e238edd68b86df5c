/*
 * Lets the user take a photo or record a video with a JCameraView and hands the result back to the
 * calling activity. A captured photo is written as a JPEG to external storage; its path, or a
 * recorded video's path, goes through intentPutExtra, which sets result code 2 and finishes. The
 * left button and the back key send the same result with no path. The activity forwards its
 * onResume and onPause to the camera view.
 */
package com.norvezo.bhshare.main.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.cjt2325.cameralibrary.JCameraView;
import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.JCameraListener;

import java.io.FileOutputStream;

public class VideoOrPhotoActivity extends BaseActivity {

    JCameraView mJCameraView;

    private String serverip;

    @Override
    protected int getLayout() {
        return R.layout.activity_video_or_photo;
    }

    @Override
    protected void initEvent() {

        initData();
        mJCameraView = (JCameraView) findViewById(R.id.jcamera_view);
        // Recorded videos go to the root of external storage, the same folder compressImagetwo
        // writes photos to.
        mJCameraView.setSaveVideoPath(Environment.getExternalStorageDirectory().getPath());
        // BUTTON_STATE_BOTH lets the one capture button take photos and record videos.
        mJCameraView.setFeatures(JCameraView.BUTTON_STATE_BOTH);
        mJCameraView.setMediaQuality(JCameraView.MEDIA_QUALITY_MIDDLE);
        mJCameraView.setJCameraLisenter(new JCameraListener() {

            /**
             * 拍照成功，
             * 保存图片并返回图片路径
             * @param bitmap
             *
             */

            @Override
            public void captureSuccess(Bitmap bitmap) {
               String path=compressImagetwo(bitmap);
               intentPutExtra(path);
            }

            /**
             * 录制视频成功
             * 返回视频路径
             *
             * @param url    视频路径
             * @param firstImage 视频第一帧
             */
            @Override
            public void recordSuccess(String url, Bitmap firstImage) {

                intentPutExtra(url);
            }
        });
        mJCameraView.setLeftClickListener(new ClickListener() {
            @Override
            public void onClick() {
                intentPutExtra(null);
                finish();
            }
        });

    }

    @Override
    public boolean onKeyDown(
            int keyCode, KeyEvent event) {
        if (keyCode ==KeyEvent.KEYCODE_BACK)
        {
            intentPutExtra(null);
            return false;//拦截后退按钮
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every outcome ends here. isEmpty is true exactly when path is null, as after a cancel or a
     * failed photo save, and the caller gets both extras under result code 2.
     */
    public void intentPutExtra(String path){
        Intent intent=new Intent();
        if (path==null){
            intent.putExtra("isEmpty", true);
        }else {
            intent.putExtra("isEmpty", false);
        }
        intent.putExtra("path", path);
        setResult(2, intent);
        finish();
    }

    private void initData() {
        serverip = getIntent().getStringExtra("serverip");
    }

    /**
     * 图片保存到本地
     */
    public String compressImagetwo(Bitmap mbitmap) {
        String destPath= null;
        try {
            // The file name is the current time in milliseconds, and the JPEG is written at
            // quality 100. Any exception is printed and null is returned, which intentPutExtra
            // turns into an empty result.
            destPath = Environment.getExternalStorageDirectory() + "/" + System.currentTimeMillis() + ".jpg";
            FileOutputStream fosdestPath = new FileOutputStream(destPath);
            mbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fosdestPath);
            fosdestPath.flush();
            fosdestPath.close();
        } catch (Exception e) {
            e.printStackTrace();
            destPath = null;
        }
        return destPath;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mJCameraView.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
        mJCameraView.onPause();
    }

}
