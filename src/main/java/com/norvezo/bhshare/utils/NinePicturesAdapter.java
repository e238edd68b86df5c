/*
 * Feeds an AdapterView with picture cells from a list of path strings. A trailing add cell is
 * appended when editing is allowed and the list is below maxCount. getView picks the cell kind
 * from the position: the index equal to the list size is the add cell, and any lower index is a
 * picture. Pictures whose path starts with http load through Glide, and all others are decoded
 * here at thumbnail scale. Clicks go to the three listeners passed in. A delete mark first calls
 * its listener, then removes the entry from the shared list and redraws. Editability is fixed at
 * construction.
 */
package com.norvezo.bhshare.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norvezo.bhshare.R;
import com.yatoooon.screenadaptation.ScreenAdapterTools;

import java.util.ArrayList;
import java.util.List;

/**
 * The picture grid of a short-answer question: one cell per picture (local path, or http url once
 * submitted) with a delete mark, then an add cell while fewer than maxCount pictures are chosen.
 * Add cell and delete marks only show while the answer can still be changed.
 */
public class NinePicturesAdapter extends BaseAdapter {

    public interface OnClickAddListener {
        void onClickAdd(int position);
    }

    public interface OnItemClickAddListener {
        void onItemClick(int position);
    }

    public interface OnItemClickRemoveListener {
        void onRemoveItem(int position);
    }

    /**
     * The target edge in pixels for local thumbnails. decodePicture samples down until the next
     * halving would take a side below this.
     */
    private static final int THUMB_SIZE = 200;

    private Context mContext;
    private int maxCount;
    private OnClickAddListener onClickAddListener;
    private OnItemClickAddListener onItemClickAddListener;
    private OnItemClickRemoveListener onItemClickRemoveListener;
    private boolean canEdit;
    private List<String> pictures = new ArrayList<>();

    public NinePicturesAdapter(Context context, int maxCount, OnClickAddListener onClickAddListener,
                               OnItemClickAddListener onItemClickAddListener,
                               OnItemClickRemoveListener onItemClickRemoveListener,
                               boolean haveAnswer, boolean isSubmit) {
        mContext = context;
        this.maxCount = maxCount;
        this.onClickAddListener = onClickAddListener;
        this.onItemClickAddListener = onItemClickAddListener;
        this.onItemClickRemoveListener = onItemClickRemoveListener;
        // Editable only when there is neither an answer nor a submission. This is never changed
        // afterwards, so only a new adapter can lock or unlock the grid.
        canEdit = !haveAnswer && !isSubmit;
    }

    /**
     * Shows the given list itself rather than a copy, so a picture deleted here also leaves the
     * caller's answer list and stays in step with its uploaded ids.
     */
    public void addAll(List<String> list) {
        // A null list keeps the current pictures but still refreshes the grid.
        if (list != null) {
            pictures = list;
        }
        notifyDataSetChanged();
    }

    /**
     * Both conditions matter: a locked grid never gets an add cell, even when it is empty.
     */
    private boolean showAdd() {
        return canEdit && pictures.size() < maxCount;
    }

    @Override
    public int getCount() {
        // With maxCount 9 and 3 pictures, there are 4 cells. With 9 pictures, or when not
        // editable, there are just the pictures.
        return pictures.size() + (showAdd() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The add cell has no backing item, so it reports null.
        return position < pictures.size() ? pictures.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A reused view keeps its old image, scale type, delete mark and listeners, so each branch
        // below resets all of them.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_nine_pictures, parent, false);
            ScreenAdapterTools.getInstance().loadView(convertView);
        }
        ImageView picture = ViewHolderUtil.get(convertView, R.id.nine_picture_iv);
        ImageView delete = ViewHolderUtil.get(convertView, R.id.nine_picture_delete);
        // Cancels any Glide load still pending on a recycled view, so an older request cannot land
        // in this cell later.
        Glide.clear(picture);

        // This index is reached only when showAdd is true, since otherwise getCount ends before
        // it.
        if (position == pictures.size()) {
            picture.setScaleType(ImageView.ScaleType.CENTER);
            picture.setImageResource(android.R.drawable.ic_input_add);
            delete.setVisibility(View.GONE);
            picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickAddListener.onClickAdd(position);
                }
            });
            return convertView;
        }

        String path = pictures.get(position);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Anything not starting with http, including null, is treated as a local file path.
        if (path != null && path.startsWith("http")) {
            Glide.with(mContext).load(path).into(picture);
        } else {
            picture.setImageBitmap(decodePicture(path));
        }
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickAddListener.onItemClick(position);
            }
        });
        delete.setVisibility(canEdit ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs first, while the picture is still in the list.
                onItemClickRemoveListener.onRemoveItem(position);
                // position is the index captured when this view was bound. The notify that follows
                // rebinds every cell, so later taps use fresh indices.
                pictures.remove(position);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    private static Bitmap decodePicture(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds only; no pixels are allocated on this pass.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Halves while both sides stay at least THUMB_SIZE after the next halving. A 4000x3000
        // photo goes 2, 4, 8 and stops at 8, since 16 would give 250x187. It decodes at 500x375.
        while (options.outWidth / (sampleSize * 2) >= THUMB_SIZE && options.outHeight / (sampleSize * 2) >= THUMB_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
