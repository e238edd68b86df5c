// Stand-in for the Tencent LiteAV SDK (com.tencent.rtmp): the constants the app uses.
package com.tencent.rtmp;

public class TXLiveConstants {
    public static final int RENDER_MODE_ADJUST_RESOLUTION = 1;
}
