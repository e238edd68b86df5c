/*
 * Plays one of the live video sources a teacher shares and lets the student switch between them.
 * initData looks up the share named by the intent's shareId in MQTTMessageLoop.shareMap. It keeps
 * only sources of type 1 or 4 in the list behind the horizontal picker and starts the first one.
 * changePreview always tears down the previous player view through deletePreview before building a
 * new TXCloudVideoView and TXLivePlayer for an RTMP url. A receiver follows later share and
 * class-status events, refreshing the list and keeping or replacing the current stream, and closes
 * the screen when the share or the class ends.
 */
package com.norvezo.bhshare.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.norvezo.bhshare.main.model.bean.ShareSourceData;
import com.norvezo.bhshare.utils.DispathLiveAdapter;
import com.norvezo.bhshare.utils.SpacesItemDecoration;
import com.norvezo.bhshare.utils.ToastUtils;
import com.norvezo.bhshare.utils.mqtt.MQTTMessageLoop;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DispatchLiveActivity extends BaseActivity {
    private final static String TAG = DispatchLiveActivity.class.getSimpleName();
    private ImageView exitDispachLive;
    private FrameLayout previewDispachLive;
    private RecyclerView recyclerDispachLive;
    private TextView liveTitleName;

    @Override
    protected int getLayout() {
        return R.layout.activity_dispatch_live;
    }

    @Override
    protected void initEvent() {

    }

    /**
     * The same list object is handed to DispathLiveAdapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private ArrayList<ShareSourceData.DevListBean> list = new ArrayList<>();
    private TXLivePlayer txLivePlayer;
    /**
     * Url of the stream now playing, or the empty or null url last passed to changePreview;
     * inspectPreview compares new sources against it.
     */
    private String currPlayUrl = "";
    private DispathLiveAdapter dispathLiveAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenAdapterTools.getInstance().loadView(getWindow().getDecorView());
        initView();
        initData();
        initListener();
    }

    /**
     * On Lollipop and later, content is laid out under a transparent status bar; on KitKat the
     * status bar is made translucent.
     */
    private void statusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void initListener() {
        exitDispachLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        dispathLiveAdapter.setOnItemClickCallBack(new DispathLiveAdapter.OnItemClickCallBack() {
            @Override
            public void onItemClick(int position) {
                // Plays the clicked source's url in place of the current one.
                changePreview(list.get(position).getUrl());
            }
        });
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals(MQTTMessageLoop.me().RECEIVECLASSSTATUSEVENT)) {
                    //课程状态变化
                    if (MQTTMessageLoop.me().currentClassId.equals("")) {
                        dissmis();
                    }
                } else if (intent.getAction().equals(MQTTMessageLoop.me().RECEIVE_SHARE_SOURCE_EVENT)) {
                    //分享的多源
                    ShareSourceData shareSourceData = MQTTMessageLoop.me().shareMap.get("share");
                    if (shareSourceData.getOpt() == 1) {
                        //1表示播放，其他表示停止播放
                        list.clear();
                        List<ShareSourceData.DevListBean> devListBeanList = shareSourceData.getDevList();
                        // Same filter as initData: only types 1 and 4 remain. For example, sources
                        // of types 1, 2 and 4 keep the first and third.
                        Iterator<ShareSourceData.DevListBean> i = devListBeanList.iterator();
                        while (i.hasNext()) {
                            ShareSourceData.DevListBean devListBean = i.next();
                            int type = devListBean.getType();
                            if (type != 1 && type != 4) {
                                i.remove();
                            }
                        }
                        list.addAll(devListBeanList);

                        // Runs after the list is refilled, since it may pick the first filtered
                        // source.
                        inspectPreview(shareSourceData);

                        dispathLiveAdapter.setSelectUrl(currPlayUrl);

                    } else {
                        dissmis();
                    }

                }

            }

        }
    };


    private void initData() {
        // Both events go to the one receiver.
        registerReceiver(receiver, new IntentFilter(MQTTMessageLoop.me().RECEIVE_SHARE_SOURCE_EVENT));
        registerReceiver(receiver, new IntentFilter(MQTTMessageLoop.me().RECEIVECLASSSTATUSEVENT));
        String shareid = getIntent().getStringExtra("shareId");

        ShareSourceData shareSourceData = MQTTMessageLoop.me().shareMap.get(shareid);

        // If nothing is stored under the intent's shareId, nothing plays and the title stays
        // unset.
        if (shareSourceData != null) {

            List<ShareSourceData.DevListBean> devListBeanList = shareSourceData.getDevList();

            list.clear();
            Iterator<ShareSourceData.DevListBean> i = devListBeanList.iterator();
            while (i.hasNext()) {
                ShareSourceData.DevListBean devListBean = i.next();
                int type = devListBean.getType();
                if (type != 1 && type != 4) {
                    i.remove();
                }
            }
            list.addAll(devListBeanList);

            // Starts the first remaining source. With no playable source nothing plays, and the
            // adapter is given the empty url as its selection.
            if (list.size() > 0) {
                changePreview(list.get(0).getUrl());
            }

            dispathLiveAdapter.setSelectUrl(currPlayUrl);

            // A missing share name shows as empty text.
            liveTitleName.setText(shareSourceData.getName() == null ? "" : shareSourceData.getName());
        }


    }

    private void initView() {
        exitDispachLive = (ImageView) findViewById(R.id.exitDispachLive);
        previewDispachLive = (FrameLayout) findViewById(R.id.previewDispachLive);
        recyclerDispachLive = (RecyclerView) findViewById(R.id.recyclerDispachLive);
        liveTitleName = (TextView) findViewById(R.id.liveTitleName);


        recyclerDispachLive.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerDispachLive.addItemDecoration(new SpacesItemDecoration(20));

        dispathLiveAdapter = new DispathLiveAdapter(this, list);

        recyclerDispachLive.setAdapter(dispathLiveAdapter);
    }

    /**
     * Replaces whatever is playing. deletePreview runs first, so at most one video view is in the
     * frame and the previous player is stopped. A null or empty url plays nothing, shows a toast
     * and is still stored as currPlayUrl, so inspectPreview then matches no source against it.
     */
    private void changePreview(String url) {

        deletePreview();
        //---------addPreviewVIew------------------
        if (url != null && !url.equals("")) {                // 确信推流地址有效才会启动拉流逻辑

            TXCloudVideoView previewView = new TXCloudVideoView(this);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            previewView.setLayoutParams(params);

            previewDispachLive.addView(previewView);

            txLivePlayer = new TXLivePlayer(this);
            txLivePlayer.setPlayerView(previewView);
            txLivePlayer.startPlay(url, TXLivePlayer.PLAY_TYPE_LIVE_RTMP);
            txLivePlayer.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);
            //----------------------------------------
            currPlayUrl = url;
        } else {

            ToastUtils.showToast(this, "播放异常:信号的Url为空");

            currPlayUrl = url;
        }
    }

    /**
     * Keeps the current stream if its url is still among the new sources; otherwise switches to
     * the first one. Example: playing A, new sources B and A keeps A, while new sources B and C
     * switch to B. The switch also needs a non-empty filtered list and an adapter.
     */
    private void inspectPreview(ShareSourceData shareSourceData) {

        boolean isChangeUrl = true;

        for (int j = 0; j < shareSourceData.getDevList().size(); j++) {
            if (shareSourceData.getDevList().get(j).getUrl() != null && shareSourceData.getDevList().get(j).getUrl().equals(currPlayUrl)) {
                isChangeUrl = false;
                break;
            }
        }


        // An empty source list stops playback but keeps the screen open. The current url is
        // forgotten, so a later offer of the same source plays it again.
        if (shareSourceData.getDevList().size() > 0) {
            if (isChangeUrl && dispathLiveAdapter != null && list.size() != 0) {

                dispathLiveAdapter.setSelectUrl(list.get(0).getUrl());
                changePreview(shareSourceData.getDevList().get(0).getUrl());
            }

        } else {
            deletePreview();
            currPlayUrl = "";
        }

    }


    /**
     * Stops playback, tells the student the teacher ended the share and closes the screen.
     */
    private void dissmis() {
        deletePreview();
        ToastUtils.showToast(getApplicationContext(), "老师已取消分享");
        finish();
    }

    /**
     * Destroys and removes the video views in the preview frame, then stops the last player if one
     * was created. An empty frame and a null player are both skipped, so it can run with nothing
     * playing.
     */
    private void deletePreview() {
        for (int i = 0; i < previewDispachLive.getChildCount(); i++) {
            View previewView = previewDispachLive.getChildAt(i);
            if (previewView != null) {
                if (previewView instanceof TXCloudVideoView) {
                    ((TXCloudVideoView) previewView).onDestroy();
                    previewDispachLive.removeView(previewView);
                }
            }
        }

        if (txLivePlayer != null) {
            txLivePlayer.stopPlay(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Playback is torn down and the receiver unregistered before the base class finishes
        // destroying.
        deletePreview();
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
