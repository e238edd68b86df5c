/*
 * Shows a courseware's slides as a swipeable pager with a horizontal thumbnail strip, and keeps
 * the current slide in step with other devices. A scanned URL from the launching intent is split
 * into a server host and query fields. From there the screen requests the slide image list over
 * HTTP and connects to an MQTT broker. Once the list arrives, both views are rebuilt and a second
 * request fetches the page to open at. Every page change is published on one shared topic. Page
 * messages from other senders for the same courseware and course bar move the views here.
 */
package com.norvezo.bhshare.main.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.norvezo.bhshare.main.model.bean.PhotoListData;
import com.norvezo.bhshare.utils.ControlPPTPagerAdapter;
import com.norvezo.bhshare.utils.ControlPPTRecyclerViewAdapter;
import com.norvezo.bhshare.utils.MyCallBack;
import com.norvezo.bhshare.utils.NetWorkUtils;
import com.norvezo.bhshare.utils.OkHttpUtils;
import com.norvezo.bhshare.utils.SpacesItemDecoration;
import com.norvezo.bhshare.utils.ToastUtils;
import com.norvezo.bhshare.utils.mqtt.MQTTClient;
import com.norvezo.bhshare.utils.mqtt.MQTTDataCallback;
import com.bumptech.glide.Glide;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PPTControlActivity extends BaseActivity {

    private ViewPager pptViewPager;
    private ImageView exitPPTControlIv;
    private ControlPPTPagerAdapter pagerAdapter;
    private RecyclerView pptRecyclerView;
    private ControlPPTRecyclerViewAdapter controlPPTRecyclerViewAdapter;
    /**
     * One ImageView per entry of picList, in the same order, so pager positions and thumbnail
     * positions match.
     */
    private ArrayList<View> viewPagerList = new ArrayList<>();
    /**
     * The same list instance is handed to the thumbnail adapter, so changing it and calling
     * notifyDataSetChanged is enough to refresh the strip.
     */
    private ArrayList<PhotoListData.ObjBean> picList = new ArrayList<>();
    private ArrayList<String> dontKnowData = new ArrayList<>();
    //region mqtt
    private static String host = "";
    /**
     * Used both to subscribe and to publish, so this device also receives its own page messages
     * and must filter them.
     */
    private final String topic = "/lec/quiz/CLASS_PPT_CHANGED";
    private String classId = "", courseBarId = "", wareId = "",
            mqttServerIp = "", mqttServerPort = "",
            teacherName = "", courseName = "", castRoomName = "";
    /**
     * Zero-based index into picList; the server and MQTT messages use one-based page numbers.
     */
    private int currPage = 0;
    /**
     * Sent as sessionId with each published page so incoming messages from this device can be
     * recognised and dropped.
     */
    private String macAddress = "";
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: initView must find the views before initData configures them, and
        // initData creates controlPPTRecyclerViewAdapter before initListener registers a callback
        // on it.
        ScreenAdapterTools.getInstance().loadView(getWindow().getDecorView());
        macAddress = NetWorkUtils.getMacAddress();
        initView();
        initData();
        initListener();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_pptcontrol;
    }

    @Override
    protected void initEvent() {
    }

    private void initListener() {
        controlPPTRecyclerViewAdapter.setOnItemClickCallBack(new ControlPPTRecyclerViewAdapter.OnItemClickCallBack() {
            @Override
            public void onItemClick(int position) {
                // Jumps without animation; if the position changed, onPageSelected then syncs the
                // strip and publishes the page.
                pptViewPager.setCurrentItem(position, false);
            }
        });

        pptViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // This fires for swipes and also for every programmatic setCurrentItem that
                // changes the page, including the server's start page and MQTT-driven jumps, so
                // each of those is published again under this device's sessionId.
                pptRecyclerView.smoothScrollToPosition(position);
                controlPPTRecyclerViewAdapter.setSelect(position);
                sendCurrPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        String url;
        // A missing extra becomes an empty string, which fails the "?" check in getData and shows
        // the scan-failed toast.
        url = intent.getStringExtra("urlData") == null ? "" : intent.getStringExtra("urlData");
        getData(url);

        // Builds pages from whatever picList holds at this point; the photo-list success callback
        // clears and rebuilds them once the data arrives.
        setViewPageData();
        pagerAdapter = new ControlPPTPagerAdapter(viewPagerList);
        pptViewPager.setAdapter(pagerAdapter);
        pptViewPager.setOffscreenPageLimit(1);

        controlPPTRecyclerViewAdapter = new ControlPPTRecyclerViewAdapter(this, picList);
        pptRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        pptRecyclerView.addItemDecoration(new SpacesItemDecoration(20));
        pptRecyclerView.setAdapter(controlPPTRecyclerViewAdapter);
    }

    private void initView() {
        pptViewPager = (ViewPager) findViewById(R.id.pptViewPager);

        pptRecyclerView = (RecyclerView) findViewById(R.id.pptRecyclerView);
        exitPPTControlIv = (ImageView) findViewById(R.id.exitPPTControlIv);
        exitPPTControlIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Without a "?" nothing is requested and no MQTT connection is made.
     */
    private void getData(String url) {
        if (!(url != null && url.contains("?"))) {
            ToastUtils.showToast(PPTControlActivity.this, "扫描失败,请重新尝试");
            return;
        }

        String[] data = url.split("\\?");
        String scheme = data[0].startsWith("https://") ? "https://" : "http://";
        String head = data[0].replace(scheme, "");
        String[] hostParts = head.split("/");
        host = scheme + hostParts[0];

        // A URL ending in "?" splits to a single element, because trailing empty strings are
        // dropped, so it fails here after host was already set.
        if (data.length < 2 || data[1] == null || data[1].equals("")) {
            ToastUtils.showToast(PPTControlActivity.this, "扫描失败,请重新尝试");
            return;
        }

        String[] strData = data[1].split("&");
        for (int i = 0; i < strData.length; i++) {
            // "key=" splits to one element and is skipped. "key=a=b" keeps only "a" as the value,
            // and the rest is dropped.
            String[] pair = strData[i].split("=");
            if (pair == null || pair.length < 2
                    || pair[1] == null || pair[1].equals("")) {
                Log.e("cc----cc", Arrays.toString(pair));
                continue;
            }

            // The "id" test compares the key; the others run on the whole "key=value" text, in
            // this order, and the first hit wins.
            if (pair[0].equals("id")) {
                classId = pair[1];
            } else if (strData[i].contains("teacherName")) {
                teacherName = pair[1];
            } else if (strData[i].contains("courseName")) {
                courseName = pair[1];
            } else if (strData[i].contains("castRoomName")) {
                castRoomName = pair[1];
            } else if (strData[i].contains("courseBarId")) {
                courseBarId = pair[1];
            } else if (strData[i].contains("wareId")) {
                wareId = pair[1];
            } else if (strData[i].contains("mqttServerIp")) {
                mqttServerIp = pair[1];
            } else if (strData[i].contains("mqttServerPort")) {
                mqttServerPort = pair[1];
            } else {
                dontKnowData.add(strData[i]);
            }
        }

        // Both calls need the parsed fields: the photo list uses host and wareId, and the MQTT
        // connection uses the server ip and port.
        getPhotoList();
        connectMQTT();
    }

    private void setViewPageData() {
        // Appends without clearing, so callers must empty viewPagerList first or pages would be
        // duplicated. A failed image load shows a black page.
        for (int i = 0; i < picList.size(); i++) {
            ImageView imageView = new ImageView(this);
            Glide.with(this)
                    .load(picList.get(i).getHttpUrl())
                    .error(new ColorDrawable(Color.BLACK))
                    .into(imageView);
            viewPagerList.add(imageView);
        }
    }

    private void getPhotoList() {
        HashMap param = new HashMap<>();
        // If wareId was absent from the query, it is sent as an empty string.
        param.put("wareId", wareId);
        OkHttpUtils
                .getInstance()
                .PostWithFormData(host + "/cast/inter/getPhotoList.do", param, new MyCallBack<PhotoListData>() {
                    @Override
                    public void onLoadingBefore(Request request) {

                    }

                    @Override
                    public void onSuccess(Response response, PhotoListData photoListData) {
                        // Status 0 means success. A null obj leaves the list empty without a
                        // message, while an empty obj shows the "no courseware" message.
                        if (photoListData.getStatus() == 0) {
                            picList.clear();
                            if (photoListData.getObj() != null) {
                                if (photoListData.getObj().size() == 0) {
                                    showMsg("未获取到课件信息");
                                }
                                picList.addAll(photoListData.getObj());
                            }
                            controlPPTRecyclerViewAdapter.notifyDataSetChanged();

                            // Cleared before rebuilding because setViewPageData only appends.
                            viewPagerList.clear();
                            setViewPageData();
                            pagerAdapter.notifyDataSetChanged();

                            // Chained here so the start page is applied only after the pages
                            // exist; it stops early when the list is empty.
                            getWarePage4InterCourseRecord();
                        } else {
                            ToastUtils.showToast(PPTControlActivity.this, photoListData.getMessage() == null ? "请求异常" : photoListData.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Request request, Exception e) {
                        ToastUtils.showToast(PPTControlActivity.this, "获取课件图片失败");
                    }

                    @Override
                    public void onError(Response response) {
                        ToastUtils.showToast(PPTControlActivity.this, "获取课件图片失败");
                    }
                });
    }

    private void getWarePage4InterCourseRecord() {
        // With no slides there is no page to select, so the request is skipped.
        if (picList.size() == 0) {
            ToastUtils.showToast(PPTControlActivity.this, "当前课程没有PPT课件");
            return;
        }
        HashMap param = new HashMap<>();
        param.put("courseRecordId", classId);
        OkHttpUtils
                .getInstance()
                .PostWithFormData(host + "/cast/interTeacher/getWarePage4InterCourseRecord.do", param, new MyCallBack<String>() {

                    @Override
                    public void onLoadingBefore(Request request) {

                    }

                    @Override
                    public void onSuccess(Response response, String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (Integer.parseInt(jsonObject.getString("status")) == 0) {
                                int index;
                                JSONObject obj = jsonObject.getJSONObject("obj");
                                // For example, pageNum "3" gives currPage 2; "0" or a negative
                                // value falls back to the first page.
                                index = Integer.parseInt(obj.getString("pageNum"));
                                // server page numbers are 1-based
                                if (index > 0) {
                                    currPage = index - 1;
                                } else {
                                    currPage = 0;
                                }

                                controlPPTRecyclerViewAdapter.setSelect(currPage);
                                // Uses the smooth overload. Since it changes the page,
                                // onPageSelected publishes this start page too.
                                pptViewPager.setCurrentItem(currPage);
                            } else {
                                ToastUtils.showToast(PPTControlActivity.this, jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Request request, Exception e) {
                        ToastUtils.showToast(PPTControlActivity.this, "获取当前PPT页号失败");
                    }

                    @Override
                    public void onError(Response response) {
                        ToastUtils.showToast(PPTControlActivity.this, "获取当前PPT页号失败");
                    }
                });
    }

    //region MQTT
    private void connectMQTT() {
        // The broker address is the ip and port fields joined with ":"; both come from the scanned
        // query.
        MQTTClient.me().init(getApplicationContext(), mqttServerIp + ":" + mqttServerPort);
        // Subscribes with QoS 1; every message on the topic is routed to mqttData.
        MQTTClient.me().subscribe(topic, 1, new MQTTDataCallback() {
            @Override
            public void returnData(String topic, String msgContent) {
                mqttData(topic, msgContent);
            }
        });
    }

    private void mqttData(String topic, String strMessage) {
        if (this.topic.equals(topic)) {
            try {
                JSONObject jsonObject = new JSONObject(strMessage);
                String classSessionId = jsonObject.getString("sessionId");
                // ignore page changes sent by this device
                if ((classSessionId == null) || classSessionId.equals(macAddress)) {
                    return;
                }
                String pptId = jsonObject.getString("pptId");
                // A message is applied only when both its pptId and courseBarId match this
                // session's wareId and courseBarId.
                if (pptId.equals(wareId)) {
                    String messageCourseBarId = jsonObject.getString("courseBarId");
                    if (messageCourseBarId.equals(courseBarId)) {
                        String s = jsonObject.getString("currPage");
                        // One-based to zero-based: "currPage":"4" selects index 3.
                        currPage = Integer.parseInt(s) - 1;
                        pptViewPager.setCurrentItem(currPage, false);
                        pptRecyclerView.smoothScrollToPosition(currPage);
                        controlPPTRecyclerViewAdapter.setSelect(currPage);
                    }
                }
            } catch (Exception e) {
                ToastUtils.showToast(this, "被动切换_图片解析失败");
                e.printStackTrace();
            }
        }
    }

    private void sendCurrPage(int n) {
        // Built by string concatenation. courseBarId and wareId go in unquoted, while the page is
        // sent one-based. For example, courseBarId "12", wareId "7" and n 2 give
        // {"courseBarId":12,"pptId":7,"currPage":3,"sessionId":"<macAddress>"}.
        String strData = "{\"courseBarId\":" + courseBarId
                + ",\"pptId\":" + wareId
                + ",\"currPage\":" + (n + 1) + ",\"sessionId\":\""
                + macAddress + "\"}";
        // Published with QoS 1 and not retained, so a device that subscribes later does not
        // receive the last page.
        MQTTClient.me().publish(strData, topic, 1, false);
    }
    //endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
