// Stand-in for the CameraView library (com.cjt2325.cameralibrary): button click callback.
package com.cjt2325.cameralibrary.listener;

public interface ClickListener {
    void onClick();
}
