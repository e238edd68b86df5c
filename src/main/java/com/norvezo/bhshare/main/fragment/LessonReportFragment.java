/*
 * Builds a student's per-lesson report screen. Each time the fragment is shown, it sends four form
 * POSTs: the analysis counts, the exam list, the shared files and the bullet comments. Each
 * success callback fills its own TextViews or rebuilds its own LinearLayout container from
 * nothing. The user and lesson are read from the CloudLessonMessageLoop singleton at the moment of
 * each request, so both must already be set; onHiddenChanged checks this, and also checks that
 * onCreateView has bound the views. Exam rows open ReplyActivity, and share rows open an image
 * dialog, a video player or a local document, chosen by the URL extension.
 */
package com.norvezo.bhshare.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseFragment;
import com.norvezo.bhshare.main.activity.ReplyActivity;
import com.norvezo.bhshare.main.activity.VideoPlayerActivity;
import com.norvezo.bhshare.main.model.bean.BulletListModel;
import com.norvezo.bhshare.main.model.bean.ExamListModel;
import com.norvezo.bhshare.main.model.bean.LessonReportModel;
import com.norvezo.bhshare.main.model.bean.PPTToPicModel;
import com.norvezo.bhshare.main.model.bean.ShareFileListModel;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.DialogUtils;
import com.norvezo.bhshare.utils.DisplayUtil;
import com.norvezo.bhshare.utils.FileUtils;
import com.norvezo.bhshare.utils.MyCallBack;
import com.norvezo.bhshare.utils.OkHttpUtils;
import com.bumptech.glide.Glide;
import com.yatoooon.screenadaptation.ScreenAdapterTools;
import com.youth.banner.Banner;
import com.youth.banner.loader.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class LessonReportFragment extends BaseFragment {
    /**
     * Root view from onCreateView; it stays null until then, and onHiddenChanged checks it so no
     * callback writes into views that are not bound.
     */
    private View inflate;

    /**
     * These seven TextViews are written only by getAnalyzeForStudent's success callback.
     */
    private TextView testAccuracyTV;//测试正确率
    private TextView timesOfBeingAskedTV;//被提问次数
    private TextView numberOfTimesToAnswerTV;//抢答次数
    private TextView numberOfBulletScreensSentTV;//发弹幕条数
    private TextView lessonDesignatedQuestionsTV;//本堂课的定向提问
    private TextView lessonRandomQuestionsTV;//本堂课的随机提问
    private TextView lessonRaceAskedTV;//抢答情况

    /**
     * Each container is emptied and refilled by its own request callback, so a repeated refresh
     * replaces rows instead of appending them.
     */
    private LinearLayout examLinearLayout;
    private LinearLayout shareLinearLayout;//课堂分享
    private LinearLayout bulletLinearLayout;//屏幕弹幕
    /**
     * Holds at most the single Banner that initBanner creates, because initBanner empties it
     * before adding a new one.
     */
    private LinearLayout bannerLinearLayout;

    /**
     * Android recreates fragments through a public no-argument constructor, so this must stay.
     */
    public LessonReportFragment() {

    }

    /**
     * Names the same layout resource that onCreateView inflates directly.
     */
    @Override
    protected int getLayout() {
        return R.layout.fragment_lesson_report;
    }

    /**
     * No listeners are set up here; click listeners are attached to each row as the request
     * callbacks build it.
     */
    @Override
    protected void initEvent() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        inflate = inflater.inflate(R.layout.fragment_lesson_report, container, false);
        // The inflated tree goes through the screen adaptation library before any child view is
        // looked up.
        ScreenAdapterTools.getInstance().loadView(inflate);
        // initView reads from inflate, so it must run after the assignment above.
        initView();
        return inflate;
    }

    /**
     * Caches every view that the callbacks write to; all lookups go through the root stored in
     * inflate.
     */
    private void initView() {
        testAccuracyTV = inflate.findViewById(R.id.testAccuracyTV);
        timesOfBeingAskedTV = inflate.findViewById(R.id.timesOfBeingAskedTV);
        numberOfTimesToAnswerTV = inflate.findViewById(R.id.numberOfTimesToAnswerTV);
        numberOfBulletScreensSentTV = inflate.findViewById(R.id.numberOfBulletScreensSentTV);
        lessonDesignatedQuestionsTV = inflate.findViewById(R.id.lessonDesignatedQuestionsTV);
        lessonRandomQuestionsTV = inflate.findViewById(R.id.lessonRandomQuestionsTV);
        lessonRaceAskedTV = inflate.findViewById(R.id.lessonRaceAskedTV);
        examLinearLayout = inflate.findViewById(R.id.examLinearLayout);
        shareLinearLayout = inflate.findViewById(R.id.shareLinearLayout);
        bulletLinearLayout = inflate.findViewById(R.id.bulletLinearLayout);
        bannerLinearLayout = inflate.findViewById(R.id.bannerLinearLayout);
    }

    /**
     * Data is fetched only when a show or hide transaction makes the fragment visible, so every
     * reshow sends all four requests again.
     */
    @Override
    public void onHiddenChanged( boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            // All four requests dereference getUserModel or getLessonData, so a null at either
            // would throw; a null inflate means there are no views yet to fill.
            if(CloudLessonMessageLoop.getInstance().getUserModel()!=null&&CloudLessonMessageLoop.getInstance().getLessonData()!=null&&inflate!=null){
                getAnalyzeForStudent();
                getByLessonId();
                getShareList();
                getScreenBulletList();
            }
        }
    }

    /**
     * 学生学情分析数据
     */
    private void getAnalyzeForStudent() {
        // Sends the user and the lesson ids so the server returns this student's counts for this
        // lesson.
        HashMap<String, String> map = new HashMap<>();
        map.put("userId", CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id());
        map.put("lessonId", CloudLessonMessageLoop.getInstance().getLessonData().getData().getId());
        OkHttpUtils.getInstance().PostWithFormData("http://lecmini.example/api/lesson/getAnalyzeForStudent", map, new MyCallBack<LessonReportModel>() {
            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(Response response, LessonReportModel result) {
                // Status 0 means success; any other status shows the server's message and leaves
                // the previous numbers on screen.
                if (result.getStatus() == 0) {
                    LessonReportModel.DataBean data = result.getData();
                    double correct = 0;
                    // With zero right answers the rate is 0 directly, which also avoids dividing
                    // by zero when the student gave no answers at all.
                    if (data.getRightAnswerCount() == 0){
                        correct = 0;
                    }else {
                        // Right answers as a share of all answers, times 100: for example, 3 right
                        // and 1 wrong gives 300 / 4 = 75.
                        correct = data.getRightAnswerCount() * 100 / (data.getWrongAnswerCount()+data.getRightAnswerCount());
                    }
                    // Any fraction is dropped, so the label always shows a whole percent such as
                    // 75%.
                    int accuracy =   (int)correct;
                    testAccuracyTV.setText(accuracy+"%");
                    // Times asked is the sum of directed and random questions; race answers are
                    // counted separately in the next label.
                    timesOfBeingAskedTV.setText((data.getAssignAskedCount() + data.getRandomAskedCount()) + "次");
                    numberOfTimesToAnswerTV.setText(data.getRaceAskedCount() + "次");
                    numberOfBulletScreensSentTV.setText(data.getScreenBulletCount() + "条");
                    // Each detail line reads as student count over lesson total; for example, 2 of
                    // 5 directed questions shows as 2/5次.
                    lessonDesignatedQuestionsTV.setText(data.getAssignAskedCount() + "/" + data.getAssignAskedTotalCount() + "次");
                    lessonRandomQuestionsTV.setText(data.getRandomAskedCount() + "/" + data.getRandomAskedTotalCount() + "次");
                    lessonRaceAskedTV.setText(data.getRaceAskedCount() + "/" + data.getRaceAskedTotalCount()+"次");
                } else {
                    showMsg(result.getMessage());
                }
            }

            @Override
            public void onError(Response response) {

            }

            @Override
            public void onFailure(Request request, Exception e) {

            }
        });
    }

    /**
     * 获取PPT转图片列表
     */
    private void getLessonPPTToPic(String pptId) {
        // Posts the pptId, and on status 0 rebuilds the banner through initBanner; any other
        // status shows the server message.
        HashMap<String, String> map = new HashMap<>();
        map.put("pptId", pptId);
        OkHttpUtils.getInstance().PostWithFormData("http://lecmini.example/api/lesson/getLessonPPT", map, new MyCallBack<PPTToPicModel>() {
            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(Response response, PPTToPicModel result) {
                if (result.getStatus() == 0) {
                    initBanner();
                } else {
                    showMsg(result.getMessage());
                }
            }

            @Override
            public void onError(Response response) {

            }

            @Override
            public void onFailure(Request request, Exception e) {

            }
        });
    }

    /**
     * 获取课堂测验列表
     */
    private void getByLessonId() {
        // Asks for the lesson's exams and draws one clickable card per exam, in the order the
        // server returns them.
        HashMap<String, String> map = new HashMap<>();
        map.put("lessonId", CloudLessonMessageLoop.getInstance().getLessonData().getData().getId());
        OkHttpUtils.getInstance().PostWithFormData("http://lecmini.example/api/exam/getByLessonId", map, new MyCallBack<ExamListModel>() {
            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(Response response, ExamListModel result) {
                if (result.getStatus() == 0) {
                    // Clears the old cards first so that a refresh does not duplicate them.
                    examLinearLayout.removeAllViews();
                    for (int index = 0; index < result.getData().size(); index++) {
                        ExamListModel.DataBean dataBean = result.getData().get(index);
                        LinearLayout linearLayoutMain = new LinearLayout(getActivity());
                        // The card height of 190 and the margins are in raw pixels, because
                        // LayoutParams sizes are pixel values.
                        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 190);
                        mainLayoutParams.rightMargin = 20;
                        mainLayoutParams.topMargin = 20;
                        linearLayoutMain.setLayoutParams(mainLayoutParams);
                        linearLayoutMain.setOrientation(LinearLayout.VERTICAL);
                        linearLayoutMain.setGravity(Gravity.CENTER);
                        linearLayoutMain.setBackgroundResource(R.drawable.lesson_bg_shape_exam);

                        TextView titleTV = new TextView(getActivity());
                        TextView timeTV = new TextView(getActivity());
                        titleTV.setTextSize(17);
                        titleTV.setTextColor(Color.parseColor("#000000"));
                        titleTV.setText(dataBean.getTitle());
                        timeTV.setTextSize(17);
                        timeTV.setTextColor(Color.parseColor("#000000"));
                        // An empty end time marks an exam that is still running: the card shows
                        // the start time followed by an in-progress label, and the click does not
                        // set ANSWER.
                        if (TextUtils.isEmpty(dataBean.getEndTime())) {
                            timeTV.setText("测验时间：" + timeMinute(dataBean.getStartTime(), "HH:mm") + " - 正在测验");
                        } else {
                            timeTV.setText("测验时间：" + timeMinute(dataBean.getStartTime(), "HH:mm") + " - " + timeMinute(dataBean.getEndTime(), "HH:mm"));
                        }
                        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout.LayoutParams timeLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        timeLayoutParams.topMargin = 20;

                        titleTV.setLayoutParams(titleLayoutParams);
                        timeTV.setLayoutParams(timeLayoutParams);

                        linearLayoutMain.addView(titleTV);
                        linearLayoutMain.addView(timeTV);

                        // Each listener captures its own dataBean from its iteration, so every
                        // card opens the exam it shows.
                        linearLayoutMain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //题目编号 EXAM_ID 题库id TEST_QUESTION_ID
                                Intent intent = new Intent(getActivity(), ReplyActivity.class);
                                intent.putExtra("TEST_QUESTION_ID", dataBean.getSubjectId());
                                // CLASS_ID carries the lesson id, read from the singleton again
                                // when the card is clicked, not when it was built.
                                intent.putExtra("CLASS_ID", CloudLessonMessageLoop.getInstance().getLessonData().getData().getId());
                                intent.putExtra("EXAM_ID", dataBean.getId());
                                // ANSWER is added only for an exam that has ended; for a running
                                // exam the extra is absent.
                                if (!TextUtils.isEmpty(dataBean.getEndTime())){
                                    intent.putExtra("ANSWER", true);
                                }
                                startActivity(intent);
                            }
                        });

                        examLinearLayout.addView(linearLayoutMain);
                    }
                } else {
                    showLongMsg(result.getMessage());
                }
            }

            @Override
            public void onError(Response response) {

            }

            @Override
            public void onFailure(Request request, Exception e) {

            }
        });
    }


    /**
     * 获取课堂分享
     */
    private void getShareList() {
        // Sends the lesson id with an empty time and zero page size and number, the same fixed
        // values getScreenBulletList uses.
        HashMap<String, String> map = new HashMap<>();
        map.put("lessonId", CloudLessonMessageLoop.getInstance().getLessonData().getData().getId());
        map.put("time","");
        map.put("pageSize","0");
        map.put("pageNum","0");
        OkHttpUtils.getInstance().PostWithFormData("http://lecmini.example/api/lesson/getShareList", map, new MyCallBack<ShareFileListModel>() {
            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(Response response, ShareFileListModel result) {
                if (result.getStatus() == 0) {
                    // Clears earlier rows so each refresh draws the list once.
                    shareLinearLayout.removeAllViews();
                    // Each share entry carries its own file list, and the inner loop flattens them
                    // into one row per file.
                    for (int i = 0; i < result.getData().getList().size(); i++) {
                        ShareFileListModel.DataBean.ListBean listBean = result.getData().getList().get(i);
                        for (int j = 0; j < listBean.getFileList().size(); j++) {
                            ShareFileListModel.DataBean.ListBean.FileListBean fileListBean = listBean.getFileList().get(j);
                            LinearLayout linearLayoutMain = new LinearLayout(getActivity());
                            LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            mainLayoutParams.topMargin = 20;
                            linearLayoutMain.setLayoutParams(mainLayoutParams);
                            linearLayoutMain.setGravity(Gravity.CENTER);
                            linearLayoutMain.setOrientation(LinearLayout.HORIZONTAL);
                            linearLayoutMain.setBackgroundResource(R.drawable.lesson_bg_shape_exam);

                            TextView titleTV = new TextView(getActivity());
                            ImageView showShareImageView = new ImageView(getActivity());
                            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            titleLayoutParams.leftMargin=20;
                            // The type icon is 54 by 54 pixels and sits after the title in the
                            // horizontal row.
                            LinearLayout.LayoutParams showShareLayoutParams = new LinearLayout.LayoutParams(54, 54);
                            showShareLayoutParams.leftMargin=10;
                            showShareLayoutParams.topMargin=20;
                            showShareLayoutParams.bottomMargin=20;
                            showShareLayoutParams.rightMargin=20;
                            titleTV.setLayoutParams(titleLayoutParams);
                            showShareImageView.setLayoutParams(showShareLayoutParams);
                            titleTV.setEllipsize(TextUtils.TruncateAt.END);
                            try {
                                // Caps the title at the first value from DisplayUtil.getScreen
                                // minus 220 so that long names end with an ellipsis; if that call
                                // throws one of its reflection exceptions, the trace is printed
                                // and the title keeps no cap.
                                titleTV.setMaxWidth(DisplayUtil.getScreen(getActivity())[0]-220);
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                            titleTV.setTextColor(Color.parseColor("#000000"));
                            // The extension comes from the last path segment after its last dot: a
                            // URL ending in a/b/report.final.pdf gives the segment
                            // report.final.pdf and the extension .pdf, and a segment with no dot
                            // gives an empty string.
                            String[] urlName = fileListBean.getHttpUrl().split("/");
                            String urlLast = urlName[urlName.length - 1];
                            String urlType = urlLast.contains(".") ? urlLast.substring(urlLast.lastIndexOf(".")) : "";
                            // The displayed name is the stored filename with that extension added,
                            // and the click handler builds the local path with the same suffix.
                            titleTV.setText(fileListBean.getFilename()+urlType);
                            // Tests are substring matches anywhere in the URL, checked in this
                            // order, and the first match wins. A .pptx URL already matches .ppt
                            // and gets the same pdf_data icon as a PDF. A URL that matches nothing
                            // leaves the icon empty.
                            if (fileListBean.getHttpUrl().contains(".jpeg")||fileListBean.getHttpUrl().contains(".jpg")||fileListBean.getHttpUrl().contains(".png")){
                                showShareImageView.setImageResource(R.drawable.pic__data);
                            }else if (fileListBean.getHttpUrl().contains(".mp4")||fileListBean.getHttpUrl().contains(".rmvb")||fileListBean.getHttpUrl().contains(".ts")){
                                showShareImageView.setImageResource(R.drawable.video_data);
                            }else if (fileListBean.getHttpUrl().contains(".ppt")||fileListBean.getHttpUrl().contains(".pptx")){
                                showShareImageView.setImageResource(R.drawable.pdf_data);
                            }else if (fileListBean.getHttpUrl().contains(".doc")||fileListBean.getHttpUrl().contains(".docx")){
                                showShareImageView.setImageResource(R.drawable.word_data);
                            }else if (fileListBean.getHttpUrl().contains(".xls")||fileListBean.getHttpUrl().contains(".xlsx")){
                                showShareImageView.setImageResource(R.drawable.excel_data);
                            }else if (fileListBean.getHttpUrl().contains(".pdf")){
                                showShareImageView.setImageResource(R.drawable.pdf_data);
                            }
                            linearLayoutMain.addView(titleTV);
                            linearLayoutMain.addView(showShareImageView);

                            // The click handler tests the extensions in the same order as the icon
                            // choice, so the action always matches the icon shown.
                            linearLayoutMain.setOnClickListener(new View.OnClickListener() {
                                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                                @Override
                                public void onClick(View v) {
                                    if (fileListBean.getHttpUrl().contains(".jpeg")||fileListBean.getHttpUrl().contains(".jpg")||fileListBean.getHttpUrl().contains(".png")){
                                        try {
                                            // Images open in a dialog built from the remote URL
                                            // and the filename; a FileNotFoundException from the
                                            // dialog becomes a file-does-not-exist toast.
                                            DialogUtils.showCompleteDialog(mContext, fileListBean.getHttpUrl(), fileListBean.getFilename());
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                            showMsg("文件不存在");
                                        }
                                    }else if (fileListBean.getHttpUrl().contains(".mp4")||fileListBean.getHttpUrl().contains(".rmvb")||fileListBean.getHttpUrl().contains(".ts")){
                                        // Videos are handed to the player as a URL in filePath
                                        // together with their display name. The intent is built
                                        // from mApplication, not from the activity.
                                        Intent intent = new Intent(mApplication, VideoPlayerActivity.class);
                                        intent.putExtra("filePath", fileListBean.getHttpUrl());
                                        intent.putExtra("videoName", fileListBean.getFilename());
                                        startActivity(intent);
                                    }else if (fileListBean.getHttpUrl().contains(".ppt")||fileListBean.getHttpUrl().contains(".pptx")||
                                            fileListBean.getHttpUrl().contains(".doc")||fileListBean.getHttpUrl().contains(".docx")||
                                            fileListBean.getHttpUrl().contains(".xls")||fileListBean.getHttpUrl().contains(".xlsx")||
                                            fileListBean.getHttpUrl().contains(".pdf")){
                                        // Documents are opened only from a local copy under
                                        // external storage at /EasyShow/, named fileReportTime +
                                        // filename + extension; this handler does not fetch the
                                        // file.
                                        File baseDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/EasyShow/");
                                        String fileUrl = Environment.getExternalStorageDirectory().getAbsolutePath()+"/EasyShow/"+fileListBean.getFileReportTime()+fileListBean.getFilename()+urlType;
                                        // If the built path resolves outside the EasyShow folder,
                                        // for example through a filename containing ../, the click
                                        // does nothing.
                                        if (isInsideFolder(baseDir, new File(fileUrl))) {
                                            FileUtils.openFile(getActivity(), fileUrl);
                                        }
                                    }
                                }
                            });
                            shareLinearLayout.addView(linearLayoutMain);
                        }
                    }
                } else {
                    showLongMsg(result.getMessage());
                }
            }

            @Override
            public void onError(Response response) {

            }

            @Override
            public void onFailure(Request request, Exception e) {

            }
        });
    }

    /**
     * 获取屏幕弹幕
     */
    private void getScreenBulletList() {
        // Same fixed time and paging values as getShareList, with the userId added to the lesson
        // id.
        HashMap<String, String> map = new HashMap<>();
        map.put("lessonId", CloudLessonMessageLoop.getInstance().getLessonData().getData().getId());
        map.put("userId", CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id());
        map.put("time","");
        map.put("pageSize","0");
        map.put("pageNum","0");
        OkHttpUtils.getInstance().PostWithFormData("http://lecmini.example/api/lesson/getScreenBulletList", map, new MyCallBack<BulletListModel>() {
            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(Response response, BulletListModel result) {
                if (result.getStatus() == 0) {
                    // Clears earlier bullets so a refresh redraws the list instead of appending to
                    // it.
                    bulletLinearLayout.removeAllViews();
                    for (int i = 0; i < result.getData().getList().size(); i++) {
                        BulletListModel.DataBean.ListBean listBean = result.getData().getList().get(i);
                        LinearLayout linearLayoutMain = new LinearLayout(getActivity());
                        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        mainLayoutParams.topMargin = 20;
                        linearLayoutMain.setLayoutParams(mainLayoutParams);
                        linearLayoutMain.setOrientation(LinearLayout.VERTICAL);

                        TextView timeTV = new TextView(getActivity());
                        TextView bulletTV = new TextView(getActivity());
                        timeTV.setTextSize(15);
                        timeTV.setTextColor(Color.parseColor("#DDDDDD"));
                        // Shows the bullet's time as HH:mm; an empty time gives an empty label, as
                        // timeMinute handles that case.
                        timeTV.setText(timeMinute(listBean.getTime(), "HH:mm"));
                        bulletTV.setTextSize(17);
                        bulletTV.setPadding(20,10,20,10);
                        bulletTV.setTextColor(Color.parseColor("#000000"));
                        bulletTV.setText(listBean.getContent());
                        bulletTV.setBackgroundResource(R.drawable.lesson_bg_shape_exam);
                        LinearLayout.LayoutParams timeLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout.LayoutParams bulletLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        timeTV.setLayoutParams(timeLayoutParams);
                        bulletTV.setLayoutParams(bulletLayoutParams);
                        linearLayoutMain.addView(timeTV);
                        linearLayoutMain.addView(bulletTV);
                        bulletLinearLayout.addView(linearLayoutMain);
                    }
                } else {
                    showLongMsg(result.getMessage());
                }
            }

            @Override
            public void onError(Response response) {

            }

            @Override
            public void onFailure(Request request, Exception e) {

            }
        });
    }

    /**
     * Replaces any earlier banner with a new one that turns pages by hand. Its loader draws only
     * PPT image entries, through Glide.
     */
    private void initBanner() {
        bannerLinearLayout.removeAllViews();
        Banner banner = new Banner(getActivity());
        // The banner fills the width and is 460 raw pixels tall.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 460);
        banner.setLayoutParams(layoutParams);
        bannerLinearLayout.addView(banner);
        //设置图片加载器
        banner.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                // Items of any other type are skipped, so their page stays blank.
                if (path instanceof PPTToPicModel.DataBean.ImageListBean) {
                    PPTToPicModel.DataBean.ImageListBean imageListBean = (PPTToPicModel.DataBean.ImageListBean) path;
                    // Glide is bound to the application context, so the load follows the
                    // application lifecycle rather than the screen's.
                    Glide.with(context.getApplicationContext()).load(imageListBean.getFileUrl()).into(imageView);
                }
            }
        });
        banner.isAutoPlay(false);
        List<PPTToPicModel.DataBean.ImageListBean> images = new ArrayList<>();
        // The image list and the loader must both be set before start(), because the banner builds
        // its pages from them then.
        banner.setImages(images);
        banner.start();
    }

    /**
     * Canonical paths resolve .. segments and links before the compare. The added separator keeps
     * a sibling folder from matching by prefix: /x/EasyShow2/a is rejected for the base
     * /x/EasyShow. If canonicalisation throws an IOException, the answer is false, so the caller
     * opens nothing.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the string as epoch milliseconds and formats it in the device's default time zone:
     * with HH:mm, 3600000 shows as 01:00 in UTC. Null or empty input returns an empty string.
     * Input that is not a number makes Long.parseLong throw NumberFormatException, which this
     * method does not catch.
     */
    private String timeMinute(String timeMinute, String format) {
        if (TextUtils.isEmpty(timeMinute)) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date(Long.parseLong(timeMinute));
        String time = sdf.format(date);
        return time;
    }
}
