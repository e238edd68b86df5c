// Stand-in for the CameraView library (com.cjt2325.cameralibrary): a device stand-in; capture delivers a plain frame, record writes a placeholder file.
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.JCameraListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JCameraView extends FrameLayout {

    public static final int BUTTON_STATE_BOTH = 0x103;
    public static final int MEDIA_QUALITY_MIDDLE = 16 * 100000;

    // Feature bits: 0x1 capture, 0x2 record (257 capture only, 258 record only, 259 both).
    private static final int FEATURE_CAPTURE = 0x1;
    private static final int FEATURE_RECORD = 0x2;

    private final Button captureBtn;
    private final Button recordBtn;
    private final Button backBtn;
    private String saveVideoPath;
    private int mediaQuality;
    private JCameraListener cameraListener;
    private ClickListener leftClickListener;

    public JCameraView(Context context) {
        this(context, null);
    }

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER);
        // Capture and record are two buttons here; the library uses one button, tapped to capture
        // and held to record.
        captureBtn = addButton(bar, "拍照");
        recordBtn = addButton(bar, "录像");
        backBtn = addButton(bar, "返回");
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setButtonsEnabled(false);

        captureBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraListener != null) {
                    cameraListener.captureSuccess(frame());
                }
            }
        });
        recordBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                record();
            }
        });
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftClickListener != null) {
                    leftClickListener.onClick();
                }
            }
        });
    }

    private Button addButton(LinearLayout bar, String text) {
        Button button = new Button(getContext());
        button.setText(text);
        bar.addView(button);
        return button;
    }

    private Bitmap frame() {
        // A fixed 640×480 dark-gray bitmap stands in for the frame; the library delivers the
        // camera's picture.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        return bitmap;
    }

    private void record() {
        File dir = new File(saveVideoPath);
        dir.mkdirs();
        File video = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Only an 8-byte placeholder is written, unlike the library, which records the
            // camera's video into this folder.
            out.write(new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (cameraListener != null) {
            cameraListener.recordSuccess(video.getPath(), frame());
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        captureBtn.setEnabled(enabled);
        recordBtn.setEnabled(enabled);
        backBtn.setEnabled(enabled);
    }

    public void setSaveVideoPath(String path) {
        saveVideoPath = path;
    }

    public void setFeatures(int features) {
        captureBtn.setVisibility((features & FEATURE_CAPTURE) != 0 ? VISIBLE : GONE);
        recordBtn.setVisibility((features & FEATURE_RECORD) != 0 ? VISIBLE : GONE);
    }

    public void setMediaQuality(int quality) {
        // Stored but never read here; in the library it sets the recording quality.
        mediaQuality = quality;
    }

    public void setJCameraLisenter(JCameraListener listener) {
        cameraListener = listener;
    }

    public void setLeftClickListener(ClickListener listener) {
        leftClickListener = listener;
    }

    public void onResume() {
        setButtonsEnabled(true);
    }

    public void onPause() {
        setButtonsEnabled(false);
    }
}
