/*
 * Shows a caller-owned list of views as ViewPager pages, adding a view to the container when its
 * page is created and removing it when the page is destroyed. It holds the caller's list itself,
 * so the page count always follows that list's current size.
 */
package com.norvezo.bhshare.utils;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * One page per view of the caller's list, which it clears and rebuilds before notifying.
 */
public class ControlPPTPagerAdapter extends PagerAdapter {

    private ArrayList<View> mViews;

    public ControlPPTPagerAdapter(ArrayList<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the view itself, so an identity comparison matches a page to its
        // object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * The views are replaced on every rebuild, so no old page is kept by notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
