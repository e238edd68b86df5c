/*
 * Shows, in a vertical list, the barrage entries that MQTTMessageLoop keeps for its current class
 * id. A broadcast receiver registered in initData reloads the list from that shared map each time
 * the teacher-barrage event arrives, and onDestroy unregisters it.
 */
package com.norvezo.bhshare.main.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseFragment;
import com.norvezo.bhshare.main.model.bean.TeacherBarrageData;
import com.norvezo.bhshare.utils.StudentBarrageAdapter;
import com.norvezo.bhshare.utils.mqtt.MQTTMessageLoop;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.util.ArrayList;

public class StudentBarrageFragment extends BaseFragment {

    private RecyclerView studentBarrageRecyclerView;
    /**
     * Filled in place rather than replaced, so the adapter created with it keeps seeing its
     * contents.
     */
    private ArrayList<TeacherBarrageData> barrageList = new ArrayList<>();

    private StudentBarrageAdapter barrageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(),container,false);
        ScreenAdapterTools.getInstance().loadView(view);
        initView(view);
        initData();
        return view;
    }

    private void initView(View view){
        studentBarrageRecyclerView = (RecyclerView) view.findViewById(R.id.studentBarrageRecyclerView);
        // The adapter exists before initData registers the receiver and calls notifyAdapter, which
        // uses it.
        barrageAdapter = new StudentBarrageAdapter(getActivity(),barrageList);
        studentBarrageRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        studentBarrageRecyclerView.setAdapter(barrageAdapter);
    }

    private void initData(){
        // Registered on the host activity; onDestroy unregisters on getActivity() again, so the
        // fragment must still be attached then.
        getActivity().registerReceiver(mReceiver,new IntentFilter(MQTTMessageLoop.me().RECEIVE_TEACHER_GET_BARRAGE_EVENT));
        notifyAdapter();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiverData(intent);
        }
    };

    private void receiverData(Intent intent){
        // Ignores intents with any other action, and skips the reload until the adapter exists.
        if (intent.getAction() != null && intent.getAction().equals(MQTTMessageLoop.me().RECEIVE_TEACHER_GET_BARRAGE_EVENT)){
            if (barrageAdapter != null){
                notifyAdapter();
            }

        }
    }

    /**
     * Replaces barrageList with the entries stored under currentClassId, or none, and notifies the
     * adapter.
     */
    private void notifyAdapter(){
        barrageList.clear();
        // The list is a new snapshot taken on each call, so later changes to the shared map show
        // only after the next event.
        ArrayList<TeacherBarrageData> beans = MQTTMessageLoop.me().barrageTeacherHashMap.get(MQTTMessageLoop.me().currentClassId);
        if (beans != null && beans.size() > 0){
            barrageList.addAll(beans);
        }
        barrageAdapter.notifyDataSetChanged();

    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_student_barrage;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }
}
