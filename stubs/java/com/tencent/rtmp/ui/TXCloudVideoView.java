// Stand-in for the Tencent LiteAV SDK (com.tencent.rtmp.ui): the view a player renders into; it draws no video.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {

    public TXCloudVideoView(Context context) {
        super(context);
    }

    public void onDestroy() {
        removeAllViews();
    }
}
