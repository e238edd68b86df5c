/*
 * Lets this device take control of a slide deck found by scanning a QR code, show its slide
 * images, and keep the shown page in step with other devices over MQTT. A click on the control
 * view asks for camera permission and opens the scanner. getData parses the scanned URL into host,
 * ids and the MQTT address, then starts getPhotoList and connectMQTT. getPhotoList fills picList
 * and one ImageView per slide, then asks the server for the current page. Selecting a page
 * publishes it, and messages from other sessions on the same topic move the pager; the release
 * view clears the class state and hides the controls.
 */
package com.norvezo.bhshare.main.fragment;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseFragment;
import com.norvezo.bhshare.main.activity.ScanQrActivity;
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
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PPTControlFragment extends BaseFragment {

    private TextView disControlPPTView,controlPPTView;
    private ViewPager pptViewPager;
    private RecyclerView pptRecyclerView;
    private ControlPPTPagerAdapter pagerAdapter;
    private ControlPPTRecyclerViewAdapter controlPPTRecyclerViewAdapter;

    /**
     * Holds one ImageView per picList entry, in the same order; the pager adapter shows these
     * views, so the two lists have to be rebuilt together.
     */
    private ArrayList<View> viewPagerList = new ArrayList<>();
    private RelativeLayout controlParentView;

    /**
     * Matched in onActivityResult to recognise the scanner's result.
     */
    private final int REQUEST_CODE_SCAN = 0;
    private static String host = "";

    /**
     * Read once in onCreateView, sent as sessionId in every published page change, and compared in
     * mqttData so this device skips its own messages.
     */
    private String macAddress;
    private ArrayList<PhotoListData.ObjBean> picList = new ArrayList<>();
    /**
     * Collects whole "key=value" pairs whose value is non-empty but whose key getData does not
     * recognise.
     */
    ArrayList<String> dontKnowData = new ArrayList<>();

    private String classId = "";
    private String courseBarId = "";
    /**
     * courseBarId and wareId are inserted into published messages and must match an incoming
     * message for it to move the pager.
     */
    private String wareId = "";
    private String mqttServerIp = "";
    private String mqttServerPort = "";

    private String teacherName="";
    private String courseName="";
    private String castRoomName="";
    /**
     * Zero-based pager index, while messages and the server use one-based page numbers.
     */
    private int currPage = 0;
    /**
     * One topic serves both publishing and subscribing.
     */
    private final String topic = "/lec/quiz/CLASS_PPT_CHANGED";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(),container,false);
        ScreenAdapterTools.getInstance().loadView(view);
        macAddress = NetWorkUtils.getMacAddress();
        // initView must run first because initData and initListener use the views; initListener
        // must follow initData because it registers on the adapter that initData creates.
        initView(view);
        initData();
        initListener();
        return view;
    }

    private void initView(View view){

        disControlPPTView = (TextView) view.findViewById(R.id.disControlPPTView);
        controlPPTView = (TextView) view.findViewById(R.id.controlPPTView);

        pptViewPager = (ViewPager) view.findViewById(R.id.pptViewPager);
        pptRecyclerView = (RecyclerView) view.findViewById(R.id.pptRecyclerView);
        controlParentView = (RelativeLayout) view.findViewById(R.id.controlParentView);

    }

    private void initData(){

        // picList is still empty on first creation, so no pages exist until getPhotoList refills
        // both lists.
        setViewPageData();
        pagerAdapter = new ControlPPTPagerAdapter(viewPagerList);
        pptViewPager.setAdapter(pagerAdapter);
        pptViewPager.setOffscreenPageLimit(1);


        controlPPTRecyclerViewAdapter = new ControlPPTRecyclerViewAdapter(getActivity(),picList);
        pptRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.HORIZONTAL,false));
        pptRecyclerView.addItemDecoration(new SpacesItemDecoration(20));
        pptRecyclerView.setAdapter(controlPPTRecyclerViewAdapter);
    }

    private void initListener(){
        controlPPTView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCameraPermission();
            }
        });

        disControlPPTView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the screen to its state before a scan: lists emptied, controls hidden,
                // the scan button shown again.
                clearClassResources();
                controlParentView.setVisibility(View.GONE);
                controlPPTView.setVisibility(View.VISIBLE);
            }
        });

        controlPPTRecyclerViewAdapter.setOnItemClickCallBack(new ControlPPTRecyclerViewAdapter.OnItemClickCallBack() {
            @Override
            public void onItemClick(int position) {
                // Jumps without animation; a real page change still reaches onPageSelected, so a
                // thumbnail tap is also published.
                pptViewPager.setCurrentItem(position,false);
            }
        });

        pptViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the thumbnail strip scrolled to and highlighting the pager's page before
                // publishing it.
                pptRecyclerView.smoothScrollToPosition(position);
                controlPPTRecyclerViewAdapter.setSelect(position);
                sendCurrPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Appends without clearing, so callers must clear viewPagerList first; Glide loads each URL
     * asynchronously and shows a black drawable if loading fails.
     */
    private void setViewPageData(){
        for (int i = 0 ; i < picList.size() ; i++){
            ImageView imageView = new ImageView(getActivity());
            Glide.with(getActivity()).load(picList.get(i).getHttpUrl())
                    .error(new ColorDrawable(Color.BLACK))
                    .into(imageView);
            viewPagerList.add(imageView);
        }
    }

    //切换页码
    private void sendCurrPage(int currPage){

        // Builds the JSON by string concatenation, with courseBarId and wareId inserted unquoted
        // and the page made one-based. For example, courseBarId "12", wareId "7", position 0 and
        // session "ab" give {"courseBarId":12,"pptId":7,"currPage":1,"sessionId":"ab"}.
        String publishData = "{" +
                "\"courseBarId\":" + courseBarId + "," +
                "\"pptId\":" + wareId + "," +
                "\"currPage\":" + (currPage + 1) + "," +
                "\"sessionId\":" + "\"" + macAddress + "\"" +
                "}";
        MQTTClient.me().publish(publishData, topic, 1, false);
    }

    private void clearClassResources(){
        // Emptying both lists and notifying both adapters leaves the pager and the strip with no
        // items.
        picList.clear();
        viewPagerList.clear();
        dontKnowData.clear();

        controlPPTRecyclerViewAdapter.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();

        classId = "";
        wareId = "";
        mqttServerIp = "";
        mqttServerPort = "";
        currPage = 0;
    }

    private void requestCameraPermission(){
        RxPermissions rxPermissions = new RxPermissions(mActivity);
        // requestEach emits one Permission per requested permission, so with only CAMERA asked,
        // accept runs once per request.
        rxPermissions.requestEach(Manifest.permission.CAMERA)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.granted) {
                            // 用户已经同意该权限
                            Intent intent = new Intent(mContext, ScanQrActivity.class);
                            startActivityForResult(intent,REQUEST_CODE_SCAN);
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // 用户拒绝了该权限，没有选中『不再询问』
                            showMsg(getString(R.string.refused_camera_pms));
                        } else {
                            // 用户拒绝了该权限，并且选中『不再询问』
                            showMsg(getString(R.string.refused_camera_pms));
                        }
                    }
                });
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_pptcontrol;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,  Intent data) {
        // resultCode is not checked. Only result_type 1 carries a scanned string to parse,
        // result_type 2 shows a failure toast, and any other value is ignored.
        if (requestCode == REQUEST_CODE_SCAN){
            if (data != null){
                Bundle bundle = data.getExtras();
                if (bundle != null){
                    if (bundle.getInt("result_type") == 1){
                        String result = bundle.getString("result_string");
                        getData(result);
                    }else if(bundle.getInt("result_type") == 2){
                        ToastUtils.showToast(mContext,"扫描失败");
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getData(String result){
        if (result != null && result.contains("?")){
            String[] resultContent = result.split("\\?");
            host = "http://" + resultContent[0].replace("http://","").split("/")[0];
            // Continues only when a non-empty query follows the first "?".
            if (resultContent.length > 1 && resultContent[1] != null && !resultContent[1].equals("")){
                String[] arrays = resultContent[1].split("&");
                for (int i = 0 ; i < arrays.length ; i++){
                    // A value holding another "=" is cut at it, e.g. "a=b=c" stores "b". Pairs
                    // with no or an empty value are logged and skipped, and a repeated key keeps
                    // its last value.
                    String[] contentArr = arrays[i].split("=");
                    if (contentArr != null && contentArr.length >= 2 && contentArr[1] != null && !contentArr[1].equals("")){
                        if (contentArr[0].equals("id")){
                            classId = contentArr[1];
                        }else if (contentArr[0].equals("teacherName")){
                            teacherName = contentArr[1];
                        }else if (contentArr[0].equals("courseName")){
                            courseName = contentArr[1];
                        }else if (contentArr[0].equals("castRoomName")){
                            castRoomName = contentArr[1];
                        }else if (contentArr[0].equals("courseBarId")){
                            courseBarId = contentArr[1];
                        }else if (contentArr[0].equals("wareId")){
                            wareId = contentArr[1];
                        }else if (contentArr[0].equals("mqttServerIp")){
                            mqttServerIp = contentArr[1];
                        }else if (contentArr[0].equals("mqttServerPort")){
                            mqttServerPort = contentArr[1];
                        }else {
                            dontKnowData.add(arrays[i]);
                        }

                    }else{
                        Log.e("cc----cc", Arrays.toString(contentArr));
                    }
                }
                // Both start whatever keys were found; a field missing from this query keeps its
                // value from an earlier scan or its initial empty string.
                getPhotoList();
                connectMQTT();
            }else{
                ToastUtils.showToast(getActivity(),"扫描失败,请重新尝试");
            }


        }else {
            ToastUtils.showToast(getActivity(),"扫描失败,请重新尝试");
        }
    }

    private void connectMQTT(){
        // The broker address is passed as "ip:port" built from the two scanned fields.
        MQTTClient.me().init(getActivity().getApplicationContext(), mqttServerIp + ":" + mqttServerPort);
        // Subscribes to the same topic it publishes on; mqttData drops this device's own echoes by
        // comparing sessionId.
        MQTTClient.me().subscribe(topic, 1, new MQTTDataCallback(){
            @Override
            public void returnData(String receiveTopic, String payload) {
                mqttData(receiveTopic, payload);
            }
        });
    }

    private void mqttData(String receiveTopic, String payload){



        if (topic.equals(receiveTopic)){

            try {
                JSONObject jsonObject = new JSONObject(payload);
                String sessionId = jsonObject.getString("sessionId");
                // Applies a message only when it comes from another session and names the same
                // deck and course bar. The comparisons are on strings, so "7" and "07" do not
                // match.
                if (sessionId != null && !sessionId.equals(macAddress) && jsonObject.getString("pptId").equals(wareId) && jsonObject.getString("courseBarId").equals(courseBarId)){
                    // Converts the one-based page to an index, e.g. currPage 3 moves the pager to
                    // index 2.
                    currPage = Integer.parseInt(jsonObject.getString("currPage")) - 1;
                    pptViewPager.setCurrentItem(currPage,false);
                    pptRecyclerView.smoothScrollToPosition(currPage);
                    controlPPTRecyclerViewAdapter.setSelect(currPage);
                }

            }catch (Exception e){
                ToastUtils.showToast(getActivity(),"被动切换_图片解析失败");
                e.printStackTrace();
            }


        }

    }

    /**
     * Asks the server which page the class is on, so a newly loaded deck opens there; it is
     * skipped when no slides were loaded.
     */
    private void getWarePage4InterCourseRecord(){
        if (picList.size() == 0){
            ToastUtils.showToast(getActivity(),"当前课程没有PPT课件");
            return;
        }
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("courseRecordId",classId);
        OkHttpUtils.getInstance().PostWithFormData(host + "/cast/interTeacher/getWarePage4InterCourseRecord.do", hashMap, new MyCallBack<String>() {
            @Override
            public void onSuccess(Response response, String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    if (Integer.parseInt(jsonObject.getString("status")) == 0){
                        int page = Integer.parseInt(jsonObject.getJSONObject("obj").getString("pageNum"));
                        // A pageNum of 0 or below maps to index 0; pageNum 4 maps to index 3.
                        if(page > 0){
                            currPage = page - 1;
                        }else{
                            currPage = 0;
                        }
                        controlPPTRecyclerViewAdapter.setSelect(currPage);
                        // Scrolls with the default animation, and the page change goes through
                        // onPageSelected like any other.
                        pptViewPager.setCurrentItem(currPage);
                    }else{
                        ToastUtils.showToast(getActivity(),jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onFailure(Request request, Exception e) {
                ToastUtils.showToast(getActivity(),"获取当前PPT页号失败");
            }

            @Override
            public void onError(Response response) {
                ToastUtils.showToast(getActivity(),"获取当前PPT页号失败");
            }
        });
    }

    private void getPhotoList(){
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("wareId",wareId);
        OkHttpUtils.getInstance().PostWithFormData(host + "/cast/inter/getPhotoList.do", hashMap, new MyCallBack<PhotoListData>() {
            @Override
            public void onSuccess(Response response, PhotoListData data) {

                // Status 0 means success. The controls are shown, and picList is replaced by the
                // returned list, or left empty when obj is null. viewPagerList is then rebuilt
                // from picList so the pager and strip match, and the current page is fetched last
                // because that request needs picList filled.
                if (data.getStatus() == 0){
                    controlParentView.setVisibility(View.VISIBLE);
                    controlPPTView.setVisibility(View.GONE);
                    picList.clear();
                    if (data.getObj() != null){
                        // An empty list still shows the controls, together with a message.
                        if (data.getObj().size() == 0){
                            showMsg("未获取到课件信息");
                        }
                        picList.addAll(data.getObj());
                    }
                    controlPPTRecyclerViewAdapter.notifyDataSetChanged();

                    viewPagerList.clear();
                    setViewPageData();
                    pagerAdapter.notifyDataSetChanged();

                    //设置当前页码
                    getWarePage4InterCourseRecord();


                }else {
                    // Falls back to a generic text when the server sends no message.
                    ToastUtils.showToast(getActivity(),data.getMessage() == null ? "请求异常":data.getMessage());
                }

            }

            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onFailure(Request request, Exception e) {
                ToastUtils.showToast(getActivity(),"获取课件图片失败");
            }

            @Override
            public void onError(Response response) {
                ToastUtils.showToast(getActivity(),"获取课件图片失败");
            }
        });
    }
}
