/*
 * Caches an item's child views in a SparseArray stored as that item's tag, so findViewById runs
 * once per id per item. The item's tag must hold nothing else, or the cast fails.
 */
package com.norvezo.bhshare.utils;

import android.util.SparseArray;
import android.view.View;

public class ViewHolderUtil {

    public static <T extends View> T get(View view, int id) {
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
