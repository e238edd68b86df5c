/*
 * Shows a quiz to a student, takes answers to single-choice, multiple-choice, true/false and
 * photo-answer questions in a RecyclerView, and posts them to the server. On create it loads the
 * questions by id, then asks for this student's existing result; a status-0 reply there hides the
 * submit button and locks every row, and with the ANSWER extra the rows also colour right and
 * wrong picks. Taps write straight into the question beans in replyDatesList, and setPublishInfo
 * later turns those beans into the JSON answer list. Photo answers go through a picker and then
 * upload one file at a time, with mHandler message 0 acting as a 30-second timeout that is
 * re-armed after each upload. A broadcast makes the screen submit whatever the beans hold and
 * close.
 */
package com.norvezo.bhshare.main.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.norvezo.bhshare.image.ImagePagerActivity;
import com.norvezo.bhshare.main.dialogs.CommonDialog;
import com.norvezo.bhshare.main.dialogs.CustomProgressDialog;
import com.norvezo.bhshare.main.model.bean.ExamAnswerModel;
import com.norvezo.bhshare.main.model.bean.ExamForStudentsModel;
import com.norvezo.bhshare.main.model.bean.SubjectModel;
import com.norvezo.bhshare.main.views.BHTipDialog;
import com.norvezo.bhshare.main.views.NoScrollGridView;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.DialogUtils;
import com.norvezo.bhshare.utils.MyCallBack;
import com.norvezo.bhshare.utils.NinePicturesAdapter;
import com.norvezo.bhshare.utils.OkHttpUtils;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.iwf.photopicker.utils.PhotoPickerIntent;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity and adapter share state through replyDatesList and the flags haveAnswer and isSubmit;
 * the adapter reads the flags at bind time, so any change to them only reaches the rows after
 * notifyDataSetChanged.
 */
public class ReplyActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "ReplyActivity";
    private RecyclerView mRecyclerView;
    private ReplyAdapter mReplyAdapter;
    /**
     * Id read from the TEST_QUESTION_ID extra; it is only sent as the id parameter of the question
     * request, while examId below is used for the result and submit requests.
     */
    private String recTestExamId = "";
    /**
     * The one list of question beans; the adapter holds this same instance, so clear/addAll
     * followed by notifyDataSetChanged is how new data reaches the rows.
     */
    private List<SubjectModel.DataBean.QuestionsBean> replyDatesList = new ArrayList<>();
    private Button classBack;
    private TextView classTestName;
    private ImageView imageViewQus;
    private Button submitBt;
    /**
     * From the ANSWER extra; when true, rows show own answer against right answer and every edit
     * is refused.
     */
    private boolean haveAnswer;
    /**
     * Index into photosItemsList of the next file to upload; reset to 0 before each upload run and
     * advanced after each server reply.
     */
    private int picPosition;
    /**
     * Set from the bean whose add tile was tapped; uploadPic appends each returned resource id
     * here, and setPublishInfo reads ids through getPicIds on the bean.
     */
    private List<String> picIds;
    private BHTipDialog bhTipDialog;
    /**
     * True once the result request has returned status 0; together with haveAnswer it blocks
     * option taps, photo adds and photo removals.
     */
    private boolean isSubmit;
    @Override
    protected int getLayout() {
        return R.layout.activity_reply;
    }

    @Override
    protected void initEvent() {

    }

    /**
     * Exam id from the EXAM_ID extra, sent with the result request and with every submission.
     */
    private String examId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply);
        // Rescales the inflated layout for the screen before any view lookups; the adapter does
        // the same for each row it inflates.
        ScreenAdapterTools.getInstance().loadView(getWindow().getDecorView());
        recTestExamId = getIntent().getStringExtra("TEST_QUESTION_ID");
        classId = getIntent().getStringExtra("CLASS_ID");
        haveAnswer = getIntent().getBooleanExtra("ANSWER",false);
        examId = getIntent().getStringExtra("EXAM_ID");
        // The adapter is attached while the list is still empty; getExamById fills it later and
        // notifies.
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_mchoose);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mReplyAdapter = new ReplyAdapter(replyDatesList);
        mRecyclerView.setAdapter(mReplyAdapter);
        // Registered here and unregistered in onDestroy; the filter action must match the check
        // inside mReceiver.
        mActivity.registerReceiver(mReceiver,new IntentFilter("RECEIVE_TESET_END_EXAM_EVENT"));
        // initOthers must run before getExamById, because the network callbacks touch submitBt and
        // would hit a null field otherwise.
        initOthers();
        getExamById();
    }

    /**
     * Shows the network wait dialog and arms a 15-second fallback that reports a network problem
     * and hides it. A second call while the dialog is up reuses it but posts another fallback;
     * hideBHDialog clears them all.
     */
    private void showBHDialog() {
        if (bhTipDialog == null){
            bhTipDialog = new BHTipDialog(this);
            bhTipDialog.show();
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showMsg("请检查您的网络状态！");
                hideBHDialog();
            }
        },15000);
    }

    /**
     * Clears every pending callback and message on mHandler, the 15-second fallback and any
     * pending message 0 alike, then dismisses and drops the dialog so the next showBHDialog builds
     * a fresh one.
     */
    private void hideBHDialog(){
        mHandler.removeCallbacksAndMessages(null);
        if (bhTipDialog != null){
            bhTipDialog.dismiss();
            bhTipDialog = null;
        }
    }
    /**
     * 获取考试试题
     */
    private void getExamById() {
        // The wait dialog stays up across both requests: it is hidden on a failure here or when
        // getExamStatForStudents answers.
        showBHDialog();
        String url = "http://lessons.example/api/subject/getById";
        HashMap<String, String> mPostParams = new HashMap<>();
        mPostParams.put("id", recTestExamId);
        OkHttpUtils.getInstance().PostWithFormData(url, mPostParams, new MyCallBack<SubjectModel>() {
            @Override
            public void onSuccess(Response response, SubjectModel subjectModel) {
                // Any status other than 0 counts as a failure; the server message is shown and no
                // result request follows, so the screen stays editable with an empty list.
                if (subjectModel.getStatus() != 0){
                    showMsg(subjectModel.getMessage());
                    hideBHDialog();
                    return;
                }
                // Keeps the model on the shared singleton; setQusTitle loads the question image
                // from that singleton rather than from the local variable.
                CloudLessonMessageLoop.getInstance().setExamStatForStudentModel(subjectModel);
                // Clear first so a repeated load replaces the questions instead of adding to them.
                replyDatesList.clear();
                replyDatesList.addAll(subjectModel.getData().getQuestions());
                if (mReplyAdapter != null){
                    mReplyAdapter.notifyDataSetChanged();
                }
                // Titles and titleCount must be set before the result request, whose reply
                // overwrites titleCount for matched questions with their questionNum.
                setQusTitle();
                getExamStatForStudents(CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id());
            }

            @Override
            public void onFailure(Request request, Exception e) {
                hideBHDialog();
            }

            @Override
            public void onError(Response response) {
                hideBHDialog();
            }

            @Override
            public void onLoadingBefore(Request request) {

            }
        });
    }

    /**
     * Fetches what this user already submitted for examId. A status-0 reply counts as already
     * submitted: the button is hidden, isSubmit is set, and each returned item is copied onto the
     * bean with the same questionNum. Any other status leaves isSubmit unchanged and only shows
     * the message.
     */
    private void getExamStatForStudents(String userId) {
        String url = "http://lessons.example/api/lesson/getExamStatForStudents";
        HashMap<String, String> mPostParams = new HashMap<>();
        mPostParams.put("userId",userId);
        mPostParams.put("examId", examId);
        OkHttpUtils.getInstance().PostWithFormData(url, mPostParams, new MyCallBack<ExamForStudentsModel>() {
            @Override
            public void onSuccess(Response response, ExamForStudentsModel examForStudentsModel) {
                // Hidden first so the dialog goes away on every success path, including the early
                // return below.
                hideBHDialog();
                if (examForStudentsModel.getStatus() != 0){
                    showMsg(examForStudentsModel.getMessage());
                    return;
                }
                // 已经提交
                submitBt.setVisibility(View.INVISIBLE);
                // Set before the rebind below so itemClickListener installs the locked listeners
                // on every row.
                isSubmit = true;
                // Nested match by questionNum rather than by index, since the server list may
                // differ in order or length; a returned item with no match is ignored.
                for (int i  = 0; i < examForStudentsModel.getData().getQuestList().size(); i++) {
                    ExamForStudentsModel.DataBean.QuestListBean questListBean = examForStudentsModel.getData().getQuestList().get(i);
                    for (int j = 0; j < replyDatesList.size(); j++) {
                        if (replyDatesList.get(j).getQuestionNum() == questListBean.getQuestionNum()) {
                            replyDatesList.get(j).setMyAnswer(questListBean.getAnswerItems());
                            replyDatesList.get(j).setIsRight(questListBean.getIsRight());
                            // titleCount becomes questionNum here, so for matched questions the
                            // multi-choice maps and the photo request code use this number instead
                            // of the list index set in setQusTitle.
                            replyDatesList.get(j).setTitleCount(questListBean.getQuestionNum());
                            // Photo URLs are copied only when both sides are photo-answer
                            // questions, so a type mismatch keeps the local photo list.
                            if (questListBean.getType() == 4 && replyDatesList.get(j).getType() == 4) {
                                replyDatesList.get(j).setPhotoAnswerList(questListBean.getHttpUrls());
                            }
                        }
                    }
                }
                // One rebind after all copies, so each row draws its final own answer and
                // right/wrong state.
                if (mReplyAdapter != null) {
                    mReplyAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Request request, Exception e) {
                // A failed request leaves the screen open for answering; the button is shown again
                // and editing stays allowed.
                submitBt.setVisibility(View.VISIBLE);
                isSubmit = false;
                hideBHDialog();
            }

            @Override
            public void onError(Response response) {
                submitBt.setVisibility(View.VISIBLE);
                isSubmit = false;
                hideBHDialog();
            }

            @Override
            public void onLoadingBefore(Request request) {

            }
        });
    }

    /**
     * Loads the header image, then numbers every question and labels it by type. Example: types
     * [1, 2, 4] give titles "1、单选题", "2、多选题", "3、简答题" and titleCount 0, 1, 2. Any other type gets
     * an empty title.
     */
    private void setQusTitle() {
        imageViewQus = (ImageView) findViewById(R.id.img_qustion);
        Glide.with(this).load(CloudLessonMessageLoop.getInstance().getSubjectModel().getData().getHttpUrl()).into(imageViewQus);

        for (int i = 0; i < replyDatesList.size(); i++) {
            SubjectModel.DataBean.QuestionsBean question = replyDatesList.get(i);
            int type = question.getType();
            String title = "";
            if (1 == type) {
                title = (i+1) + "、单选题";
            } else if (2 == type) {
                title = (i+1) + "、多选题";
            } else if (3 == type) {
                title =  (i+1) + "、判断题";
            } else if (4 == type) {
                title = (i+1) + "、简答题";
            }
            // titleCount starts as the 0-based index and is later the key for the multi-choice
            // maps and the photo request code; getExamStatForStudents may overwrite it with
            // questionNum.
            question.setTitleCount(i);
            question.setTitle(title);
        }
    }

    /**
     * Looks up the back and submit buttons and routes both clicks to onClick.
     */
    private void initOthers() {
        classBack = (Button) findViewById(R.id.back_test);
        classBack.setOnClickListener(this);
        classTestName = (TextView) findViewById(R.id.test_name);
        submitBt = (Button) findViewById(R.id.bt_submit);
        submitBt.setOnClickListener(this);

    }

    /**
     * Posts the answer JSON for one user and exam. A non-zero status shows the server message and
     * unlocks the button for another try; unparsable JSON, a transport failure and an error
     * response all fall into onError. Only status 0 cancels the upload timeout and closes the
     * screen.
     */
    private void submitExamAnswer(String userId, String examId, String answers) {
        String url = "http://lessons.example/api/exam/submitExamAnswer";
        HashMap<String, String> mPostParams = new HashMap<>();
        mPostParams.put("userId",userId );
        mPostParams.put("examId", examId);
        mPostParams.put("answers",answers);
        OkHttpUtils.getInstance().PostWithFormData(url, mPostParams, new MyCallBack<String>() {
            @Override
            public void onSuccess(Response response, String examBean) {
                // The reply arrives as a raw string, so status and message are read by hand
                // instead of through a model class.
                try {
                    JSONObject jsonObject = new JSONObject(examBean);
                    if (jsonObject.getInt("status") != 0) {
                        showMsg(jsonObject.getString("message"));
                        submitBt.setEnabled(true);
                        submitBt.setBackgroundResource(R.drawable.login_button);
                        return;
                    }
                } catch (JSONException e) {
                    // Routes a malformed body to the same message and unlock as an HTTP error.
                    onError(response);
                    return;
                }
                showMsg("提交答案成功，已为您跳转");
                // A pending upload timeout would otherwise still fire into the closing screen and
                // show its failure dialog.
                mHandler.removeMessages(0);
                finish();
            }

            // Passes null because onError only reads nothing from the response; failure and error
            // share one path.
            @Override
            public void onFailure(Request request, Exception e) {
                onError(null);
            }

            // Restores the submit button that onClick disabled, so the user can try again.
            @Override
            public void onError(Response response) {
                showMsg("提交答案失败，请重新提交");
                submitBt.setEnabled(true);
                submitBt.setBackgroundResource(R.drawable.login_button);
            }

            @Override
            public void onLoadingBefore(Request request) {

            }
        });
    }

    /**
     * Builds one ExamAnswerModel per question, in list order, from what the taps and uploads wrote
     * into the beans. The type picks which field holds the answer; the question number is always
     * copied. A type outside 1 to 4 yields a model with only type and question number set.
     */
    private ArrayList<ExamAnswerModel> setPublishInfo(){
        //提交题目
        ArrayList<ExamAnswerModel> pushAnswerList = new ArrayList<>();
        for (int i = 0; i < replyDatesList.size(); i++) {
            SubjectModel.DataBean.QuestionsBean question = replyDatesList.get(i);
            ExamAnswerModel newQusModel = new ExamAnswerModel();
            newQusModel.setType(question.getType());
            switch (question.getType()){
                // Single choice: the stored answer is the option number as text, e.g. "3" for the
                // third button.
                case 1:
                    newQusModel.setAnswerItems(question.getMyAnswer(false));
                    break;
                // Multiple choice passes true to getMyAnswer; the stored value is the picked
                // digits in click order, e.g. "13".
                case 2:
                    //多选题
                    newQusModel.setAnswerItems(question.getMyAnswer(true));
                    break;
                // True/false sends "1" only when the stored answer is exactly "1"; anything else,
                // an empty answer included, sends "2".
                case 3:
                    if (question.getMyAnswer(false).equals("1")) {
                        newQusModel.setAnswerItems("1");
                    } else {
                        newQusModel.setAnswerItems("2");
                    }
                    break;
                // Photo answers send the uploaded resource ids joined by commas, e.g. ids a, b, c
                // give "a,b,c"; one id gives just that id and an empty list gives "".
                case 4:
                    String pichIds = "";
                    // The comma is skipped only for the last index, so the result has no trailing
                    // separator.
                    for (int j = 0; j < question.getPicIds().size(); j++) {
                        if (j == question.getPicIds().size() - 1) {
                            pichIds = pichIds + question.getPicIds().get(j);
                        } else {
                            pichIds = pichIds + question.getPicIds().get(j) + ",";
                        }
                    }
                    newQusModel.setFileId(pichIds);
                    break;
            }
            // Question number is set for every type, so the server can match answers even if list
            // order differs.
            newQusModel.setQuestionNum(question.getQuestionNum());
            pushAnswerList.add(newQusModel);
        }
        return pushAnswerList;
    }
    /**
     * Back closes the screen; submit collects answers from the beans and posts them.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_test:
                finish();
                break;
            case R.id.bt_submit:
                // Disabled and restyled before the request so a second tap cannot send twice; each
                // failure path in submitExamAnswer and the upload timeout re-enable it.
                submitBt.setEnabled(false);
                submitBt.setBackgroundResource(R.drawable.longin_re_sub);
                ArrayList<ExamAnswerModel> pushAnswerList = setPublishInfo();
                String answersInfo = new Gson().toJson(pushAnswerList);
                // Without a user model nothing is posted, and the button stays disabled.
                if (CloudLessonMessageLoop.getInstance().getUserModel() != null) {
                    submitExamAnswer(CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id(), examId, answersInfo);
                } else {
                    showMsg("测验提交异常！");
                }
                break;
        }
    }

    /**
     * Draws one row per question and turns taps into answer values on the beans. Each row holds
     * eight option buttons plus eight copies used to show the right answer, and a photo grid for
     * photo-answer questions. Listeners are reinstalled on every bind, so the locked state follows
     * haveAnswer and isSubmit at that moment.
     */
    private class ReplyAdapter extends RecyclerView.Adapter<ReplyAdapter.ViewHolder>{

        private List<SubjectModel.DataBean.QuestionsBean> mReplyList;
        /**
         * Background drawables for the option buttons in their different states; which one applies
         * is chosen in itemDataToView and the click listeners.
         */
        int mPen_1 = R.drawable.choose1;
        int mPen_2 = R.drawable.choose2;
        int mPen_3 = R.drawable.choose3;
        int mPen_4 = R.drawable.choose4;
        int mPen_5 = R.drawable.choose5;
        int mPen_6 = R.drawable.choose6;
        int mPen_7 = R.drawable.choose7;
        int mPen_8 = R.drawable.choose8;
        int mPen_9 = R.drawable.choose9;
        int mPen_10 = R.drawable.choose10;
        int mPen_11 = R.drawable.choose11;
        int mPen_12 = R.drawable.choose12;
        int mPen_13 = R.drawable.choose13;
        int mPen_14 = R.drawable.choose14;
        int mPen_15 = R.drawable.choose15;
        int mPen_16 = R.drawable.choose16;

        /**
         * One map per option button, keyed by the question's titleCount; a true value means that
         * option is currently picked on that question. They start empty and only change through
         * taps in this screen.
         */
        HashMap<Integer, Boolean> isClickDuoXuanMap1 = new HashMap<Integer, Boolean>();
        HashMap<Integer, Boolean> isClickDuoXuanMap2 = new HashMap<Integer, Boolean>();
        HashMap<Integer, Boolean> isClickDuoXuanMap3 = new HashMap<Integer, Boolean>();
        HashMap<Integer, Boolean> isClickDuoXuanMap4 = new HashMap<Integer, Boolean>();
        HashMap<Integer, Boolean> isClickDuoXuanMap5 = new HashMap<Integer, Boolean>();
        HashMap<Integer, Boolean> isClickDuoXuanMap6 = new HashMap<Integer, Boolean>();
        HashMap<Integer, Boolean> isClickDuoXuanMap7 = new HashMap<Integer, Boolean>();
        HashMap<Integer, Boolean> isClickDuoXuanMap8 = new HashMap<Integer, Boolean>();
        boolean[] isClick = new boolean[8];

        /**
         * Keeps the activity's list itself, not a copy, so clearing and refilling replyDatesList
         * changes what getItemCount and the binds see.
         */
        public ReplyAdapter(List<SubjectModel.DataBean.QuestionsBean> replyList) {
            mReplyList = replyList;
        }
        /**
         * Caches the row views; mArrayButton and mArrayButtonCopy let code reach option n as index
         * n-1.
         */
        class ViewHolder extends RecyclerView.ViewHolder{
            View classView;
            TextView className;
            LinearLayout linearLayoutAllItem;
            TextView mReplyButton1;
            TextView mReplyButton2;
            TextView mReplyButton3;
            TextView mReplyButton4;
            TextView mReplyButton5;
            TextView mReplyButton6;
            TextView mReplyButton7;
            TextView mReplyButton8;

            TextView replyRightKeyTV;
            TextView mReplyButton1Copy;
            TextView mReplyButton2Copy;
            TextView mReplyButton3Copy;
            TextView mReplyButton4Copy;
            TextView mReplyButton5Copy;
            TextView mReplyButton6Copy;
            TextView mReplyButton7Copy;
            TextView mReplyButton8Copy;

            NoScrollGridView picSimpleAnsView;
            /**
             * Index i holds option i+1; answer digits are turned into indexes by subtracting 1, so
             * a digit of 0 or above 8 is out of range.
             */
            ArrayList<TextView> mArrayButton = new ArrayList<TextView>();
            ArrayList<TextView> mArrayButtonCopy = new ArrayList<TextView>();
            NinePicturesAdapter picNinePicAdapter;

            public ViewHolder(View view) {
                super(view);
                classView = view;
                className = (TextView) view.findViewById(R.id.reply_title);
                linearLayoutAllItem = (LinearLayout) view.findViewById(R.id.reply_all_item);
                mReplyButton1 = (TextView) view.findViewById(R.id.reply_button_1);
                mReplyButton2 = (TextView) view.findViewById(R.id.reply_button_2);
                mReplyButton3 = (TextView) view.findViewById(R.id.reply_button_3);
                mReplyButton4 = (TextView) view.findViewById(R.id.reply_button_4);
                mReplyButton5 = (TextView) view.findViewById(R.id.reply_button_5);
                mReplyButton6 = (TextView) view.findViewById(R.id.reply_button_6);
                mReplyButton7 = (TextView) view.findViewById(R.id.reply_button_7);
                mReplyButton8 = (TextView) view.findViewById(R.id.reply_button_8);

                replyRightKeyTV = (TextView) view.findViewById(R.id.replyRightKeyTV);
                mReplyButton1Copy = (TextView) view.findViewById(R.id.reply_button_1_copy);
                mReplyButton2Copy = (TextView) view.findViewById(R.id.reply_button_2_copy);
                mReplyButton3Copy = (TextView) view.findViewById(R.id.reply_button_3_copy);
                mReplyButton4Copy = (TextView) view.findViewById(R.id.reply_button_4_copy);
                mReplyButton5Copy = (TextView) view.findViewById(R.id.reply_button_5_copy);
                mReplyButton6Copy = (TextView) view.findViewById(R.id.reply_button_6_copy);
                mReplyButton7Copy = (TextView) view.findViewById(R.id.reply_button_7_copy);
                mReplyButton8Copy = (TextView) view.findViewById(R.id.reply_button_8_copy);

                mArrayButton.add(mReplyButton1);
                mArrayButton.add(mReplyButton2);
                mArrayButton.add(mReplyButton3);
                mArrayButton.add(mReplyButton4);
                mArrayButton.add(mReplyButton5);
                mArrayButton.add(mReplyButton6);
                mArrayButton.add(mReplyButton7);
                mArrayButton.add(mReplyButton8);

                mArrayButtonCopy.add(mReplyButton1Copy);
                mArrayButtonCopy.add(mReplyButton2Copy);
                mArrayButtonCopy.add(mReplyButton3Copy);
                mArrayButtonCopy.add(mReplyButton4Copy);
                mArrayButtonCopy.add(mReplyButton5Copy);
                mArrayButtonCopy.add(mReplyButton6Copy);
                mArrayButtonCopy.add(mReplyButton7Copy);
                mArrayButtonCopy.add(mReplyButton8Copy);

                picSimpleAnsView = (NoScrollGridView) view.findViewById(R.id.recycler_view_phone);
                for (int q = 0; q < isClick.length; q++) {
                    isClick[q] = false;
                }
            }
        }
        /**
         * Every row uses item_check; the type-based layout changes happen in itemDataToView by
         * toggling visibility.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_check,parent,false);
            ScreenAdapterTools.getInstance().loadView(view);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        /**
         * Binds listeners first, then title and answer state. The option row is made visible each
         * time because photo-answer rows hide it.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            itemClickListener(holder);
            SubjectModel.DataBean.QuestionsBean questionsBean = mReplyList.get(position);
            int itemSize = questionsBean.getItems();
            int qustionType = questionsBean.getType();
            String title = questionsBean.getTitle();
            holder.className.setText(title);
            holder.linearLayoutAllItem.setVisibility(View.VISIBLE);
            itemDataToView(holder,questionsBean,itemSize,qustionType);
        }

        private void itemDataToView(ViewHolder holder, final SubjectModel.DataBean.QuestionsBean questionsBean,int itemSize, int qustionType) {
            // Single choice: shows the first itemSize buttons with the default drawable, then
            // marks the stored answer. Before results are shown the pick is drawn and the method
            // returns, so the right answer is not revealed. With results, the own pick is drawn as
            // right or wrong and the right answer is drawn over it; e.g. own "2", right "3",
            // isRight 0 marks button 2 with mPen_10 and button 3 with mPen_9.
            if (qustionType == 1) {
                //选择题
                for (int i = 0; i < itemSize; i++) {
                    holder.mArrayButton.get(i).setVisibility(View.VISIBLE);
                    holder.mArrayButton.get(i).setBackgroundResource(mPen_1);
                }
                // An empty or null stored answer means nothing picked, so only the default
                // drawables remain.
                if (questionsBean.getMyAnswer(false) !=null && !questionsBean.getMyAnswer(false).equals("")) {
                    //自己作答
                    if (!haveAnswer) {
                        holder.mArrayButton.get(Integer.parseInt(questionsBean.getMyAnswer(false)) - 1).setBackgroundResource(mPen_4);
                        return;
                    } else {
                        if (questionsBean.getIsRight() != 1) {
                            holder.mArrayButton.get(Integer.parseInt(questionsBean.getMyAnswer(false)) - 1).setBackgroundResource(mPen_10);
                        } else {
                            holder.mArrayButton.get(Integer.parseInt(questionsBean.getMyAnswer(false)) - 1).setBackgroundResource(mPen_9);
                        }
                    }
                }
                if (questionsBean.getRightItems() != null && !questionsBean.getRightItems().equals("")) {
                    //正确答案
                    holder.mArrayButton.get(Integer.parseInt(questionsBean.getRightItems()) - 1).setBackgroundResource(mPen_9);
                }
            } else if (qustionType == 2) {
                //多选题
                for (int i = 0; i < itemSize; i++) {
                    // Multiple choice: every shown option starts unpicked; with results, the
                    // answer-key label and the matching copy buttons are shown too.
                    holder.mArrayButton.get(i).setVisibility(View.VISIBLE);
                    holder.mArrayButton.get(i).setBackgroundResource(mPen_2);
                    if (haveAnswer) {
                        if (holder.replyRightKeyTV.getVisibility() == View.GONE) {
                            holder.replyRightKeyTV.setVisibility(View.VISIBLE);
                        }
                        holder.mArrayButtonCopy.get(i).setVisibility(View.VISIBLE);
                        holder.mArrayButtonCopy.get(i).setBackgroundResource(mPen_2);
                    }
                }
                // Each character of the stored answer is one picked option; e.g. "24" marks
                // buttons 2 and 4, with mPen_11 or mPen_12 by isRight when results are shown and
                // mPen_5 otherwise.
                if (questionsBean.getMyAnswer(false) !=null && !questionsBean.getMyAnswer(false).equals("")) {
                    String answerItems = questionsBean.getMyAnswer(false);
                    for (int p = 0; p < answerItems.length(); p++) {
                        char c = answerItems.charAt(p);
                        if (haveAnswer) {
                            if (questionsBean.getIsRight() != 1) {
                                holder.mArrayButton.get(Integer.parseInt(String.valueOf(c)) - 1).setBackgroundResource(mPen_11);
                            } else {
                                holder.mArrayButton.get(Integer.parseInt(String.valueOf(c)) - 1).setBackgroundResource(mPen_12);
                            }
                        } else {
                            holder.mArrayButton.get(Integer.parseInt(String.valueOf(c)) - 1).setBackgroundResource(mPen_5);
                        }
                    }
                }
                // The right answer is drawn on the copy buttons only, so own picks and right picks
                // are shown side by side.
                if (questionsBean.getRightItems()!= null && !questionsBean.getRightItems().equals("")) {
                    //正确答案
                    String rightItems = questionsBean.getRightItems();
                    // Both ASCII and full-width commas are dropped so each remaining character is
                    // one option digit; e.g. "1,3" and "1，3" both become "13".
                    rightItems = rightItems.replace(",", "");
                    rightItems = rightItems.replace("，", "");
                    for (int p = 0; p < rightItems.length(); p++) {
                        char c = rightItems.charAt(p);
                        holder.mArrayButtonCopy.get(Integer.parseInt(String.valueOf(c)) - 1).setBackgroundResource(mPen_12);
                    }
                }
            } else if (qustionType == 3) {
                //判断题
                for (int i = 0; i < 2; i++) {
                    // True/false uses only the first two buttons: button 1 for answer "1", button
                    // 2 for any other value. Their text is cleared and the background alone shows
                    // the state.
                    holder.mArrayButton.get(i).setVisibility(View.VISIBLE);
                }
                holder.mReplyButton1.setBackgroundResource(mPen_3);
                holder.mReplyButton1.setText("");
                holder.mReplyButton2.setBackgroundResource(mPen_7);
                holder.mReplyButton2.setText("");
                if (questionsBean.getMyAnswer(false) !=null && !questionsBean.getMyAnswer(false).equals("")) {
                    // With results, the drawable pair depends on both the own answer and isRight:
                    // right "1" and wrong "2" share mPen_13/mPen_14, while wrong "1" and right "2"
                    // share mPen_16/mPen_15.
                    if (haveAnswer) {
                        if (questionsBean.getIsRight() != 1) {
                            if (questionsBean.getMyAnswer(false).equals("1")) {
                                holder.mReplyButton1.setBackgroundResource(mPen_16);
                                holder.mReplyButton2.setBackgroundResource(mPen_15);
                            } else {
                                holder.mReplyButton1.setBackgroundResource(mPen_13);
                                holder.mReplyButton2.setBackgroundResource(mPen_14);
                            }
                        } else {
                            if (questionsBean.getMyAnswer(false).equals("1")) {
                                holder.mReplyButton1.setBackgroundResource(mPen_13);
                                holder.mReplyButton2.setBackgroundResource(mPen_14);
                            } else {
                                holder.mReplyButton1.setBackgroundResource(mPen_16);
                                holder.mReplyButton2.setBackgroundResource(mPen_15);
                            }
                        }
                    } else {
                        // Before results only the pick is shown: "1" marks button 1 with mPen_6,
                        // anything else marks button 2 with mPen_8.
                        if (questionsBean.getMyAnswer(false).equals("1")) {
                            holder.mReplyButton1.setBackgroundResource(mPen_6);
                            holder.mReplyButton2.setBackgroundResource(mPen_7);
                        } else {
                            holder.mReplyButton1.setBackgroundResource(mPen_3);
                            holder.mReplyButton2.setBackgroundResource(mPen_8);
                        }
                    }
                }
            } else if (qustionType == 4) {
                //简答题
                holder.linearLayoutAllItem.setVisibility(View.GONE);
                // Photo answer: the option row is hidden and the grid shown, with a new
                // NinePicturesAdapter on each bind holding the bean's photo list.
                holder.picSimpleAnsView.setVisibility(View.VISIBLE);
                // Captured for the add callback; it becomes the picker request code that
                // onActivityResult matches against titleCount.
                final int titleCount= questionsBean.getTitleCount();
                holder.picNinePicAdapter = new NinePicturesAdapter(mContext, 8, new NinePicturesAdapter.OnClickAddListener() {
                    @Override
                    public void onClickAdd(int position) {
                        // Adding is refused once results are shown or the answer was submitted;
                        // otherwise the bean's id list becomes the target for uploadPic.
                        if (!haveAnswer && !isSubmit) {
                            picIds =  questionsBean.getPicIds();
                            // Passes how many photos the question already has, so the picker only
                            // allows the rest of the 8 slots.
                            choosePhoto(titleCount,questionsBean.getPhotoAnswerList().size());
                        } else {
                            showMsg("您已提交，不能修改答案");
                        }
                    }
                }, new NinePicturesAdapter.OnItemClickAddListener() {
                    @Override
                    public void onItemClick(int position) {
                        // On API 16 and above the tapped photo opens in a dialog; older devices
                        // get the pager activity with the whole photo list.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            try {
                                DialogUtils.showCompleteDialog(mContext, questionsBean.getPhotoAnswerList().get(position), "");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Copies the list into an array because imageBrower passes the URLs as
                            // a String array extra.
                            String[] urlArrays = new String[questionsBean.getPhotoAnswerList().size()];
                            for (int p = 0; p < questionsBean.getPhotoAnswerList().size(); p++) {
                                urlArrays[p] = questionsBean.getPhotoAnswerList().get(p);
                            }
                            imageBrower(position, urlArrays);
                        }
                    }
                }, new NinePicturesAdapter.OnItemClickRemoveListener() {
                    @Override
                    public void onRemoveItem(int position) {
                        if (!haveAnswer && !isSubmit) {
                            // Removes the id at the same index as the removed photo, and only when
                            // that index exists, so a photo with no id yet removes nothing.
                            if (position < questionsBean.getPicIds().size()) {
                                questionsBean.getPicIds().remove(position);
                            }
                        } else {
                            showMsg("您已提交，不能修改答案");
                        }
                    }
                }, haveAnswer,isSubmit);
                // Fills the grid from the bean's list, which onActivityResult extends and
                // getExamStatForStudents may replace.
                holder.picNinePicAdapter.addAll(questionsBean.getPhotoAnswerList());
                holder.picSimpleAnsView.setAdapter(holder.picNinePicAdapter);
            }
        }
        /**
         * Shared listener for locked rows; while the row is still editable a tap on it does
         * nothing.
         */
        private View.OnClickListener nullOnclick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (haveAnswer || isSubmit) {
                    showMsg("您已提交，不能修改答案");
                }
            }
        };
        /**
         * Installs either the answering listeners or the locked ones for a row. Each answering
         * listener looks up the question through getAdapterPosition at click time, so it follows
         * the row even after the holder is rebound.
         */
        private void itemClickListener(final ViewHolder holder) {
            if (!haveAnswer && !isSubmit) {
                // Button 1: for single choice it becomes the only highlighted button and the
                // answer is "1"; for multiple choice it toggles; for true/false it picks "1".
                holder.mReplyButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        SubjectModel.DataBean.QuestionsBean questionsBean = mReplyList.get(position);
                        if (questionsBean.getType() == 1) {
                            //单选题目
                            holder.mReplyButton1.setBackgroundResource(mPen_4);
                            holder.mReplyButton2.setBackgroundResource(mPen_1);
                            holder.mReplyButton3.setBackgroundResource(mPen_1);
                            holder.mReplyButton4.setBackgroundResource(mPen_1);
                            holder.mReplyButton5.setBackgroundResource(mPen_1);
                            holder.mReplyButton6.setBackgroundResource(mPen_1);
                            holder.mReplyButton7.setBackgroundResource(mPen_1);
                            holder.mReplyButton8.setBackgroundResource(mPen_1);
                            questionsBean.setMyAnswer("1");
                        } else if (questionsBean.getType() == 2) {
                            //多选题目
                            int quId = questionsBean.getTitleCount();
                            // A missing entry means not yet picked on this question; it is stored
                            // as false so the check below can read it.
                            if (isClickDuoXuanMap1.get(quId) == null) {
                                isClickDuoXuanMap1.put(quId, false);
                            }
                            // Picking appends the digit and removing strips it; e.g. taps on 1, 3,
                            // then 1 again leave "13" and then "3".
                            if (!isClickDuoXuanMap1.get(quId)) {
                                holder.mReplyButton1.setBackgroundResource(mPen_5);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false) + "1");
                                isClickDuoXuanMap1.put(quId, true);
                            } else if (isClickDuoXuanMap1.get(quId)) {
                                holder.mReplyButton1.setBackgroundResource(mPen_2);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false).replace("1", ""));
                                isClickDuoXuanMap1.remove(quId);
                            }

                        } else if (questionsBean.getType() == 3) {
                            // True/false "1": button 1 gets the picked drawable and button 2 is
                            // reset, matching what itemDataToView draws for answer "1" before
                            // results.
                            holder.mReplyButton1.setBackgroundResource(mPen_6);
                            holder.mReplyButton2.setBackgroundResource(mPen_7);
                            questionsBean.setMyAnswer("1");
                        }

                    }
                });
                // Button 2 mirrors button 1 with answer "2", including the true/false case that
                // picks "2".
                holder.mReplyButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        SubjectModel.DataBean.QuestionsBean questionsBean = mReplyList.get(position);
                        if (questionsBean.getType() == 1) {
                            //单选题目
                            holder.mReplyButton1.setBackgroundResource(mPen_1);
                            holder.mReplyButton2.setBackgroundResource(mPen_4);
                            holder.mReplyButton3.setBackgroundResource(mPen_1);
                            holder.mReplyButton4.setBackgroundResource(mPen_1);
                            holder.mReplyButton5.setBackgroundResource(mPen_1);
                            holder.mReplyButton6.setBackgroundResource(mPen_1);
                            holder.mReplyButton7.setBackgroundResource(mPen_1);
                            holder.mReplyButton8.setBackgroundResource(mPen_1);
                            questionsBean.setMyAnswer("2");
                        } else if (questionsBean.getType() == 2) {
                            //多选题目
                            int quId = questionsBean.getTitleCount();
                            if (isClickDuoXuanMap2.get(quId) == null) {
                                isClickDuoXuanMap2.put(quId, false);
                            }
                            if (!isClickDuoXuanMap2.get(quId)) {
                                holder.mReplyButton2.setBackgroundResource(mPen_5);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false) + "2");
                                isClickDuoXuanMap2.put(quId, true);
                            } else if (isClickDuoXuanMap2.get(quId)) {
                                holder.mReplyButton2.setBackgroundResource(mPen_2);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false).replace("2", ""));
                                isClickDuoXuanMap2.remove(quId);
                            }
                        } else if (questionsBean.getType() == 3) {
                            holder.mReplyButton1.setBackgroundResource(mPen_3);
                            holder.mReplyButton2.setBackgroundResource(mPen_8);
                            questionsBean.setMyAnswer("2");
                        }
                    }
                });
                // Buttons 3 to 8 only handle single and multiple choice, since true/false shows
                // just two buttons; each uses its own map and digit.
                holder.mReplyButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        SubjectModel.DataBean.QuestionsBean questionsBean = mReplyList.get(position);
                        if (questionsBean.getType() == 1) {
                            //单选题目
                            holder.mReplyButton1.setBackgroundResource(mPen_1);
                            holder.mReplyButton2.setBackgroundResource(mPen_1);
                            holder.mReplyButton3.setBackgroundResource(mPen_4);
                            holder.mReplyButton4.setBackgroundResource(mPen_1);
                            holder.mReplyButton5.setBackgroundResource(mPen_1);
                            holder.mReplyButton6.setBackgroundResource(mPen_1);
                            holder.mReplyButton7.setBackgroundResource(mPen_1);
                            holder.mReplyButton8.setBackgroundResource(mPen_1);
                            questionsBean.setMyAnswer("3");
                        } else if (questionsBean.getType() == 2) {
                            //多选题目
                            int quId = questionsBean.getTitleCount();
                            if (isClickDuoXuanMap3.get(quId) == null) {
                                isClickDuoXuanMap3.put(quId, false);
                            }
                            if (!isClickDuoXuanMap3.get(quId)) {
                                holder.mReplyButton3.setBackgroundResource(mPen_5);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false) + "3");
                                isClickDuoXuanMap3.put(quId, true);
                            } else if (isClickDuoXuanMap3.get(quId)) {
                                holder.mReplyButton3.setBackgroundResource(mPen_2);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false).replace("3", ""));
                                isClickDuoXuanMap3.remove(quId);
                            }
                        }
                    }
                });
                holder.mReplyButton4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        SubjectModel.DataBean.QuestionsBean questionsBean = mReplyList.get(position);
                        if (questionsBean.getType() == 1) {
                            //单选题目
                            holder.mReplyButton1.setBackgroundResource(mPen_1);
                            holder.mReplyButton2.setBackgroundResource(mPen_1);
                            holder.mReplyButton3.setBackgroundResource(mPen_1);
                            holder.mReplyButton4.setBackgroundResource(mPen_4);
                            holder.mReplyButton5.setBackgroundResource(mPen_1);
                            holder.mReplyButton6.setBackgroundResource(mPen_1);
                            holder.mReplyButton7.setBackgroundResource(mPen_1);
                            holder.mReplyButton8.setBackgroundResource(mPen_1);
                            questionsBean.setMyAnswer("4");
                        } else if (questionsBean.getType() == 2) {
                            //多选题目
                            int quId = questionsBean.getTitleCount();
                            if (isClickDuoXuanMap4.get(quId) == null) {
                                isClickDuoXuanMap4.put(quId, false);
                            }
                            if (!isClickDuoXuanMap4.get(quId)) {
                                holder.mReplyButton4.setBackgroundResource(mPen_5);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false) + "4");
                                isClickDuoXuanMap4.put(quId, true);
                            } else if (isClickDuoXuanMap4.get(quId)) {
                                holder.mReplyButton4.setBackgroundResource(mPen_2);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false).replace("4", ""));
                                isClickDuoXuanMap4.remove(quId);
                            }
                        }
                    }
                });
                holder.mReplyButton5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        SubjectModel.DataBean.QuestionsBean questionsBean = mReplyList.get(position);
                        if (questionsBean.getType() == 1) {
                            //单选题目
                            holder.mReplyButton1.setBackgroundResource(mPen_1);
                            holder.mReplyButton2.setBackgroundResource(mPen_1);
                            holder.mReplyButton3.setBackgroundResource(mPen_1);
                            holder.mReplyButton4.setBackgroundResource(mPen_1);
                            holder.mReplyButton5.setBackgroundResource(mPen_4);
                            holder.mReplyButton6.setBackgroundResource(mPen_1);
                            holder.mReplyButton7.setBackgroundResource(mPen_1);
                            holder.mReplyButton8.setBackgroundResource(mPen_1);
                            questionsBean.setMyAnswer("5");
                        } else if (questionsBean.getType() == 2) {
                            //多选题目
                            int quId = questionsBean.getTitleCount();
                            if (isClickDuoXuanMap5.get(quId) == null) {
                                isClickDuoXuanMap5.put(quId, false);
                            }
                            if (!isClickDuoXuanMap5.get(quId)) {
                                holder.mReplyButton5.setBackgroundResource(mPen_5);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false) + "5");
                                isClickDuoXuanMap5.put(quId, true);
                            } else if (isClickDuoXuanMap5.get(quId)) {
                                holder.mReplyButton5.setBackgroundResource(mPen_2);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false).replace("5", ""));
                                isClickDuoXuanMap5.remove(quId);
                            }
                        }
                    }
                });
                holder.mReplyButton6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        SubjectModel.DataBean.QuestionsBean questionsBean = mReplyList.get(position);
                        if (questionsBean.getType() == 1) {
                            //单选题目
                            holder.mReplyButton1.setBackgroundResource(mPen_1);
                            holder.mReplyButton2.setBackgroundResource(mPen_1);
                            holder.mReplyButton3.setBackgroundResource(mPen_1);
                            holder.mReplyButton4.setBackgroundResource(mPen_1);
                            holder.mReplyButton5.setBackgroundResource(mPen_1);
                            holder.mReplyButton6.setBackgroundResource(mPen_4);
                            holder.mReplyButton7.setBackgroundResource(mPen_1);
                            holder.mReplyButton8.setBackgroundResource(mPen_1);
                            questionsBean.setMyAnswer("6");
                        } else if (questionsBean.getType() == 2) {
                            //多选题目
                            int quId = questionsBean.getTitleCount();
                            if (isClickDuoXuanMap6.get(quId) == null) {
                                isClickDuoXuanMap6.put(quId, false);
                            }
                            if (!isClickDuoXuanMap6.get(quId)) {
                                holder.mReplyButton6.setBackgroundResource(mPen_5);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false) + "6");
                                isClickDuoXuanMap6.put(quId, true);
                            } else if (isClickDuoXuanMap6.get(quId)) {
                                holder.mReplyButton6.setBackgroundResource(mPen_2);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false).replace("6", ""));
                                isClickDuoXuanMap6.remove(quId);
                            }
                        }
                    }
                });
                holder.mReplyButton7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        SubjectModel.DataBean.QuestionsBean questionsBean = mReplyList.get(position);
                        if (questionsBean.getType() == 1) {
                            //单选题目
                            holder.mReplyButton1.setBackgroundResource(mPen_1);
                            holder.mReplyButton2.setBackgroundResource(mPen_1);
                            holder.mReplyButton3.setBackgroundResource(mPen_1);
                            holder.mReplyButton4.setBackgroundResource(mPen_1);
                            holder.mReplyButton5.setBackgroundResource(mPen_1);
                            holder.mReplyButton6.setBackgroundResource(mPen_1);
                            holder.mReplyButton7.setBackgroundResource(mPen_4);
                            holder.mReplyButton8.setBackgroundResource(mPen_1);
                            questionsBean.setMyAnswer("7");
                        } else if (questionsBean.getType() == 2) {
                            //多选题目
                            int quId = questionsBean.getTitleCount();
                            if (isClickDuoXuanMap7.get(quId) == null) {
                                isClickDuoXuanMap7.put(quId, false);
                            }
                            if (!isClickDuoXuanMap7.get(quId)) {
                                holder.mReplyButton7.setBackgroundResource(mPen_5);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false) + "7");
                                isClickDuoXuanMap7.put(quId, true);
                            } else if (isClickDuoXuanMap7.get(quId)) {
                                holder.mReplyButton7.setBackgroundResource(mPen_2);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false).replace("7", ""));
                                isClickDuoXuanMap7.remove(quId);
                            }
                        }
                    }
                });
                holder.mReplyButton8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        SubjectModel.DataBean.QuestionsBean questionsBean = mReplyList.get(position);
                        if (questionsBean.getType() == 1) {
                            //单选题目
                            holder.mReplyButton1.setBackgroundResource(mPen_1);
                            holder.mReplyButton2.setBackgroundResource(mPen_1);
                            holder.mReplyButton3.setBackgroundResource(mPen_1);
                            holder.mReplyButton4.setBackgroundResource(mPen_1);
                            holder.mReplyButton5.setBackgroundResource(mPen_1);
                            holder.mReplyButton6.setBackgroundResource(mPen_1);
                            holder.mReplyButton7.setBackgroundResource(mPen_1);
                            holder.mReplyButton8.setBackgroundResource(mPen_4);
                            questionsBean.setMyAnswer("8");
                        } else if (questionsBean.getType() == 2) {
                            //多选题目
                            int quId = questionsBean.getTitleCount();
                            if (isClickDuoXuanMap8.get(quId) == null) {
                                isClickDuoXuanMap8.put(quId, false);
                            }
                            if (!isClickDuoXuanMap8.get(quId)) {
                                holder.mReplyButton8.setBackgroundResource(mPen_5);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false) + "8");
                                isClickDuoXuanMap8.put(quId, true);
                            } else if (isClickDuoXuanMap8.get(quId)) {
                                holder.mReplyButton8.setBackgroundResource(mPen_2);
                                questionsBean.setMyAnswer(questionsBean.getMyAnswer(false).replace("8", ""));
                                isClickDuoXuanMap8.remove(quId);
                            }
                        }
                    }
                });
                // Taps on the row background while editable go to the shared listener, which does
                // nothing in this state.
                holder.classView.setOnClickListener(nullOnclick);
            } else {
                // Locked rows: every option tap and a row tap show the already-submitted message
                // and leave the bean unchanged.
                holder.mReplyButton1.setOnClickListener(nullOnclick);
                holder.mReplyButton2.setOnClickListener(nullOnclick);
                holder.mReplyButton3.setOnClickListener(nullOnclick);
                holder.mReplyButton4.setOnClickListener(nullOnclick);
                holder.mReplyButton5.setOnClickListener(nullOnclick);
                holder.mReplyButton6.setOnClickListener(nullOnclick);
                holder.mReplyButton7.setOnClickListener(nullOnclick);
                holder.mReplyButton8.setOnClickListener(nullOnclick);
                holder.classView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMsg("您已提交，不能修改答案");
                    }
                });
            }
        }

        /**
         * Row count follows the shared list, so it is 0 until the question request succeeds.
         */
        @Override
        public int getItemCount() {
            return mReplyList.size();
        }

        /**
         * Each position is its own view type, so RecyclerView only rebinds a holder to the row it
         * was made for; visibility changes such as the hidden option row of a photo question do
         * not carry over to another question.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Opens the image pager at the tapped index with the full URL list.
     */
    private void imageBrower(int position, String[] urls) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        startActivity(intent);
    }
    /**
     * Opens the photo picker, allowing 8 minus the photos already present, e.g. 3 present allows 5
     * more. The request code is the question's titleCount, which onActivityResult uses to find the
     * question again.
     */
    private void choosePhoto(int requestCode,int currentNum) {
        Log.d(TAG, "choosePhoto: "+currentNum);
        // Checks haveAnswer again here, though the caller already checked it together with
        // isSubmit.
        if (this.haveAnswer) {
            showMsg("您已提交，不能修改答案");
        } else {
            PhotoPickerIntent intent = new PhotoPickerIntent(this);
            intent.setPhotoCount(8-currentNum);
            intent.setShowCamera(true);
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Paths returned by the picker on the latest result.
     */
    ArrayList<String> photos = new ArrayList<>();
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without data change nothing.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                photos =
                        data.getStringArrayListExtra("SELECTED_PHOTOS");
            } else {
                return;
            }
            for (String s : photos) {
                Log.d(TAG, "onActivityResult: "+s);
            }
            // The first question whose titleCount equals the request code gets the new photos; if
            // none matches, nothing is uploaded.
            for (int i = 0; i < replyDatesList.size(); i++) {
                if (requestCode == replyDatesList.get(i).getTitleCount()) {
                    replyDatesList.get(i).getPhotoAnswerList().addAll(photos);
                    // The upload source is the question's whole photo list, not only the new
                    // picks; e.g. 2 earlier photos plus 3 new means 5 uploads.
                    photosItemsList.clear();
                    photosItemsList.addAll(replyDatesList.get(i).getPhotoAnswerList());
                    mReplyAdapter.notifyDataSetChanged();
                    // Ids are cleared and the run restarts at 0 because every photo in the list is
                    // uploaded again.
                    picIds.clear();
                    picPosition = 0;
                    // uploadPic returns on its first request; the timeout and dialog below are set
                    // up while that request is in flight.
                    uploadPic();
                    // Message 0 fires after 30 seconds unless an upload reply arrives first and
                    // re-arms or cancels it.
                    mHandler.sendEmptyMessageDelayed(0,30000L);
                    showPicDialog(replyDatesList.get(i).getPhotoAnswerList().size());
                    return;
                }
            }
        }
    }

    /**
     * Uploads photosItemsList[picPosition] and, on each successful reply, moves on to the next, so
     * files go up one at a time in list order. When the index reaches the list size it stops and
     * dismisses the progress dialog. Failure and error callbacks do nothing, so a stalled run ends
     * only through the message 0 timeout.
     */
    private void uploadPic() {
        // Guards against an empty list or an index past the end, e.g. a retry started with no
        // photos.
        if (picPosition >= photosItemsList.size()){
            return;
        }
        File file = new File(photosItemsList.get(picPosition));

        OkHttpUtils.getInstance().PostWithFromToUpload("http://lessons.example/api/resource/upload", file, new MyCallBack<String>() {
            @Override
            public void onSuccess(Response response, String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Status 0 carries the new resource id under data.id; it is appended so ids
                    // follow the order of successful uploads.
                    if (jsonObject.getInt("status") == 0) {
                        JSONObject restObject = jsonObject.getJSONObject("data");
                        String pIds = restObject.getString("id");
                        picIds.add(pIds);
                    } else {
                        // A rejected file is reported by its 1-based number, and the run still
                        // continues to the next file.
                        showMsg("第" + (picPosition + 1) + "张图片上传失败，请稍后重试。");
                    }

                    // Each reply cancels the current timeout; it is re-armed only if more files
                    // remain.
                    mHandler.removeMessages(0);
                    picPosition++;
                    // Example with 3 files: replies advance picPosition to 1, 2, 3; at 3 it equals
                    // the size and the dialog closes.
                    if (picPosition == photosItemsList.size()) {
                        disMissMyDialog();
                    } else {
                        mHandler.sendEmptyMessageDelayed(0,30000L);
                        uploadPic();
                    }
                } catch (JSONException e) {
                    // A malformed reply stops the run without advancing, leaving the pending
                    // timeout to report the failure.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Request request, Exception e) {

            }

            @Override
            public void onError(Response response) {

            }

            @Override
            public void onLoadingBefore(Request request) {

            }
        });
    }

    /**
     * Paths of the files in the current upload run, refilled in onActivityResult and read by
     * uploadPic and the retry dialog.
     */
    private List<String> photosItemsList = new ArrayList<>();
    /**
     * Replaced with a new dialog on every showPicDialog call; disMissMyDialog dismisses only the
     * latest one.
     */
    private CustomProgressDialog upPicDialog;
    private String classId = null;

    /**
     * Shows a progress dialog that cannot be dismissed by back or outside taps, so it stays until
     * the run ends or times out.
     */
    public void showPicDialog(int allTimes) {
        // init upLoad dialog
        upPicDialog = new CustomProgressDialog(mActivity, "图片上传中...",
                R.drawable.up_pic_loading);
        upPicDialog.setCanceledOnTouchOutside(false);
        upPicDialog.setCancelable(false);
        upPicDialog.show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending wait fallback and upload timeout so neither runs against a destroyed
        // screen.
        mHandler.removeCallbacksAndMessages(null);
        mActivity.unregisterReceiver(mReceiver);
    }

    // 消息 0：图片上传超时
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is handled as an upload timeout: it reports the failure, closes the
            // progress dialog, unlocks submit and offers a retry.
            super.handleMessage(msg);
            showMsg("图片上传失败！");
            disMissMyDialog();
            submitBt.setEnabled(true);
            submitBt.setBackgroundResource(R.drawable.login_button);
            showUpPicFallDialog();
        }
    };

    /**
     * Dismisses only when the dialog exists and the shared animation in CustomProgressDialog is
     * non-null; the animation is stopped first.
     */
    private void disMissMyDialog() {
        if (this.upPicDialog != null && CustomProgressDialog.mAnimation != null) {
            CustomProgressDialog.mAnimation.stop();
            upPicDialog.dismiss();
        }
    }

    /**
     * Asks whether to retry the upload. Retry starts the whole run again from the first photo with
     * cleared ids and a fresh 30-second timeout; cancel keeps the ids collected so far.
     */
    private void showUpPicFallDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setMessage("请重新提交或者取消。")
                .setTitle("答案上传失败！")
                .setSingle(false).setOnClickBottomListener(new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dialog.dismiss();
                // The progress dialog is shown before the upload so it covers the whole retried
                // run.
                showPicDialog(photosItemsList.size());
                picIds.clear();
                picPosition = 0;
                uploadPic();
                mHandler.sendEmptyMessageDelayed(0,30000L);
            }
            @Override
            public void onNegtiveClick() {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Handles the end-exam broadcast by submitting the current answers and closing the screen at
     * once.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked here as well as in the filter, and a null action is ignored.
            if (intent.getAction() != null && intent.getAction().equals("RECEIVE_TESET_END_EXAM_EVENT")){
                //提交题目
                ArrayList<ExamAnswerModel> pushAnswerList = setPublishInfo();
                // Uses the same JSON format as the submit button, so a forced submit sends exactly
                // what the beans hold at that moment.
                String answersInfo = new Gson().toJson(pushAnswerList);
                submitExamAnswer(CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id(), examId, answersInfo);
                showMsg("老师已经结束测验，为您自动提交答案");
                // finish runs right after the request is started, so the screen closes without
                // waiting for the reply; the request callbacks may still run afterwards.
                finish();
                mHandler.removeMessages(0);
            }
        }
    };
}
