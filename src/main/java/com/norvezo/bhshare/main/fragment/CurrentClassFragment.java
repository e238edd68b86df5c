/*
 * Shows the message stream of one lesson as a scrolling list, lets the student send short screen
 * bullets, and downloads files that the teacher sends. Messages live in a shared list on the
 * CloudLessonMessageLoop singleton. getCurrentClassMsg copies the entries whose class id matches
 * lessonId into classNowList, which is the same list object the adapter displays. Broadcasts from
 * other parts of the app trigger a re-copy, a full notifyDataSetChanged and usually a delayed
 * scroll to the newest row. Each file entry carries its own download state (0 not started, 1
 * running, 2 done, 3 failed). Binding reads that state and may start or resume the download, so
 * the state must stay correct across holder reuse.
 */
package com.norvezo.bhshare.main.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseFragment;
import com.norvezo.bhshare.main.activity.ClassNowActivity;
import com.norvezo.bhshare.main.activity.DispatchLiveActivity;
import com.norvezo.bhshare.main.activity.ReplyActivity;
import com.norvezo.bhshare.main.activity.VideoPlayerActivity;
import com.norvezo.bhshare.main.model.bean.BulletModel;
import com.norvezo.bhshare.main.model.bean.ClassNowDates;
import com.norvezo.bhshare.main.model.bean.ShareSourceData;
import com.norvezo.bhshare.main.views.TextViewProgress;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.DialogUtils;
import com.norvezo.bhshare.utils.FileUtils;
import com.norvezo.bhshare.utils.MyCallBack;
import com.norvezo.bhshare.utils.OkHttpUtils;
import com.norvezo.bhshare.utils.ToastUtils;
import com.norvezo.bhshare.utils.mqtt.MQTTMessageLoop;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The activity must be a ClassNowActivity, because onCreateView casts it to read the lesson id.
 * The fragment registers its broadcast receiver in onCreateView and removes it in onDestroyView.
 */
public class CurrentClassFragment extends BaseFragment {

    private static final String TAG = "CurrentClassFragment";
    private RecyclerView recyclerView;
    private ClassNowAdapter classAdapter;
    private View myView;
    private Button sendBarrageBt;
    private EditText sendBarrageEt;
    private LinearLayout sendLin;
    /**
     * The adapter keeps a reference to this exact list object. getCurrentClassMsg therefore clears
     * it and refills it in place, and the field is never reassigned; a new list would leave the
     * adapter showing stale rows.
     */
    private List<ClassNowDates> classNowList = new ArrayList<>();
    /**
     * Posts only the delayed scroll-to-bottom. Callers clear it with
     * removeCallbacksAndMessages(null) first, so at most one scroll is ever pending.
     */
    private Handler handler = new Handler();
    /**
     * Filled from the activity's classId in onCreateView. It is the key that getCurrentClassMsg
     * filters on, and the lesson sent with each bullet and each ReplyActivity launch.
     */
    private String lessonId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_current_class, container, false);
        myView = view;
        ScreenAdapterTools.getInstance().loadView(myView);
        // Throws ClassCastException if the host activity is any other type. It must run before
        // getCurrentClassMsg, which compares against lessonId.
        lessonId = ((ClassNowActivity) getActivity()).classId;
        // Must come before the adapter is attached, because binding a file row in state 0 calls
        // PRDownloader.download straight away.
        PRDownloader.initialize(mActivity);

        // Wires up the bullet button and input field, and sets their enabled state from the
        // current lesson data.
        initViews(view);

        // One receiver covers all twelve actions, so the single unregisterReceiver in
        // onDestroyView removes every one of them. Register and unregister must stay in this
        // create/destroy pair; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_TEACHER_QUSTION_EVENT"));
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_TEACHER_ANSWER_EVENT"));
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_TESET_END_EXAM_EVENT"));
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_DOWN_FILE_EVENT"));
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_STUDENT_GET_BARRAGE_STATUS_EVENT"));
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_CLASS_MSG_DISCUSS"));
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_CLASS_MSG_BARRAGE"));
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_CLASS_MSG_DISCUSS_TIMER"));
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_TEACHER_ASK_EVENT"));
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_FAST_ANSWER_EVENT_END"));
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_FAST_ANSWER_EVENT"));
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_CLASS_GROUP_UPDATE"));

        // Fills classNowList before the adapter exists, so the first layout already shows every
        // stored message for this lesson.
        getCurrentClassMsg();
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_class_now);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        classAdapter = new ClassNowAdapter(classNowList);
        recyclerView.setAdapter(classAdapter);
        // The 500 ms delay lets the RecyclerView lay out its first pass before jumping. An empty
        // list is skipped, because it has no last index to scroll to.
        if (classNowList.size() > 0) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Jumps straight to the newest row, with no animation, on first display. For
                    // example, 12 messages scroll to index 11.
                    recyclerView.scrollToPosition(classNowList.size() - 1);
                }
            }, 500);
        }
        return view;
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // When the fragment becomes visible again, it refreshes both the bullet controls and the
        // list, since broadcasts may have changed state while it was hidden.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Both fields are null until initViews has run, so a hidden-state change before
            // onCreateView must not touch them.
            if (sendBarrageBt != null && sendBarrageEt != null) {
                upDateBulletStatus();
            }
            // classAdapter is null after onDestroyView. Then there is no list to refresh.
            if (classAdapter != null) {
                getCurrentClassMsg();
                classAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Enables the bullet controls only when the lesson's screen-bullet status is exactly 1; any
     * other value disables them and shows the teacher-off hint. If no lesson data has arrived yet,
     * the controls keep whatever state they had. Both sendBarrageBt and sendBarrageEt must already
     * be assigned.
     */
    public void upDateBulletStatus() {
        if (CloudLessonMessageLoop.getInstance().getLessonData() != null) {
            if (CloudLessonMessageLoop.getInstance().getLessonData().getData().getScreenBulletStatus() == 1) {
                sendBarrageBt.setEnabled(true);
                sendBarrageEt.setEnabled(true);
                sendBarrageEt.setHint("弹幕已开启");
            } else {
                sendBarrageBt.setEnabled(false);
                sendBarrageEt.setEnabled(false);
                sendBarrageEt.setHint("老师未开启弹幕");
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_current_class;
    }

    @Override
    protected void initEvent() {

    }

    /**
     * The click listener reads sendBarrageEt only when clicked, so assigning the field after
     * setting the listener is fine. upDateBulletStatus, however, must wait until both fields are
     * set.
     */
    private void initViews(View view) {
        sendBarrageBt = (Button) view.findViewById(R.id.barrage_send);
        sendLin = (LinearLayout) view.findViewById(R.id.send_ll);
        sendBarrageBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming means input that is only spaces counts as empty and is rejected.
                String temp = sendBarrageEt.getText().toString().trim();
                if (temp.equals("")) {
                    showMsg("输入的弹幕不能为空");
                } else if (temp.length() <= 50) {
                    addScreenBullet(CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id(), lessonId,
                            temp);
                } else {
                    showMsg("输入的字数不能超过50");
                }
            }
        });
        // Must be assigned before the upDateBulletStatus call below, which dereferences it.
        sendBarrageEt = (EditText) view.findViewById(R.id.barrage_edit);
        upDateBulletStatus();
    }


    /**
     * 拉取弹幕列表并刷新课堂消息
     */
    private void getScreenBulletList(final String lessonId, int pageNum) {
        // Posts lessonId, pageNum and a pageSize of 1 as form fields. The reply is parsed into a
        // BulletModel.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("lessonId", lessonId);
        map.put("pageNum", String.valueOf(pageNum));
        map.put("pageSize", "1");
        OkHttpUtils.getInstance().PostWithFormData("http://api.example/api/lesson/getScreenBulletList", map, new MyCallBack<BulletModel>() {
            @Override
            public void onFailure(Request request, Exception e) {
            }

            @Override
            public void onSuccess(Response response, BulletModel model) {
                // Status 0 means success. Any other status shows the server's message and leaves
                // the shared list untouched.
                if (model.getStatus() == 0) {
                    // Clears the whole shared message list, for every lesson, before refilling it
                    // with the bullets from this reply.
                    CloudLessonMessageLoop.getInstance().getClassMsgList().clear();
                    // Walks the returned list from last to first, so the shared list ends up in
                    // reverse server order. For example, server items A, B, C are stored as C, B,
                    // A.
                    for (int index = model.getData().getList().size() - 1; index >= 0; index--) {
                        ClassNowDates classNowDates = new ClassNowDates();
                        classNowDates.setTeacherMsg(false); // 是否是老师消息
                        classNowDates.setName(model.getData().getList().get(index).getUserName()); // 发送或提问人姓名
                        // Each entry gets the current device time, not a time from the server, so
                        // every bullet from one reply shows the same minute.
                        classNowDates.setTime(ClassNowDates.timeMinute(String.valueOf(System.currentTimeMillis()))); // 发送或提问的时间
                        classNowDates.setClassId(lessonId); // 课堂Id
                        classNowDates.setMsgTitle(model.getData().getList().get(index).getContent());
                        classNowDates.setMsgType("MSG_TYPE_BARRAGE_STATUS_FROM_TEACHER"); // 消息类型
                        CloudLessonMessageLoop.getInstance().getClassMsgList().add(classNowDates);
                    }
                    // Rebuilds the filtered view list from the refilled shared list before telling
                    // the adapter that everything changed.
                    getCurrentClassMsg();
                    classAdapter.notifyDataSetChanged();
                } else {
                    showMsg(model.getMessage());
                }
            }

            @Override
            public void onLoadingBefore(Request request) {
            }

            @Override
            public void onError(Response response) {
            }
        });
    }

    /**
     * Sends one bullet as form data. On success it clears the input; on failure it shows a
     * message. The bullet is not added to the list here, because the list only changes through the
     * shared message list and broadcasts.
     */
    private void addScreenBullet(String userid, String lesson, String content) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("userId", userid);
        map.put("lessonId", lesson);
        map.put("content", content);
        OkHttpUtils.getInstance().PostWithFormData("http://api.example/api/lesson/addScreenBullet", map, new MyCallBack<String>() {
            @Override
            public void onFailure(Request request, Exception e) {
                showMsg("弹幕发送失败");
            }

            @Override
            public void onSuccess(Response response, String result) {
                // Success is detected by searching the raw response text for the exact characters
                // "status":0 with no space after the colon. Any other body is shown to the user
                // verbatim.
                if (result.contains("\"status\":0")) {
                    sendBarrageEt.setText("");
                } else {
                    showMsg(result);
                }
            }

            @Override
            public void onLoadingBefore(Request request) {
            }

            @Override
            public void onError(Response response) {
                showMsg("弹幕发送失败");
            }
        });
    }

    /**
     * Hides the soft keyboard using the window token of the view passed in. Here that is the
     * fragment's root view.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive reports whether the input method is active at all. If it is not, there is no
        // keyboard to hide.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Copies matching entries from the shared list, keeping their order, into the adapter's list.
     * The caller must then notify the adapter. Entries whose class id differs from lessonId are
     * left out, so another lesson's messages never appear here.
     */
    private void getCurrentClassMsg() {
        classNowList.clear();
        for (ClassNowDates classData : CloudLessonMessageLoop.getInstance().getClassMsgList()) {
            // Uses equals on the entry's class id. An entry whose class id matches lessonId
            // character for character is kept.
            if (classData.getClassId().equals(lessonId)) {
                classNowList.add(classData);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying the list and nulling the adapter makes onHiddenChanged skip its refresh until a
        // new view is created.
        classNowList.clear();
        classAdapter = null;
        // All these steps run on the main thread, where the receiver also runs, so no broadcast
        // can arrive between nulling the adapter and unregistering.
        mActivity.unregisterReceiver(mReceiver);
    }


    /**
     * Runs on the main thread, because it is registered without a handler. Every action except the
     * bullet-status one rebuilds the list and calls notifyDataSetChanged on the whole adapter.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without an action is ignored entirely, including the scroll below.
            if (intent.getAction() != null) {
                if (intent.getAction().equals("RECEIVE_TEACHER_QUSTION_EVENT")) {
                    getCurrentClassMsg();
                    classAdapter.notifyDataSetChanged();
                } else if (intent.getAction().equals("RECEIVE_TEACHER_ANSWER_EVENT")) {
                    getCurrentClassMsg();
                    classAdapter.notifyDataSetChanged();
                } else if (intent.getAction().equals("RECEIVE_DOWN_FILE_EVENT")) {
                    getCurrentClassMsg();
                    classAdapter.notifyDataSetChanged();
                } else if (intent.getAction().equals("RECEIVE_TESET_END_EXAM_EVENT")) {
                    getCurrentClassMsg();
                    classAdapter.notifyDataSetChanged();
                } else if (intent.getAction().equals("RECEIVE_STUDENT_GET_BARRAGE_STATUS_EVENT")) {
                    // Only toggles the bullet controls. It still falls through to the scroll block
                    // below, because this branch does not return.
                    upDateBulletStatus();
                } else if (intent.getAction().equals("RECEIVE_TEACHER_ASK_EVENT")) {
                    getCurrentClassMsg();
                    classAdapter.notifyDataSetChanged();
                } else if (intent.getAction().equals("RECEIVE_FAST_ANSWER_EVENT_END") || intent.getAction().equals("RECEIVE_FAST_ANSWER_EVENT")) {
                    getCurrentClassMsg();
                    classAdapter.notifyDataSetChanged();
                } else if (intent.getAction().equals("RECEIVE_CLASS_MSG_DISCUSS")) {
                    getCurrentClassMsg();
                    classAdapter.notifyDataSetChanged();
                } else if (intent.getAction().equals("RECEIVE_CLASS_GROUP_UPDATE")) {
                    getCurrentClassMsg();
                    classAdapter.notifyDataSetChanged();
                } else if (intent.getAction().equals("RECEIVE_CLASS_MSG_BARRAGE")) {
                    getCurrentClassMsg();
                    classAdapter.notifyDataSetChanged();
                } else if (intent.getAction().equals("RECEIVE_CLASS_MSG_DISCUSS_TIMER")) {
                    // Timer updates arrive repeatedly, so returning here keeps the list still
                    // while the user reads it.
                    getCurrentClassMsg();
                    classAdapter.notifyDataSetChanged();
                    // 讨论计时刷新不滚动列表
                    return;
                }
                // Cancels any pending scroll and schedules one smooth scroll to the last row after
                // 500 ms. A burst of broadcasts therefore produces a single scroll.
                if (classNowList.size() > 0) {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.smoothScrollToPosition(classNowList.size() - 1);
                        }
                    }, 500);
                }
            }
        }
    };
    /**
     * Resolves both paths with getCanonicalPath, which removes "." and ".." segments and follows
     * symbolic links. The file counts as inside only if its result starts with the base plus a
     * separator. For example, with base /sdcard/EasyShow, a name "../x" resolves to /sdcard/x and
     * fails. Any IOException also yields false.
     */
    private boolean isInsideDir(String dirPath, File file) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            // Appending File.separator stops a sibling such as /sdcard/EasyShow2/x from passing,
            // and makes the base directory itself count as outside.
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the absolute path of the EasyShow folder on external storage, creating the folder if
     * it does not exist. Returns an empty string when external storage is not mounted;
     * downLoadFile treats that as "cannot download".
     */
    private String getDirPath() {

        String dirPath = "";
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        // Environment.getExternalStorageState equals MEDIA_MOUNTED only when storage is present
        // and readable and writable.
        if (!sdCardExist) {
            Log.i(TAG, " 未安装 SD 卡");
            return "";
        }
        String appName = "/EasyShow";
        // The same prefix is rebuilt by hand in the row click handler. Both must stay identical,
        // or a downloaded file would not be found when the row is tapped.
        dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + appName;
        File file = new File(dirPath);
        try {
            if (!file.exists()) {
                file.mkdirs();
                Log.d(TAG, "getDirPath: " + file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dirPath;
    }

    /**
     * Renders classNowList, starts downloads for file rows, and updates rows from download
     * callbacks. It is an inner class, so it reads lessonId, recyclerView and the fragment's
     * helpers directly.
     */
    private class ClassNowAdapter extends RecyclerView.Adapter<ClassNowAdapter.ViewHolder> {
        /**
         * Same object as the fragment's classNowList. It is never copied.
         */
        private List<ClassNowDates> mClassNowList = null;
        /**
         * Created on first use by formatTime and then reused.
         */
        private DecimalFormat decimalFormat;

        public ClassNowAdapter(List<ClassNowDates> classList) {
            mClassNowList = classList;
        }

        /**
         * Holds every sub-view of one row layout. Bind hides most of them and shows only those its
         * message type needs, because a holder is reused for rows of other types.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            View classView;
            RelativeLayout classDownStatusRL;
            RelativeLayout titleRelative;
            RelativeLayout classMessageRL;
            RelativeLayout dateLeft;
            TextView classMessage;
            ImageView classNowImg;
            TextView classMsgSubTitle;
            ImageView classDataTypeImg;
            ImageView classDataStatusImg;
            TextViewProgress dataProgressTv;
            TextView disCussTime;
            RelativeLayout disCussTimeAll;

            private final TextView msgTitleType;
            private final TextView msgTitleName;
            private final TextView msgTitleTime;

            RelativeLayout myQuestionRL;
            ImageView myAvatarIV;
            TextView myQuestionTV;
            // 消息类型
            String msgType;

            public ViewHolder(View view) {
                super(view);
                classView = view;
                classDownStatusRL = (RelativeLayout) classView.findViewById(R.id.class_down_status_rl);
                titleRelative = (RelativeLayout) classView.findViewById(R.id.title_relative);
                classMessageRL = (RelativeLayout) classView.findViewById(R.id.class_message_rl);
                dateLeft = (RelativeLayout) classView.findViewById(R.id.data_left);
                classMessage = (TextView) classView.findViewById(R.id.class_bt_message);
                classNowImg = (ImageView) classView.findViewById(R.id.class_img);
                classMsgSubTitle = (TextView) classView.findViewById(R.id.data_size_tv);
                classDataTypeImg = (ImageView) classView.findViewById(R.id.data_pic_img);
                classDataStatusImg = (ImageView) classView.findViewById(R.id.data_status);

                dataProgressTv = (TextViewProgress) classView.findViewById(R.id.data_progress_tv);
                disCussTime = (TextView) classView.findViewById(R.id.discuss_time_tv);
                disCussTimeAll = (RelativeLayout) classView.findViewById(R.id.class_discuss_timer_rl);

                msgTitleType = (TextView) view.findViewById(R.id.msg_title_type);
                msgTitleName = (TextView) view.findViewById(R.id.msg_title_name);
                msgTitleTime = (TextView) view.findViewById(R.id.msg_title_time);

                myQuestionRL = (RelativeLayout) classView.findViewById(R.id.my_message);
                myAvatarIV = (ImageView) classView.findViewById(R.id.my_avatar);
                myQuestionTV = (TextView) classView.findViewById(R.id.my_bragger);
            }
        }


        /**
         * Inflates one row and attaches a single click listener per holder. The listener looks up
         * the row's data when tapped rather than when created, because the holder will later show
         * other entries.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.class_now_items, parent, false);
            ScreenAdapterTools.getInstance().loadView(view);
            final ViewHolder holder = new ViewHolder(view);
            // Bind disables this view while a row's download is in state 1, so an unfinished file
            // cannot be opened.
            holder.titleRelative.setOnClickListener(new View.OnClickListener() {
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns a negative value (NO_POSITION) when the row was
                    // removed or its position is not yet known after a data change. The tap is
                    // then dropped.
                    int position = holder.getAdapterPosition();
                    if (position < 0) {
                        return;
                    }
                    ClassNowDates classNowDates = mClassNowList.get(position);
                    // Test rows open ReplyActivity with the question id, lesson id and exam id.
                    // Only the answer type also sets the ANSWER flag to true.
                    if (classNowDates.getMsgType().equals("MSG_TYPE_TEST_START") || classNowDates.getMsgType().equals("MSG_TYPE_TEST_ANSWER")) {
                        Intent intent = new Intent(mContext, ReplyActivity.class);
                        intent.putExtra("TEST_QUESTION_ID", classNowDates.getTestId());
                        intent.putExtra("CLASS_ID", lessonId);
                        intent.putExtra("EXAM_ID", classNowDates.getExamNoticeModelId());
                        if (classNowDates.getMsgType().equals("MSG_TYPE_TEST_ANSWER")) {
                            intent.putExtra("ANSWER", true);
                        }
                        startActivity(intent);
                    } else if (classNowDates.getMsgType().equals("MSG_TYPE_DOWN_FILE")) {

                        // Rebuilds the same path downLoadFile writes to: the storage folder, then
                        // report time, then title. For example, a report time "1700" and title
                        // "a.pdf" give .../EasyShow/1700a.pdf.
                        String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                                "/EasyShow/" + classNowDates.getFileReportTime() + classNowDates.getMsgTitle();
                        // A title whose path escapes the EasyShow folder is rejected before
                        // anything tries to open it.
                        if (!isInsideDir(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EasyShow",
                                new File(savePath))) {
                            return;
                        }
                        // File type 0 opens a dialog and 1 the video player; 2 through 5 go to
                        // FileUtils.openFile. Any other value does nothing on tap.
                        if (classNowDates.getMsgDataFileType() == 0) {
                            try {
                                // A FileNotFoundException from the dialog shows a "file missing"
                                // message instead of failing.
                                DialogUtils.showCompleteDialog(mContext, savePath, classNowDates.getMsgTitle());
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                showMsg("文件不存在");
                            }
                        } else if (classNowDates.getMsgDataFileType() == 1) {
                            Intent intent = new Intent(mApplication, VideoPlayerActivity.class);
                            intent.putExtra("filePath", savePath);
                            intent.putExtra("videoName", classNowDates.getMsgTitle());
                            startActivity(intent);
                        } else if (classNowDates.getMsgDataFileType() > 1 && classNowDates.getMsgDataFileType() < 6) {
                            Log.e("savePath", savePath);
                            FileUtils.openFile(getActivity(), savePath);
                        }
                    } else if (classNowDates.getMsgType().equals("MSG_TYPE_SHARE_SIGNAL")) {
                        String shareId = classNowDates.getShareId();
                        // Looks the share up by id in the MQTT loop's share map. opt equal to 1
                        // opens the live view; any other value only shows a toast.
                        ShareSourceData shareSourceData = MQTTMessageLoop.me().shareMap.get(shareId);
                        if (shareSourceData.getOpt() == 1) {//分享关闭状态下不可被点击
                            Intent intent = new Intent(mApplication, DispatchLiveActivity.class);
                            intent.putExtra("shareId", shareSourceData.getId());
                            startActivity(intent);
                        } else {
                            ToastUtils.showToast(mApplication, "该分享已取消,无法查看");
                        }
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            ClassNowDates classNowDates = mClassNowList.get(position);
            holder.msgTitleName.setText(classNowDates.getName());
            holder.msgTitleTime.setText(classNowDates.getTime());
            holder.msgTitleType.setText(classNowDates.isTeacherMsg() ? "老师" : "学生");
            holder.dataProgressTv.setVisibility(View.GONE);
            holder.dataProgressTv.setText("");
            holder.classDataTypeImg.setVisibility(View.GONE);
            holder.classDataStatusImg.setVisibility(View.GONE);
            holder.classDownStatusRL.setVisibility(View.GONE);
            holder.myQuestionRL.setVisibility(View.GONE);
            holder.classMessageRL.setVisibility(View.GONE);
            holder.disCussTime.setVisibility(View.GONE);
            holder.disCussTimeAll.setVisibility(View.GONE);
            // Rows whose download is running cannot be tapped. Every other state, including
            // failed, stays tappable.
            holder.titleRelative.setEnabled(classNowDates.getFileDownloadState() != 1);
            Log.d(TAG, "onBindViewHolder: " + classNowDates.getMsgType());
            // Bullets sent by this student use the separate right-hand bubble. Every other type
            // uses the shared message layout with an icon.
            if (!classNowDates.getMsgType().equals("MSG_TYPE_BARRAGE_FROM_MYSELF")) {
                holder.classMessageRL.setVisibility(View.VISIBLE);
                holder.myQuestionRL.setVisibility(View.GONE);
                holder.classDataTypeImg.setVisibility(View.GONE);
                if (classNowDates.getMsgType().equals("MSG_TYPE_TEST_START") || classNowDates.getMsgType().equals("MSG_TYPE_TEST_END") || classNowDates.getMsgType().equals("MSG_TYPE_TEST_ANSWER")) {
                    holder.classNowImg.setBackgroundResource(R.drawable.class_test);
                } else if (classNowDates.getMsgType().equals("MSG_TYPE_FAST_QUS")) { // 抢答信息
                    holder.classNowImg.setBackgroundResource(R.drawable.fast_qus);
                } else if (classNowDates.getMsgType().equals("MSG_TYPE_CHECKIN") || classNowDates.getMsgType().equals("MSG_TYPE_SHARE_SIGNAL")) {
                    holder.classNowImg.setBackgroundResource(R.drawable.att_pic);
                } else if (classNowDates.getMsgType().equals("MSG_TYPE_DISCUSS")) { // 分组讨论
                    holder.disCussTimeAll.setVisibility(View.VISIBLE);
                    holder.disCussTime.setVisibility(View.VISIBLE);
                    holder.classNowImg.setBackgroundResource(R.drawable.fast_qus);
                    // The discussion time is stored as a string of whole seconds. Zero or less
                    // shows the ended text. Otherwise it shows hh:mm:ss, so "3725" becomes
                    // 01:02:05.
                    int disCuss = Integer.parseInt(classNowDates.getDisCussTime());
                    if (disCuss <= 0) {
                        holder.disCussTime.setText("已结束");
                    } else {
                        holder.disCussTime.setText(formatTime(disCuss));
                    }
                } else if (classNowDates.getMsgType().equals("MSG_TYPE_TEACHER_ASK")) {
                    holder.classNowImg.setBackgroundResource(R.drawable.fast_qus);
                } else if (classNowDates.getMsgType().equals("MSG_TYPE_DOWN_FILE")) {
                    // The download-status area is shown for file rows only. Its icon starts as the
                    // download image, and the state below may change or hide it.
                    holder.classDownStatusRL.setVisibility(View.VISIBLE);
                    holder.classDataStatusImg.setImageResource(R.drawable.download_file_dawnload);
                    // Types 0 through 5 pick picture, video, slides, word processing, spreadsheet
                    // and PDF icons. Any other type leaves the type icon hidden.
                    if (classNowDates.getMsgDataFileType() == 0) {
                        holder.classDataTypeImg.setVisibility(View.VISIBLE);
                        holder.classDataTypeImg.setBackgroundResource(R.drawable.pic__data);
                    } else if (classNowDates.getMsgDataFileType() == 1) {
                        holder.classDataTypeImg.setVisibility(View.VISIBLE);
                        holder.classDataTypeImg.setBackgroundResource(R.drawable.video_data);
                    } else if (classNowDates.getMsgDataFileType() == 2) {
                        holder.classDataTypeImg.setVisibility(View.VISIBLE);
                        holder.classDataTypeImg.setBackgroundResource(R.drawable.ppt_data);
                    } else if (classNowDates.getMsgDataFileType() == 3) {
                        holder.classDataTypeImg.setVisibility(View.VISIBLE);
                        holder.classDataTypeImg.setBackgroundResource(R.drawable.word_data);
                    } else if (classNowDates.getMsgDataFileType() == 4) {
                        holder.classDataTypeImg.setVisibility(View.VISIBLE);
                        holder.classDataTypeImg.setBackgroundResource(R.drawable.excel_data);
                    } else if (classNowDates.getMsgDataFileType() == 5) {
                        holder.classDataTypeImg.setVisibility(View.VISIBLE);
                        holder.classDataTypeImg.setBackgroundResource(R.drawable.pdf_data);
                    }
                    // State 0 shows the download icon, 1 shows the progress text instead, 2 shows
                    // the complete icon and 3 the error icon.
                    if (classNowDates.getFileDownloadState() == 0) {
                        holder.classDataStatusImg.setVisibility(View.VISIBLE);
                    } else if (classNowDates.getFileDownloadState() == 1) {
                        holder.classDataStatusImg.setVisibility(View.GONE);
                        holder.dataProgressTv.setVisibility(View.VISIBLE);
                    } else if (classNowDates.getFileDownloadState() == 2) {
                        holder.classDataStatusImg.setVisibility(View.VISIBLE);
                        holder.classDataStatusImg.setImageResource(R.drawable.download_file_complete);
                    } else if (classNowDates.getFileDownloadState() == 3) {
                        holder.classDataStatusImg.setVisibility(View.VISIBLE);
                        holder.classDataStatusImg.setImageResource(R.drawable.download_file_error);
                    }
                    // Read again on every bind. The folder is created if missing, and the result
                    // is empty if storage is not mounted.
                    final String filePath = getDirPath();
                    // Set on every bind, since a download can fail after this bind; a tap
                    // retries only a row in state 3 (downLoadFile checks it again).
                    holder.classDataStatusImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downLoadFile(classNowDates, holder, filePath, 3);
                        }
                    });
                    // Starting from bind means a new file row downloads as soon as it is first
                    // drawn. downLoadFile moves it to state 1 at once, so later binds do not start
                    // it again.
                    if (classNowDates.getFileDownloadState() == 0) {
                        downLoadFile(classNowDates, holder, filePath, 0);
                    }
                    holder.classNowImg.setBackgroundResource(R.drawable.send_data);
                }
                holder.classMessage.setText(classNowDates.getMsgTitle());
                holder.msgType = classNowDates.getMsgType();

            } else {// 来自自己
                holder.myQuestionRL.setVisibility(View.VISIBLE);
                holder.classMessageRL.setVisibility(View.GONE);
                holder.myQuestionTV.setText(classNowDates.getMsgTitle());
            }
        }

        @Override
        public int getItemCount() {
            return mClassNowList.size();
        }


        /**
         * Posts the holder to mDisCussHandler every 1000 ms, first after 1000 ms, from a Timer
         * thread. The handler does the view update on the main thread.
         */
        private void statTime(final ViewHolder holder) {
            // Each call creates its own Timer, and this method never cancels it.
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 100;
                    message.obj = holder;
                    mDisCussHandler.sendMessage(message);
                }
            }, 1000, 1000);
        }

        /**
         * Created when the adapter is built in onCreateView on the main thread, so it uses the
         * main looper. That lets it change views sent from the Timer thread.
         */
        @SuppressLint("HandlerLeak")
        private Handler mDisCussHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 100) {
                    ViewHolder holder = (ViewHolder) msg.obj;
                    // Uses the text on screen as the countdown state: it parses the last displayed
                    // hh:mm:ss and writes it back one second lower.
                    String temp = holder.disCussTime.getText() + "";
                    String[] temps = temp.split(":");
                    if (temps.length == 3) {
                        // Converts hh:mm:ss to seconds and subtracts one. For example, "00:01:00"
                        // gives 59 and shows 00:00:59, and "00:00:01" gives 0 and shows the ended
                        // text.
                        int time = Integer.parseInt(temps[0]) * 60 * 60 + Integer.parseInt(temps[1]) * 60
                                + Integer.parseInt(temps[2]) - 1;
                        if (time <= 0) {
                            holder.disCussTime.setText("已结束");
                        } else {
                            holder.disCussTime.setText(formatTime(time));
                        }
                    } else {
                        // Reached whenever the text does not split into three parts on ":", for
                        // example once it already shows the ended text.
                        ToastUtils.showToast(mContext, "分组讨论时间显示异常");
                    }
                }
            }

        };

        /**
         * Splits a count of seconds into hours, minutes and seconds, each padded to at least two
         * digits. Hours are not wrapped, so 360000 seconds gives 100:00:00.
         */
        private String formatTime(int second) {
            if (decimalFormat == null) {
                decimalFormat = new DecimalFormat("00");
            }
            StringBuilder timeBuilder = new StringBuilder();
            // Integer division drops the remainder. For 3725 this gives 1 hour; 3725 % 3600 = 125,
            // which gives 2 minutes; 3725 % 60 gives 5 seconds.
            timeBuilder.append(decimalFormat.format(second / 60 / 60));
            timeBuilder.append(":");
            timeBuilder.append(decimalFormat.format(second % (60 * 60) / 60));
            timeBuilder.append(":");
            timeBuilder.append(decimalFormat.format(second % 60));
            return timeBuilder.toString();
        }


        /**
         * The holder now showing this entry, or null while its row is off screen or not laid out
         * again yet; its next bind draws the entry's download state.
         */
        private ViewHolder holderOf(ClassNowDates classNowDates) {
            // indexOf uses the entry's equals method. It returns -1 once a rebuild of the list no
            // longer contains this entry, and the method then returns null.
            int position = mClassNowList.indexOf(classNowDates);
            return position < 0 ? null : (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        }

        /**
         * Starts a download for the entry only if its state equals downStatus. The holder passed
         * in is used only for updates made synchronously here; updates from later callbacks look
         * up the current holder through holderOf.
         */
        private void downLoadFile(final ClassNowDates classNowDates, final ViewHolder holder, final String filePath, final int downStatus) {
            // An empty filePath means external storage was not mounted when getDirPath ran.
            if (!filePath.equals("")) {
                // The file name is the report time followed by the title. It must match the path
                // the row click handler rebuilds.
                final File file = new File(filePath + "/" + classNowDates.getFileReportTime() + classNowDates.getMsgTitle());
                // A path that escapes the folder is marked failed (3) without any network request.
                // Tapping the error icon would then retry and fail the same way.
                if (!isInsideDir(filePath, file)) {
                    classNowDates.setFileDownloadState(3);
                    holder.dataProgressTv.setVisibility(View.GONE);
                    holder.classDataStatusImg.setImageResource(R.drawable.download_file_error);
                    holder.classDataStatusImg.setVisibility(View.VISIBLE);
                    return;
                }
                // A file that already exists counts as done (2) without downloading again. This
                // also covers a retry tap after the file is already complete.
                if (file.exists()) {
                    classNowDates.setFileDownloadState(2);
                    holder.titleRelative.setEnabled(true);
                    holder.dataProgressTv.setVisibility(View.GONE);
                    holder.classDataStatusImg.setImageResource(R.drawable.download_file_complete);
                    holder.classDataStatusImg.setVisibility(View.VISIBLE);
                } else if (classNowDates.getFileDownloadState() == downStatus) {
                    // Only a row still in the state the caller expected starts a download: 0
                    // for the first start, 3 for a retry. It is marked 1 at once, on the main
                    // thread as every bind, so a rebind before the start is reported does not
                    // start the same file again.
                    classNowDates.setFileDownloadState(1);
                    // PRDownloader.download runs on this new thread, and the listeners are
                    // registered before start.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The state is checked again on the worker thread. Only a row still in
                            // the state marked here starts a download; one cancelled in the
                            // meantime is left alone.
                            if (classNowDates.getFileDownloadState() == 1) {
                                // Saves into filePath under the same report-time-plus-title name
                                // that was checked above.
                                PRDownloader.download(classNowDates.getMsgDataFileUrl(), filePath, classNowDates.getFileReportTime() + classNowDates.getMsgTitle())
                                        .build().setOnStartOrResumeListener(new OnStartOrResumeListener() {
                                            @Override
                                            public void onStartOrResume() {
                                                // Resuming after a pause also passes through here.
                                                // That keeps the state at 1, so the row stays
                                                // untappable and bind does not start it again.
                                                classNowDates.setFileDownloadState(1);
                                                // Holders are reused for other rows, so each report
                                                // goes to the holder now showing this entry, if any.
                                                ViewHolder holder = holderOf(classNowDates);
                                                if (holder == null) {
                                                    return;
                                                }
                                                holder.titleRelative.setEnabled(false);
                                                holder.classDataStatusImg.setVisibility(View.GONE);
                                                holder.dataProgressTv.setVisibility(View.VISIBLE);
                                            }
                                        })
                                        .setOnPauseListener(new OnPauseListener() {
                                            @Override
                                            public void onPause() {
                                                // A paused download keeps state 1. Bind only
                                                // auto-starts state 0, so a paused row is not
                                                // restarted by scrolling.
                                                classNowDates.setFileDownloadState(1);
                                            }
                                        })
                                        .setOnCancelListener(new OnCancelListener() {
                                            @Override
                                            public void onCancel() {
                                                // A cancelled download is marked failed. Its row
                                                // then shows the error icon on the next bind, and a
                                                // tap on that icon can retry it.
                                                classNowDates.setFileDownloadState(3);
                                            }
                                        })
                                        .setOnProgressListener(new OnProgressListener() {
                                            @Override
                                            public void onProgress(Progress progress) {
                                                // Whole-number percentage with integer division. For
                                                // example, 512 of 2048 bytes gives 25 and shows
                                                // "25%".
                                                long progressTemp = progress.currentBytes * 100 / progress.totalBytes;
                                                ViewHolder holder = holderOf(classNowDates);
                                                if (holder != null) {
                                                    holder.dataProgressTv.setText(progressTemp + "%");
                                                }
                                                Log.d(TAG, "onProgress: " + progressTemp);
                                            }
                                        })
                                        .start(new OnDownloadListener() {
                                            @Override
                                            public void onDownloadComplete() {
                                                // The state is set before the holder lookup. If the
                                                // row is off screen, its next bind still shows the
                                                // complete icon.
                                                classNowDates.setFileDownloadState(2);
                                                ViewHolder holder = holderOf(classNowDates);
                                                if (holder == null) {
                                                    return;
                                                }
                                                holder.titleRelative.setEnabled(true);
                                                holder.dataProgressTv.setVisibility(View.GONE);
                                                holder.classDataStatusImg.setImageResource(R.drawable.download_file_complete);
                                                holder.classDataStatusImg.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onError(com.downloader.Error error) {
                                                // Marks the entry as failed (3) whether or not its
                                                // row is visible. The retry listener set at bind
                                                // starts a new download only from this state.
                                                classNowDates.setFileDownloadState(3);
                                                ViewHolder holder = holderOf(classNowDates);
                                                if (holder == null) {
                                                    return;
                                                }
                                                holder.dataProgressTv.setVisibility(View.GONE);
                                                holder.classDataStatusImg.setImageResource(R.drawable.download_file_error);
                                                holder.classDataStatusImg.setVisibility(View.VISIBLE);
                                            }
                                        });
                            }
                        }
                    }).start();
                }
            } else {
                // Reached when getDirPath returned an empty string because external storage is not
                // mounted. No state changes, so the row stays in state 0 and the next bind tries
                // again.
                showMsg("文件路径为空，不能下载");
            }
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the fragment pauses. myView is the root view saved in
        // onCreateView.
        hideKeyboard(myView);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every download queued through PRDownloader once the fragment is destroyed. Each
        // cancel reaches onCancel, which marks its entry as failed.
        PRDownloader.cancelAll();
    }
}
