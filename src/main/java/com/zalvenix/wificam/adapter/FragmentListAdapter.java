package com.zalvenix.wificam.adapter;

import android.support.v4.a.h;
import android.support.v4.a.m;
import android.support.v4.a.q;

import java.util.ArrayList;
import java.util.List;

public class FragmentListAdapter extends q {

    List<h>  fragments = new ArrayList<h>();

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list change the pages.
     */
    public FragmentListAdapter(m fm, List<h> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    // Fragment shown on the given page
    @Override
    public h a(int position) {
        // Throws if position is outside 0..size()-1; the pager only asks for indexes below b().
        return fragments.get(position);
    }

    // Number of pages
    @Override
    public int b() {
        return fragments.size();
    }

}
