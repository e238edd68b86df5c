/*
 * Shows the fragment_teacher layout and has no event handling of its own.
 */
package com.norvezo.bhshare.main.fragment;

import com.norvezo.bhshare.R;
import com.norvezo.bhshare.base.BaseFragment;

public class TeacherFragment extends BaseFragment{

    @Override
    protected void initEvent() {

    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_teacher;
    }
}
