/*
 * Base for paged file-list fragments. A subclass builds its view in createView and fetches pages
 * in loadList, sharing pathEntities, startIndex and the edit and end-of-data flags with this
 * class. Scrolling to the end of the XRecyclerView calls onLoadMore, which requests the next page
 * with no listener; pull-to-refresh only logs.
 */
package com.zalvenix.wificam.live;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flyaudio.xrecyclerview.XRecyclerView;
import com.zalvenix.wificam.listener.DvrListListener;
import com.zalvenix.wificam.listener.ItemClickListener;
import com.zalvenix.wificam.listener.SelectModeListener;
import com.zalvenix.wificam.entity.PathEntity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDvrListFragment extends BaseFragment implements XRecyclerView.LoadingListener
        , ItemClickListener {

    protected XRecyclerView recyclerView;
    protected int startIndex = 0;
    protected List<PathEntity> pathEntities = new ArrayList<>();

    protected boolean editMode;
    protected boolean noMoreData;

    protected SelectModeListener selectionListener;

    protected boolean autoLoad;

    public abstract void loadList(DvrListListener dvrListListener);

    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three fields are reset after createView returns, so any values a subclass sets for
        // them there are overwritten; autoLoad is left as it is.
        View view = createView(inflater, container);
        editMode = false;
        noMoreData = false;
        startIndex = 0;
        return view;
    }

    public void setSelectionListener(SelectModeListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void onRefresh() {
        Log.i("BaseDvrListFragment", "onRefresh: ");
    }

    @Override
    public void onLoadMore() {
        Log.i("BaseDvrListFragment", "onLoadMore: ");
        loadList(null);
    }

    public void enableLoadMore(boolean enable) {
        // recyclerView stays null until a subclass's createView assigns it, so calls made before
        // then do nothing.
        if (recyclerView != null) {
            recyclerView.setLoadingMoreEnabled(enable);
        }
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

}
