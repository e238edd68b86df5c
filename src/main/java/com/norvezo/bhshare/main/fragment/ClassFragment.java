/*
 * Shows the current user's classes as a paged list inside a pull-to-refresh layout, loading each
 * page by posting form data, and opens a class's lesson list when its row is tapped. All loading
 * goes through getClassList, which is triggered by the first view creation, by pull-to-refresh, by
 * load-more and by a broadcast. getClassList shares classList and currPage with the adapter: page
 * 1 clears the list and resets the counter, and later pages append to it. An image button, hidden
 * by a stored preference, asks for camera permission, opens the scanner, and passes a successful
 * scan string to the PPT control screen. The receiver is registered in onCreateView and
 * unregistered in onDestroy.
 */
package com.norvezo.bhshare.main.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseFragment;
import com.norvezo.bhshare.main.activity.LessonListActivity;
import com.norvezo.bhshare.main.activity.PPTControlActivity;
import com.norvezo.bhshare.main.activity.ScanQrActivity;
import com.norvezo.bhshare.main.model.bean.ClassListDataModel;
import com.norvezo.bhshare.utils.CloudLessonMessageLoop;
import com.norvezo.bhshare.utils.MyCallBack;
import com.norvezo.bhshare.utils.OkHttpUtils;
import com.norvezo.bhshare.utils.ToastUtils;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 课表界面
 */
public class ClassFragment extends BaseFragment {

    /**
     * Used only as the tag of the debug log that prints the scanned string.
     */
    private static final String TAG = "ClassFragment";

    View view;
    private ImageView pptControlIv;

    private int position = 0;

    /* 二维码扫描请求码 */
    private final int REQUEST_CODE_SCAN = 0;

    /**
     * The adapter holds this same list object, so every change here must be followed by
     * notifyDataSetChanged for the rows to stay in step.
     */
    private ArrayList<ClassListDataModel.DataBean.ListBean> classList = new ArrayList<>();

    private ClassAdapter classAdapter;
    /**
     * Last page number requested: load-more raises it before asking, and failure callbacks move it
     * back so the same page is asked for again.
     */
    private int currPage = 1;
    private RefreshLayout refreshLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_class, container, false);
        ScreenAdapterTools.getInstance().loadView(view);
        pptControl();
        initView();

        // This registration is paired with the unregister in onDestroy, and both use mActivity as
        // the context.
        mActivity.registerReceiver(mReceiver, new IntentFilter("RECEIVE_UPDATE_LESSON_LIST"));

        // currPage is still 1 here on first creation, so this loads the first page; with no user
        // model nothing loads until a refresh or broadcast arrives.
        if (CloudLessonMessageLoop.getInstance().getUserModel() != null)
            getClassList(CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id(), 10, currPage);

        return view;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads from page 1, which makes getClassList clear the list before the new data
            // arrives.
            if (intent.getAction() != null && "RECEIVE_UPDATE_LESSON_LIST".equals(intent.getAction())) {
                if (CloudLessonMessageLoop.getInstance().getUserModel() != null)
                    getClassList(CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id(), 10, 1);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity.unregisterReceiver(mReceiver);

    }

    private void initView() {
        refreshLayout = view.findViewById(R.id.smartRefreshLayout);

        // The header and footer give the pull-down refresh and pull-up load-more indicators their
        // visuals.
        refreshLayout.setRefreshHeader(new ClassicsHeader(getActivity()));
        refreshLayout.setRefreshFooter(new ClassicsFooter(getActivity()));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // With no user model no request is made, so the spinner must be stopped here or it
                // would keep spinning.
                if (CloudLessonMessageLoop.getInstance().getUserModel() != null)
                    getClassList(CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id(), 10, 1);
                else
                    refreshLayout.finishRefresh();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                if (CloudLessonMessageLoop.getInstance().getUserModel() != null) {
                    // The page advances before the request, so the call asks for the next page;
                    // for example 2 becomes 3, and a failure sets it back to 2.
                    currPage = currPage + 1;
                    getClassList(CloudLessonMessageLoop.getInstance().getUserModel().getNew_user_id(), 10, currPage);
                } else
                    refreshLayout.finishLoadMore();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The list is passed by reference, so the adapter reads whatever getClassList puts in
        // classList.
        classAdapter = new ClassAdapter(classList);
        recyclerView.setAdapter(classAdapter);
    }


    @Override
    protected int getLayout() {
        return R.layout.fragment_class;
    }

    @Override
    protected void initEvent() {

    }

    /**
     * pageSize and pageNum go to the server as strings. Page 1 empties the list at once, before
     * the response, so the list is blank while that request is pending. Any other page appends the
     * returned rows after the existing ones.
     */
    public void getClassList(String userId, int pageSize, int pageNum) {
        if (pageNum == 1) {
            classList.clear();
            if (classAdapter != null)
                classAdapter.notifyDataSetChanged();
            currPage = 1;
        }
        HashMap<String, String> stringStringHashMap = new HashMap<>();
        stringStringHashMap.put("userId", userId);
        stringStringHashMap.put("pageSize", String.valueOf(pageSize));
        stringStringHashMap.put("pageNum", String.valueOf(pageNum));
        // The callback both ends the refresh or load-more animation and fills the list.
        OkHttpUtils.getInstance().PostWithFormData("http://classroom.example/api/class/getClassList", stringStringHashMap, new MyCallBack<ClassListDataModel>() {
            @Override
            public void onLoadingBefore(Request request) {

            }

            @Override
            public void onSuccess(Response response, ClassListDataModel classListDataModel) {
                // The same callback serves both the refresh and the load-more gesture, so both
                // indicators are finished.
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                }
                // A non-zero status is a server-side failure: its message is shown and the list is
                // left as it was.
                if (classListDataModel.getStatus() != 0) {
                    // 服务器处理请求失败
                    showMsg(classListDataModel.getMessage());
                    return;
                }
                // For page 1 the list was already cleared when the request was sent, so appending
                // here replaces the old content.
                classList.addAll(classListDataModel.getData().getList());
                if (classAdapter != null)
                    classAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Request request, Exception e) {
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                }
                // Rolls the counter back to the last page that loaded; for example a failed
                // pageNum 4 leaves currPage at 3, so the next load-more asks for 4 again. A
                // failure on page 1 changes nothing.
                if (pageNum > 1)
                    currPage = pageNum - 1;
            }

            @Override
            public void onError(Response response) {
                if (refreshLayout != null) {
                    refreshLayout.finishRefresh();
                    refreshLayout.finishLoadMore();
                }
                // Same rollback as onFailure, used when a response arrives but is not handled as a
                // success.
                if (pageNum > 1)
                    currPage = pageNum - 1;
            }
        });
    }

    /**
     * PPT控制入口
     */
    private void pptControl() {
        pptControlIv = (ImageView) view.findViewById(R.id.control_ppt_img);
        // The default is true, so the button stays hidden unless "isChooseStudent" has been saved
        // as false.
        if (getActivity().getSharedPreferences("Player", Context.MODE_PRIVATE).getBoolean("isChooseStudent", true)) {
            pptControlIv.setVisibility(View.GONE);
        }
        pptControlIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermission();
            }
        });
    }


    /**
     * 动态申请相机权限
     *
     */
    private void requestCameraPermission() {

        RxPermissions rxPermissions = new RxPermissions(mActivity);
        // requestEach emits one Permission result for each requested name; only CAMERA is asked
        // for here.
        rxPermissions.requestEach(Manifest.permission.CAMERA)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.granted) {
                            // `permission.name` is granted !
                            Intent intent = new Intent(mContext, ScanQrActivity.class);
                            // Started from the fragment, so the scan result comes back to this
                            // fragment's onActivityResult with REQUEST_CODE_SCAN.
                            startActivityForResult(intent, REQUEST_CODE_SCAN);
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            // Denied permission without ask never again
                            showMsg(getString(R.string.refused_camera_pms));
                        } else {
                            showMsg(getString(R.string.refused_camera_pms));
                        }
                    }
                });
    }


    /**
     * 处理扫描二维码的结果
     *
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the request code and the presence of data are checked; resultCode is not looked at.
        if (requestCode == REQUEST_CODE_SCAN && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // result_type 1 passes result_string to the PPT screen as "urlData", 2 shows a
                // failure toast, and any other value is ignored.
                if (bundle.getInt("result_type") == 1) {
                    Intent intent = new Intent(getActivity(), PPTControlActivity.class);
                    intent.putExtra("urlData", bundle.getString("result_string"));
                    Log.d(TAG, "onActivityResult: " + bundle.getString("result_string"));
                    startActivity(intent);
                } else if (bundle.getInt("result_type") == 2) {
                    ToastUtils.showToast(mContext, "扫描失败");
                }
            }
        }
        // The superclass is called after this handling, whatever the request code was.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the fragment's classList directly and starts lesson screens through the outer
     * fragment.
     */
    private class ClassAdapter extends RecyclerView.Adapter<ClassAdapter.ViewHolder> {

        private ArrayList<ClassListDataModel.DataBean.ListBean> mClassList;

        class ViewHolder extends RecyclerView.ViewHolder {

            View classView;

            ImageView classPicImage;

            TextView className;

            TextView classTop;

            TextView classTime;

            RelativeLayout classBgDraw;

            LinearLayout classFontBgDraw;

            /**
             * This overlay is shown only for rows whose status is 1.
             */
            LinearLayout classItemMask;

            TextView classItemsNewName;

            public ViewHolder(View view) {
                super(view);
                classView = view;
                classPicImage = view.findViewById(R.id.class_items_pic);
                className = view.findViewById(R.id.class_items_name);
                classTop = view.findViewById(R.id.class_items_top);
                classTime = view.findViewById(R.id.class_items_time);
                classBgDraw = view.findViewById(R.id.class_itmes_all);
                classFontBgDraw = view.findViewById(R.id.class_shape_lin);
                classItemMask = view.findViewById(R.id.class_item_mask);
                classItemsNewName = view.findViewById(R.id.class_items_new_name);
            }
        }

        public ClassAdapter(ArrayList<ClassListDataModel.DataBean.ListBean> classList) {
            mClassList = classList;
        }

        @Override
        public ClassAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.class_items, parent, false);
            ScreenAdapterTools.getInstance().loadView(view);
            final ViewHolder holder = new ViewHolder(view);
            // The listener is attached once per holder, and the row is looked up when clicked, so
            // it stays correct after the holder is rebound. NO_POSITION means the holder is not
            // bound to a row at that moment.
            holder.classView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    Intent intent = new Intent(mActivity, LessonListActivity.class);
                    // The class id and name go to LessonListActivity as "classId" and "className".
                    intent.putExtra("classId", mClassList.get(position).getId());
                    intent.putExtra("className", mClassList.get(position).getName());
                    startActivity(intent);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ClassAdapter.ViewHolder holder, int position) {
            // Holders are recycled, so every field is reset first and no text or mask from a
            // previous row can show through.
            holder.className.setText("");
            holder.classTop.setText("");
            holder.classTime.setText("");
            holder.classItemsNewName.setText("");
            holder.classItemMask.setVisibility(View.INVISIBLE);
            ClassListDataModel.DataBean.ListBean classBean = mClassList.get(position);
            holder.className.setText(classBean.getUserName());
            holder.classTop.setText(classBean.getCourseName());
            holder.classItemsNewName.setText(classBean.getName());
            // The creation time is formatted to the minute in the device's default time zone; a
            // new formatter is built on each bind.
            String format = new SimpleDateFormat("yyyy-MM-dd HH:mm")
                    .format(classBean.getCreateTime());

            holder.classTime.setText(format);
            // Styles repeat every four rows: position 5 gives 5 % 4 = 1 and uses the second style.
            // Positions are never negative, so default is never reached.
            switch (position % 4) {
                case 0:
                    holder.classTime.setTextColor(Color.parseColor("#3c37c4"));
                    holder.classBgDraw.setBackgroundResource(R.drawable.class_bg_one);
                    holder.classFontBgDraw.setBackgroundResource(R.drawable.class_shape_bg);
                    break;
                case 1:
                    holder.classTime.setTextColor(Color.parseColor("#ffc37e"));
                    holder.classBgDraw.setBackgroundResource(R.drawable.class_bg_two);
                    holder.classFontBgDraw.setBackgroundResource(R.drawable.class_shape_two);
                    break;
                case 2:
                    holder.classTime.setTextColor(Color.parseColor("#ff3600"));
                    holder.classBgDraw.setBackgroundResource(R.drawable.class_bg_three);
                    holder.classFontBgDraw.setBackgroundResource(R.drawable.class_shape_three);
                    break;
                case 3:
                    holder.classTime.setTextColor(Color.parseColor("#017ef3"));
                    holder.classBgDraw.setBackgroundResource(R.drawable.class_bg_four);
                    holder.classFontBgDraw.setBackgroundResource(R.drawable.class_shape_four);
                    break;
                default:
                    break;
            }

            // The else branch hides the mask again, matching the reset above, so only status 1
            // shows it.
            if (classBean.getStatus() == 1) {
                holder.classItemMask.setVisibility(View.VISIBLE);
            } else {
                holder.classItemMask.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return mClassList.size();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Redraws the rows when the fragment is shown again. This relies on onCreateView having
        // already created classAdapter.
        if (!hidden) {
            classAdapter.notifyDataSetChanged();
        }
    }
}
