package com.zalvenix.wificam.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentListAdapter extends FragmentPagerAdapter {

    List<Fragment>  fragments = new ArrayList<Fragment>();

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list change the pages.
     */
    public FragmentListAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    // Fragment shown on the given page
    @Override
    public Fragment getItem(int position) {
        // Throws if position is outside 0..size()-1; the pager only asks for indexes below getCount().
        return fragments.get(position);
    }

    // Number of pages
    @Override
    public int getCount() {
        return fragments.size();
    }

}
