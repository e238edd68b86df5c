/*
 * Shows the lessons of one class as a pull-to-refresh list, ten per request, fetched from the
 * server for the user held by CloudLessonMessageLoop. onCreate reads classId and className from
 * the launching Intent, builds the views and loads page 1. Pulling down reloads page 1, and
 * pulling up asks for currPage + 1. Each successful response is appended to the shared lessonList,
 * which is then filtered and sorted as a whole before the inner LessonAdapter redraws from it.
 * Tapping a row opens ClassNowActivity; if CloudLessonMessageLoop already holds that lesson it is
 * reused, otherwise the held lesson is first unsubscribed and cleared.
 */
package com.norvezo.bhshare.main.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseActivity;
import com.norvezo.bhshare.main.model.bean.LessonListDataModel;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.MyCallBack;
import com.norvezo.bhshare.utils.OkHttpUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

public class LessonListActivity extends BaseActivity implements View.OnClickListener, OnRefreshListener, OnLoadMoreListener {
    private RecyclerView recyclerView;
    private LessonAdapter lessonAdapter;
    private RefreshLayout refreshLayout;
    private String classId,className;
    /**
     * Last page number the server answered successfully. It is set only in the success path, so a
     * failed load-more leaves it unchanged and the next pull-up requests the same page again.
     */
    private int currPage = 1;//默认当前页为1
    /**
     * Single list owned by the activity and read by LessonAdapter by index. It is cleared when
     * page 1 is requested and appended to by every successful response.
     */
    private List<LessonListDataModel.DataBean.ListBean> lessonList = new ArrayList<>();

    @Override
    protected int getLayout() {
        return R.layout.activity_lesson_list;
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_list);
        ScreenAdapterTools.getInstance().loadView(getWindow().getDecorView());//初始化屏幕适配器
        // The first extra is sent with every request, and className is only shown as the title.
        classId = getIntent().getStringExtra("classId");
        className = getIntent().getStringExtra("className");
        initView();
        // With no user model no request is made, and the list stays empty until a refresh finds
        // one.
        if (CloudLessonMessageLoop.getInstance().getUserModel() != null) {
            // Initial load of page 1 with a page size of 10, which also resets currPage and clears
            // the list.
            getLessonListByClassId(CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id(),classId,10,1);
        }
    }

    private void initView() {
        TextView tv_class_name_now = findViewById(R.id.class_name_now);
        Button btn_back_class = findViewById(R.id.back_class);
        btn_back_class.setOnClickListener(this);
        tv_class_name_now.setText(className);
        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = (RefreshLayout) findViewById(R.id.smartRefreshLayout);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        lessonAdapter = new LessonAdapter();
        recyclerView.setAdapter(lessonAdapter);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));//setRefreshHeader 设置 Header
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));//setRefreshFooter 设置 Footer
        refreshLayout.setOnRefreshListener(this);//设置下拉刷新监听器
        refreshLayout.setOnLoadMoreListener(this);//设置上拉加载更多监听器
    }

    /**
     * Requests one page of lessons for the class. pageNum 1 starts over; any other pageNum adds to
     * what lessonList already holds.
     */
    public void getLessonListByClassId(String userId,String classId, int pageSize, int pageNum) {
        // Page 1 clears the list and notifies the adapter before the request goes out, so the old
        // rows disappear even if the request then fails.
        if (pageNum == 1) {
            lessonList.clear();
            if (lessonAdapter != null) {
                lessonAdapter.notifyDataSetChanged();
            }
            currPage = 1;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("classId", classId);
        // The status field is always sent as "-1"; any narrowing of the rows happens on the client
        // after the response.
        map.put("status", "-1");
        map.put("pageSize", String.valueOf(pageSize));
        map.put("pageNum", String.valueOf(pageNum));
        OkHttpUtils.getInstance().PostWithFormData("http://lessons.example/api/lesson/getLessonListByClassId", map, new MyCallBack<LessonListDataModel>() {
            @Override
            public void onSuccess(Response response, LessonListDataModel lessonListDataModel) {
                // A non-zero status in the body shows its message and leaves both currPage and the
                // list unchanged.
                if (lessonListDataModel.getStatus() != 0 ) {
                    showMsg(lessonListDataModel.getMessage());
                }else{
                    // currPage moves only here. For example, after page 2 succeeds currPage is 2,
                    // and the next pull-up asks for page 3.
                    currPage = pageNum;
                    lessonList.addAll(lessonListDataModel.getData().getList());
                    //剔除状态为0和3的课程
                    Iterator<LessonListDataModel.DataBean.ListBean> iterator = lessonList.iterator();
                    while (iterator.hasNext()) {
                        LessonListDataModel.DataBean.ListBean lessonBean = iterator.next();
                        if (lessonBean.getStatus() == 0 || lessonBean.getStatus() == 3) iterator.remove();
                    }
                    //按课程状态排序
                    Collections.sort(lessonList, new Comparator<LessonListDataModel.DataBean.ListBean>() {
                        @Override
                        public int compare(LessonListDataModel.DataBean.ListBean lessonData1, LessonListDataModel.DataBean.ListBean lessonData2) {
                            // Sorts ascending by status: a status 1 row compared with a status 2
                            // row gives 1 - 2 = -1 and so comes first. Collections.sort is stable,
                            // so rows of equal status keep their server order.
                            return lessonData1.getStatus() - lessonData2.getStatus();
                        }
                    });
                    if (lessonAdapter != null) {
                        lessonAdapter.notifyDataSetChanged();
                    }
                }
                // Both indicators are closed on every outcome, because the same request serves
                // pull-down and pull-up and only one of them is running.
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }

            @Override
            public void onError(Response response) {
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }

            @Override
            public void onFailure(Request request, Exception e) {
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadMore();
            }

            @Override
            public void onLoadingBefore(Request request) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_class:
                this.finish();
                break;
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        // Without a user model the indicator is closed at once; otherwise the pull-down spinner
        // would never stop.
        if (CloudLessonMessageLoop.getInstance().getUserModel() != null) {
            getLessonListByClassId(CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id(),classId,10,1);
        } else {
            refreshLayout.finishRefresh();
        }
    }

    /**
     * 上拉加载
     */
    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        if (CloudLessonMessageLoop.getInstance().getUserModel() != null) {
            // Asks for the page after the last one that succeeded.
            getLessonListByClassId(CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id(),classId,10,currPage + 1);
        } else {
            refreshLayout.finishLoadMore();
        }
    }

    /**
     * 课程列表适配器
     */
    private class LessonAdapter extends RecyclerView.Adapter<LessonAdapter.ViewHolder> {
        @NonNull
        @Override
        public LessonAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lesson_item, parent, false);
            ScreenAdapterTools.getInstance().loadView(view);//初始化屏幕适配器
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onBindViewHolder(@NonNull LessonAdapter.ViewHolder holder, int position) {
            // Reads straight from lessonList, so every change to that list must be followed by
            // notifyDataSetChanged.
            LessonListDataModel.DataBean.ListBean lessonData = lessonList.get(position);
            holder.lessonItemName.setText(lessonData.getTitle());
            // Default start-time text. Status 1 and 2 rows set the text again below, and a status
            // 2 row shows the start and end joined by " 至 ".
            holder.lessonItemTime.setText(getDate2String(lessonData.getStartTime()));
            if (lessonData.getStatus() == 1) {
                holder.itemView.setBackground(getResources().getDrawable(R.drawable.lesson_item_true));
                holder.lessoning.setVisibility(View.VISIBLE);
                holder.lessonItemTime.setText(getDate2String(lessonData.getStartTime()));
            } else if (lessonData.getStatus() == 2) {
                holder.itemView.setBackground(getResources().getDrawable(R.drawable.lesson_item_false));
                holder.lessoning.setVisibility(View.GONE);
                holder.lessonItemTime.setText(getDate2String(lessonData.getStartTime()) + " 至 " + getDate2String(lessonData.getEndTime()));
            }
            // A fresh listener is attached on every bind, so a recycled view always opens the
            // lesson it currently shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If CloudLessonMessageLoop already holds this lesson, matched on both id and
                    // classId, it is opened as is. Any other tap drops the held lesson's
                    // subscription and data first.
                    if (CloudLessonMessageLoop.getInstance().getLessonData() != null && lessonData.getId().equals(CloudLessonMessageLoop.getInstance().getLessonData().getData().getId())&&lessonData.getClassId().equals(CloudLessonMessageLoop.getInstance().getLessonData().getData().getClassId())) {
                        // isCurrLesson is true only for status 1 rows.
                        startActivityToClassNow(CloudLessonMessageLoop.getInstance().getLessonData().getData().getId(),lessonData.getStatus()==1?true:false);
                    }else {
                        CloudLessonMessageLoop.getInstance().lessonUnsubscribe();
                        CloudLessonMessageLoop.getInstance().clearLesson();
                        startActivityToClassNow(lessonData.getId(),lessonData.getStatus()==1?true:false);
                    }
                }
            });
        }

        /**
         * 跳转至课程详情
         */
        private void startActivityToClassNow(String lessonId,boolean isCurrLesson) {
            Intent intent = new Intent(LessonListActivity.this, ClassNowActivity.class);
            // The lesson id is put under the extra key "classId", not the class's own id.
            intent.putExtra("classId", lessonId);
            intent.putExtra("isCurrLesson", isCurrLesson);
            startActivity(intent);
        }


        @Override
        public int getItemCount() {
            return lessonList.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Holds the child with id itemView inside the row. Within this holder it hides
             * RecyclerView.ViewHolder's own itemView field, so backgrounds and click listeners go
             * to that child.
             */
            private final LinearLayout itemView;
            private final TextView lessonItemName, lessonItemTime, lessoning;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                this.itemView = itemView.findViewById(R.id.itemView);
                this.lessonItemName = itemView.findViewById(R.id.lessonItemName);
                this.lessonItemTime = itemView.findViewById(R.id.lessonItemTime);
                this.lessoning = itemView.findViewById(R.id.lessoning);
            }
        }
    }

    /**
     * Formats epoch milliseconds as " yyyy-MM-dd HH:mm", with a leading space, in the device
     * locale and time zone. A new formatter is made per call, so no formatter state is shared
     * between calls.
     */
    private String getDate2String(long timeStamp) {
        Date d = new Date(timeStamp);
        SimpleDateFormat sdf = new SimpleDateFormat(" yyyy-MM-dd HH:mm", Locale.getDefault());
        return sdf.format(d);
    }
}
