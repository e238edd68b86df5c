/*
 * Binds the slide image list to a RecyclerView of thumbnails, loading each image URL with Glide
 * and marking one selected index. Taps go to OnItemClickCallBack with the adapter position, and
 * selection lives only in selectPosition, which setSelect changes before redrawing every row. The
 * list is the caller's own instance, so after changing it the caller must notify the adapter.
 */
package com.norvezo.bhshare.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.model.bean.PhotoListData;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.util.ArrayList;

/**
 * The strip of PPT page thumbnails; the selected page gets a coloured border. A tap only reports
 * the position, the caller moves the pager and then calls setSelect.
 */
public class ControlPPTRecyclerViewAdapter extends RecyclerView.Adapter<ControlPPTRecyclerViewAdapter.ViewHolder> {

    public interface OnItemClickCallBack {
        void onItemClick(int position);
    }

    private Context mContext;
    private ArrayList<PhotoListData.ObjBean> mList;
    /**
     * Starts at 0, so the first thumbnail is highlighted before any tap.
     */
    private int selectPosition = 0;
    private OnItemClickCallBack onItemClickCallBack;

    public ControlPPTRecyclerViewAdapter(Context context, ArrayList<PhotoListData.ObjBean> list) {
        mContext = context;
        mList = list;
    }

    public void setOnItemClickCallBack(OnItemClickCallBack callBack) {
        onItemClickCallBack = callBack;
    }

    public void setSelect(int position) {
        selectPosition = position;
        // Redraws every row, since both the old and the new selected row need their background
        // reset.
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        ViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.control_ppt_thumbnail);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_control_ppt_recycler, parent, false);
        // Passes each new row to the screen adaptation library before it is used.
        ScreenAdapterTools.getInstance().loadView(view);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time rather than captured at creation, because rows are recycled;
                // NO_POSITION appears while a row is being removed or the data is changing.
                int position = holder.getAdapterPosition();
                if (onItemClickCallBack != null && position != RecyclerView.NO_POSITION) {
                    onItemClickCallBack.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Glide.with(mContext).load(mList.get(position).getHttpUrl()).into(holder.thumbnail);
        // Every bind sets the background, so a recycled row never keeps another row's highlight.
        holder.itemView.setBackgroundColor(position == selectPosition ? Color.parseColor("#FF9800") : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
