/*
 * Adapter for a RecyclerView of numbered video sources. Each row shows its 1-based number and
 * turns orange when its url matches selectUrl, grey otherwise. A tap reads the holder's current
 * adapter position, marks that source through setSelectUrl, which rebinds every row, and only then
 * tells the registered callback. The list is shared by reference, so a caller that changes it must
 * notify the adapter itself.
 */
package com.norvezo.bhshare.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.main.model.bean.ShareSourceData;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.util.ArrayList;

/**
 * The strip of shared video sources. The list is the caller's own, kept by reference; the source
 * whose url equals selectUrl is highlighted.
 */
public class DispathLiveAdapter extends RecyclerView.Adapter<DispathLiveAdapter.ViewHolder> {

    public interface OnItemClickCallBack {
        void onItemClick(int position);
    }

    private Context mContext;
    private ArrayList<ShareSourceData.DevListBean> mList;
    /**
     * Starts empty, so no row is highlighted until a url is set. Rows whose url is null never
     * match.
     */
    private String selectUrl = "";
    private OnItemClickCallBack onItemClickCallBack;

    public DispathLiveAdapter(Context context, ArrayList<ShareSourceData.DevListBean> list) {
        mContext = context;
        mList = list;
    }

    /**
     * Until a callback is set, taps are ignored entirely and do not change the selection either.
     */
    public void setOnItemClickCallBack(OnItemClickCallBack callBack) {
        onItemClickCallBack = callBack;
    }

    /**
     * Also refreshes the strip, since the caller never notifies the adapter itself.
     */
    public void setSelectUrl(String url) {
        selectUrl = url;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView sourceName;

        ViewHolder(View view) {
            super(view);
            sourceName = (TextView) view.findViewById(R.id.dispath_live_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_dispath_live, parent, false);
        ScreenAdapterTools.getInstance().loadView(view);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured at bind, so a row moved by later changes
                // reports its current index. NO_POSITION means the row is being removed or is not
                // yet laid out.
                int position = holder.getAdapterPosition();
                if (onItemClickCallBack != null && position != RecyclerView.NO_POSITION) {
                    // The tapped source is the one that plays next, so it is marked here.
                    setSelectUrl(mList.get(position).getUrl());
                    onItemClickCallBack.onItemClick(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String url = mList.get(position).getUrl();
        // The number follows the position, not the source, so the first row always reads 信号源1.
        holder.sourceName.setText("信号源" + (position + 1));
        // Compares the url with equals, not identity, so a reloaded list with the same urls keeps
        // its highlight.
        boolean selected = url != null && url.equals(selectUrl);
        holder.itemView.setBackgroundColor(selected ? Color.parseColor("#FF9800") : Color.parseColor("#555555"));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
