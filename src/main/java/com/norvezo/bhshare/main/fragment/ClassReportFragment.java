/*
 * Shows a report of the running class: how many exam items and quick answers it has, plus lists of
 * its tests, shared files and barrage messages, and an input that sends a "heart" note to the
 * teacher over MQTT. The data comes from the ClassStatus in MQTTMessageLoop.me().classList whose
 * ID equals MQTTMessageLoop.me().currentClassId, or from a fresh empty ClassStatus when none
 * matches. Both onCreateView (through initView) and onHiddenChanged call initCurrentClass first,
 * then bind the new adapters and rewrite the count labels. The three inner adapters only render
 * rows; a click on a file row opens it as an image dialog or in the video player.
 */
package com.norvezo.bhshare.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseFragment;
import com.norvezo.bhshare.main.activity.VideoPlayerActivity;
import com.norvezo.bhshare.main.model.bean.ClassBarrageItem;
import com.norvezo.bhshare.main.model.bean.ClassDataItem;
import com.norvezo.bhshare.main.model.bean.ClassSendDataFile;
import com.norvezo.bhshare.main.model.bean.ClassStatus;
import com.norvezo.bhshare.main.model.bean.ClassTestItem;
import com.norvezo.bhshare.main.model.bean.ExamQus;
import com.norvezo.bhshare.main.model.bean.SendBarrage;
import com.norvezo.bhshare.main.model.bean.SendHeart;
import com.norvezo.bhshare.utils.DialogUtils;
import com.norvezo.bhshare.utils.ToastUtils;
import com.norvezo.bhshare.utils.mqtt.MQTTClient;
import com.norvezo.bhshare.utils.mqtt.MQTTMessageLoop;
import com.yatoooon.screenadaptation.ScreenAdapterTools;
import com.yescpu.keyboardchangelib.KeyboardChangeListener;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * 上课报告Fragment
 */

public class ClassReportFragment extends BaseFragment {

    /**
     * Topic prefix for heart notes; the sender id read from preferences is appended, so with no
     * stored id the topic is this prefix followed by "1001".
     */
    private final String SEND_HEART_TOTEACHER_TOPIC = "info/note/BHIP101/";

    private final static String TAG = "ClassReportFragment";
    private TextView fastAndQusAllNum; // 本节课答题信息 题目数量
    private TextView fastQusNum; // 本节课 快速抢答数量

    private RecyclerView recyclerViewText; // 随堂测试
    private RecyclerView recyclerViewData; // 课堂资料
    private RecyclerView recyclerViewBarrage; // 课堂弹幕
    private LinearLayout sendHeartLin; // 心声发送
    private Button sendHeartBt; // 心声发送按钮
    private EditText sendHeartEt; // 心声编辑框

    private List<ClassTestItem> classTestList = new ArrayList<ClassTestItem>();
    private List<ClassDataItem> classDataList = new ArrayList<ClassDataItem>();
    private List<ClassBarrageItem> classBarrageList = new ArrayList<ClassBarrageItem>();

    private ClassTestAdapter classTextAdapter;
    private ClassDataAdapter classDataAdapter;
    private ClassBarrageAdapter classBarrageAdapter;

    /**
     * Replaced on every initCurrentClass call, so the adapters and labels always read the class
     * object picked by the last lookup.
     */
    private ClassStatus currentClass; // 当前课程, 没有时为空课程

    private TextView textTestView;
    private TextView textDataView;
    private TextView textBarrageView;

    /**
     * Root view kept from onCreateView so onPause can reach a window token when hiding the
     * keyboard.
     */
    private View myView;

    /**
     * Android rebuilds fragments through a public no-argument constructor, so this must stay.
     */
    public ClassReportFragment() {
    }

    /**
     * This runs on both show and hide, so the current class is looked up again and the lists and
     * labels are rewritten each time the fragment is toggled.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // fragment显示/隐藏时回调此方法
        super.onHiddenChanged(hidden);
        // Must run before the setAdapter calls below, because it builds new adapters over the
        // newly chosen class's lists. The views used here are only assigned in initView, so this
        // relies on onCreateView having run first.
        initCurrentClass();
        recyclerViewText.setAdapter(classTextAdapter);
        recyclerViewData.setAdapter(classDataAdapter);
        recyclerViewBarrage.setAdapter(classBarrageAdapter);
        // Exam count, then quick-answer count, joined by "/": 3 exams and 2 quick answers show
        // "3/2". The same five labels are set at the end of initView, so both places need changing
        // together.
        fastAndQusAllNum.setText(currentClass.getExamList().size() + "/" + currentClass.getFastAnswerCount());
        fastQusNum.setText(currentClass.getFastAnswerCount() + "");
        textBarrageView.setText(currentClass.getBarrageList().size() + "条");
        textDataView.setText(currentClass.getFileList().size() + "个");
        textTestView.setText(currentClass.getExamList().size() + "次");
    }

    /**
     * Finds the running class (MQTTMessageLoop's currentClassId) in the stored class list, or an
     * empty class when none runs, and builds the three adapters on its lists.
     */
    private void initCurrentClass() {
        // Starting from an empty ClassStatus keeps currentClass non-null when no stored class
        // matches, so the label code can still call its getters.
        currentClass = new ClassStatus();
        // The loop has no break, so if several stored classes share the current ID, the last one
        // in the list is used.
        for (ClassStatus classStatus : MQTTMessageLoop.me().classList) {
            if (classStatus.getClassID().equals(MQTTMessageLoop.me().currentClassId)) {
                currentClass = classStatus;
            }
        }
        // The adapters keep the list objects these getters return rather than building their own
        // lists.
        classTextAdapter = new ClassTestAdapter((ArrayList<ExamQus>) currentClass.getExamList());
        classDataAdapter = new ClassDataAdapter(currentClass.getFileList());
        classBarrageAdapter = new ClassBarrageAdapter(currentClass.getBarrageList());
    }

    /**
     * Inflates the report layout, passes it to ScreenAdapterTools, keeps the root in myView and
     * lets initView bind everything before the view is returned.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_class_report, container, false);
        ScreenAdapterTools.getInstance().loadView(view);
        myView = view;
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Called first so the adapters exist before setAdapter and currentClass is set before the
        // labels below read it.
        initCurrentClass();
        fastAndQusAllNum = view.findViewById(R.id.qus_and_fast_num_tv);
        fastQusNum = view.findViewById(R.id.fast_qus_num_tv);

        recyclerViewText = view.findViewById(R.id.class_test_rv);
        recyclerViewText.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerViewText.setAdapter(classTextAdapter);
        textTestView = view.findViewById(R.id.test_name_num);

        recyclerViewData = view.findViewById(R.id.class_data_rv);
        recyclerViewData.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerViewData.setAdapter(classDataAdapter);
        textDataView = view.findViewById(R.id.data_name_num);

        recyclerViewBarrage = view.findViewById(R.id.class_barrage_rv);
        recyclerViewBarrage.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerViewBarrage.setAdapter(classBarrageAdapter);
        textBarrageView = view.findViewById(R.id.barrage_name_num);

        sendHeartLin = view.findViewById(R.id.send_heart_ll);
        sendHeartBt = view.findViewById(R.id.heart_send);
        sendHeartEt = view.findViewById(R.id.heart_edit);
        sendHeartEt.setText("");
        sendHeartBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A note is published only while the MQTT client reports a connection; otherwise
                // the toast tells the user to scan attendance again to reconnect.
                if (MQTTClient.me().isConnected()){
                    // Sender id and name come from the "Player" preferences; without stored values
                    // the id is "1001" and the name is empty.
                    SharedPreferences sharedPreferences = mApplication.getSharedPreferences("Player", Context.MODE_PRIVATE);
                    String stuOrTeaIdString = sharedPreferences.getString("getStuOrTeaIdString", "1001");
                    String studentName = sharedPreferences.getString("countString", "");
                    // Leading and trailing spaces are trimmed before the text is sent.
                    String heartText = sendHeartEt.getText().toString().trim();
                    SendHeart sendHeart = new SendHeart();
                    // stuOrTeaId
                    sendHeart.setTopic(SEND_HEART_TOTEACHER_TOPIC + stuOrTeaIdString);
                    sendHeart.setStudentID(stuOrTeaIdString);
                    sendHeart.setMessage(heartText);
                    sendHeart.setStudentName(studentName);
                    // Report time is the current epoch time in milliseconds, turned into a string.
                    sendHeart.setReportTime(System.currentTimeMillis() + "");

                    // 心声json
                    String sendHeart_json = JSON.toJSONString(sendHeart);

                    // Publishes the JSON of the bean above, using the same prefix-plus-id topic
                    // that was stored in the bean.
                    MQTTClient.me().publish(sendHeart_json,SEND_HEART_TOTEACHER_TOPIC+stuOrTeaIdString,1,false);
                    // Tells MQTTMessageLoop that a student heart note was sent; this happens after
                    // the publish call.
                    MQTTMessageLoop.me().updateClassData(MQTTMessageLoop.me().MSG_TYPE_HEART_STATUS_STUDENT);
                    // The field is cleared only on the connected path, so the text stays in place
                    // when sending is refused.
                    sendHeartEt.setText("");
                    ToastUtils.showToast(mContext, "提交成功");
                }else {
                    ToastUtils.showToast(mContext,"MQTT未连接，请重新扫码考勤后连接");
                }
            }
        });

        fastAndQusAllNum.setText(currentClass.getExamList().size() + "/" + currentClass.getFastAnswerCount());
        fastQusNum.setText(currentClass.getFastAnswerCount() + "");
        textBarrageView.setText(currentClass.getBarrageList().size() + "条");
        textDataView.setText(currentClass.getFileList().size() + "个");
        textTestView.setText(currentClass.getExamList().size() + "次");
    }

    /**
     * Moves the heart input row above the soft keyboard: when the keyboard shows, its bottom
     * margin becomes the reported keyboard height, and when it hides, the margin goes back to 0.
     */
    private void keyBoardListener() {
        KeyboardChangeListener.create(mActivity).setKeyboardListener(new KeyboardChangeListener.KeyboardListener() {
            @Override
            public void onKeyboardChange(boolean isShow, int bottomMargin) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) sendHeartLin.getLayoutParams();
                if (isShow) {
                    layoutParams.bottomMargin = bottomMargin;
                } else {
                    layoutParams.bottomMargin = 0;
                }
                sendHeartLin.setLayoutParams(layoutParams);
                Log.d(TAG, "isShow = [" + isShow + "], keyboardHeight = [" + bottomMargin + "]");
            }
        });
    }

    /**
     * One row per ExamQus, showing its name and "正确率:" followed by its correct rate.
     */
    private class ClassTestAdapter extends RecyclerView.Adapter<ClassTestAdapter.ViewHolder> {
        private ArrayList<ExamQus> mClassTestItems;

        class ViewHolder extends RecyclerView.ViewHolder {
            View classView;
            TextView testTitleName; // 随堂测试名称
            TextView testCorrectRate; // 随堂测试正确率
            RelativeLayout classTest; // 随堂测试条目

            public ViewHolder(View view) {
                super(view);
                classView = view;
                testTitleName = view.findViewById(R.id.test_title_name);
                testCorrectRate = view.findViewById(R.id.test_correct_rate);
                classTest = view.findViewById(R.id.class_test);
            }
        }

        public ClassTestAdapter(ArrayList<ExamQus> ClassTestItems) {
            mClassTestItems = ClassTestItems;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.class_test_item, parent, false);
            ScreenAdapterTools.getInstance().loadView(view);
            final ViewHolder holder = new ViewHolder(view);
            holder.classTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens, because a reused holder can be
                    // bound to a different row than when it was created.
                    int position = holder.getAdapterPosition();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Holders are reused, so both texts are cleared first; a null entry then shows an
            // empty row instead of the previous row's text.
            holder.testTitleName.setText("");
            holder.testCorrectRate.setText("");
            if (mClassTestItems.get(position) != null) {
                holder.testTitleName.setText(mClassTestItems.get(position).getName());
                holder.testCorrectRate.setText("正确率:" + mClassTestItems.get(position).getCorrectRate());
            }
        }

        @Override
        public int getItemCount() {
            return mClassTestItems.size();
        }
    }

    /**
     * One row per file sent during the class, showing the file name and a label for its type code.
     */
    private class ClassDataAdapter extends RecyclerView.Adapter<ClassDataAdapter.ViewHolder> {
        private List<ClassSendDataFile.FileListBean> mClassDataItems;

        public ClassDataAdapter(List<ClassSendDataFile.FileListBean> ClassDataItems) {
            mClassDataItems = ClassDataItems;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            View classView;
            RelativeLayout classData;
            TextView classDataTitle;
            TextView classTypeName;

            public ViewHolder(View view) {
                super(view);
                classView = view;
                classData = view.findViewById(R.id.data_item);
                classDataTitle = view.findViewById(R.id.data_item_title_tv);
                classTypeName = view.findViewById(R.id.data_item_type_tv);
            }
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.class_data_item, parent, false);
            ScreenAdapterTools.getInstance().loadView(view);
            final ViewHolder holder = new ViewHolder(view);
            holder.classData.setOnClickListener(new View.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onClick(View v) {
                    // The position is read at click time and used to pick the file entry from the
                    // list this adapter was built with.
                    int position = holder.getAdapterPosition();
                    ClassSendDataFile.FileListBean classSendDataFile = mClassDataItems.get(position);
                    // The local path is the external storage root, then "/EasyShow/", then the
                    // report time and the file name with nothing between them: report time "1600"
                    // and name "a.png" give ".../EasyShow/1600a.png".
                    String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EasyShow/" + classSendDataFile.getFileReportTime() + classSendDataFile.getFileName();
                    Log.d(TAG, "report:  " + filePath);
                    // Only two type codes open anything: 0 shows a dialog and 1 starts
                    // VideoPlayerActivity with the path and name as extras. Rows with any other
                    // code do nothing when clicked.
                    if (classSendDataFile.getType() == 0) {
                        try {
                            DialogUtils.showCompleteDialog(mContext, filePath, classSendDataFile.getFileName());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            ToastUtils.showToast(mContext, "文件不存在");
                        }
                    } else if (classSendDataFile.getType() == 1) {
                        Intent intent = new Intent(mApplication, VideoPlayerActivity.class);
                        intent.putExtra("filePath", filePath);
                        intent.putExtra("videoName", classSendDataFile.getFileName());
                        startActivity(intent);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.classDataTitle.setText("");
            holder.classTypeName.setText("");
            holder.classDataTitle.setText(mClassDataItems.get(position).getFileName());
            String typeName = "";
            // Maps type codes to labels: 0 image, 1 video, 2 PPT, 3 WORD, 4 EXCEL, 5 PDF. Any
            // other code leaves the label empty.
            if (mClassDataItems.get(position).getType() == 0) {
                typeName = "图片";
            } else if (mClassDataItems.get(position).getType() == 1) {
                typeName = "视频";
            } else if (mClassDataItems.get(position).getType() == 2) {
                typeName = "PPT";
            } else if (mClassDataItems.get(position).getType() == 3) {
                typeName = "WORD";
            } else if (mClassDataItems.get(position).getType() == 4) {
                typeName = "EXCEL";
            } else if (mClassDataItems.get(position).getType() == 5){
                typeName = "PDF";
            }

            holder.classTypeName.setText(typeName);
        }

        @Override
        public int getItemCount() {
            return mClassDataItems.size();
        }
    }

    /**
     * One row per barrage message, showing the message text and the name of the student who sent
     * it. Rows do not respond to clicks.
     */
    private class ClassBarrageAdapter extends RecyclerView.Adapter<ClassBarrageAdapter.ViewHolder> {
        private List<SendBarrage> mClassBarrageItems;

        public ClassBarrageAdapter(List<SendBarrage> ClassBarrageItems) {
            mClassBarrageItems = ClassBarrageItems;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            View classView;
            RelativeLayout classBarrage;
            TextView classBarrageTitle;
            TextView classBarrageStudentName;

            public ViewHolder(View view) {
                super(view);
                classView = view;
                classBarrage = view.findViewById(R.id.barrage_item);
                classBarrageTitle = view.findViewById(R.id.barrage_item_tv);
                classBarrageStudentName = view.findViewById(R.id.barrage_student_name);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.class_barrage_item, parent, false);
            ScreenAdapterTools.getInstance().loadView(view);
            final ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Both texts are cleared before the new values are set because holders are reused.
            holder.classBarrageTitle.setText("");
            holder.classBarrageStudentName.setText("");
            holder.classBarrageTitle.setText(mClassBarrageItems.get(position).getMessage());
            holder.classBarrageStudentName.setText(mClassBarrageItems.get(position).getStudentName());
        }

        @Override
        public int getItemCount() {
            return mClassBarrageItems.size();
        }
    }

    @Override
    public void onDestroyView() {
        // Only logs the call; views and adapters are not released here.
        Log.d(TAG, "onDestroyView: ");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when the fragment pauses, using the root kept in myView.
        hideKeyboard(myView);
    }

    private void hideKeyboard(View rootView) {
        InputMethodManager manager = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The hide request is made only when the input method manager reports that it is active.
        if (manager.isActive()) {
            // 隐藏键盘
            manager.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Returns the same layout that onCreateView inflates itself.
     */
    @Override
    protected int getLayout() {
        return R.layout.fragment_class_report;
    }

    @Override
    protected void initEvent() {
    }

}
