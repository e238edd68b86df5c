/*
 * Adapter with one row per barrage entry of the caller's list. Each inflated row goes through
 * ScreenAdapterTools before the holder looks up its two text views. A null name or message is
 * shown as empty text. Because the list is shared, the caller must notify the adapter after
 * changing it.
 */
package com.norvezo.bhshare.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.model.bean.TeacherBarrageData;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.util.ArrayList;

/**
 * Barrage messages of the current class, each with the student's name. The list is the caller's own.
 */
public class StudentBarrageAdapter extends RecyclerView.Adapter<StudentBarrageAdapter.ViewHolder> {

    private Context mContext;
    /**
     * This is the caller's own list, not a copy, so its size at any moment is the row count
     * RecyclerView asks for.
     */
    private ArrayList<TeacherBarrageData> mList;

    public StudentBarrageAdapter(Context context, ArrayList<TeacherBarrageData> list) {
        mContext = context;
        mList = list;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView studentName;
        TextView message;

        ViewHolder(View view) {
            super(view);
            studentName = (TextView) view.findViewById(R.id.student_barrage_name);
            message = (TextView) view.findViewById(R.id.student_barrage_message);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_student_barrage, parent, false);
        // Runs once per created row, before any binding, so the adaptation is not repeated each
        // time a recycled row is rebound.
        ScreenAdapterTools.getInstance().loadView(view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TeacherBarrageData data = mList.get(position);
        // The empty string for null clears a recycled row, so it never keeps the previous entry's
        // name or message.
        holder.studentName.setText(data.getStudentName() == null ? "" : data.getStudentName());
        holder.message.setText(data.getMessage() == null ? "" : data.getMessage());
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
