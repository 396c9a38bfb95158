/*
 * Shows the normal video list as a two-column grid of thumbnails, titles and selection marks, and
 * lets the user open a video or toggle selections. It uses the list, recycler view, edit-mode
 * flag, paging fields and app handle inherited from BaseDvrListFragment, and it fills pathEntities
 * from app.getVideoList() when the view is created. loadList registers a LoadCallback with app
 * and, when autoLoad is set, asks app for entries starting at startIndex; each completed batch
 * adds 10 to startIndex. The click handlers treat positions as one-based and subtract one before
 * indexing pathEntities.
 */
package com.zalvenix.wificam.live;

import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.flyaudio.xrecyclerview.XRecyclerView;
import com.zalvenix.tf023.R;
import com.zalvenix.wificam.VideoPlayerActivity;
import com.zalvenix.wificam.entity.PathEntity;
import com.zalvenix.wificam.listener.DvrListListener;
import com.zalvenix.wificam.listener.ItemClickListener;
import com.zalvenix.wificam.listener.LoadCallback;

import java.io.Serializable;

/**
 * 描述：正常模式的视频页面
 */

public class NormalVideoFragment extends BaseDvrListFragment {

    /**
     * Created in initViews; refreshAdapter skips notifying while it is still null.
     */
    private VideoGridAdapter adapter;

    /**
     * Takes whatever list app.getVideoList() returns, then refreshes; the refresh notifies only
     * once app reports the file list ready.
     */
    private void loadData() {
        pathEntities = app.getVideoList();


        refreshAdapter();
    }

    /**
     * The adapter must exist before it is attached and before setItemListener is called on it, and
     * the fragment serves as both the loading listener and the item click listener.
     */
    private void initViews(View view) {
        recyclerView = (XRecyclerView) view.findViewById(R.id.recy_normal_video);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        adapter = new VideoGridAdapter();
        recyclerView.setAdapter(adapter);

        recyclerView.setLoadingListener(this);
        adapter.setItemListener(this);

        // Load-more starts disabled here, and nothing in this class turns it back on.
        recyclerView.setLoadingMoreEnabled(false);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        Log.i("NormalVideoFragment", "initUI: ");
        View rootV = inflater.inflate(R.layout.fragment_normal_video, container, false);

        // Views are wired before loadData, since refreshAdapter notifies the adapter that
        // initViews creates.
        initViews(rootV);

        loadData();

        return rootV;
    }

    /**
     * Reads the enclosing fragment's pathEntities directly, so its count and items follow whatever
     * list that field holds when the recycler asks. pathEntities must be non-null by then.
     */
    private class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.VideoViewHolder> {

        private ItemClickListener itemListener;

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            //绑定单项item数据，给view赋值
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            return pathEntities.size();
        }

        /**
         * 绑定单项item数据，给view赋值
         */
        public void bindItem(final VideoViewHolder holder, int position) {
            // Each bind resets the title, the thumbnail, the checked or unchecked mark and the
            // mark's visibility, which is why a toggle only needs refreshAdapter to show.
            holder.timeText.setText(pathEntities.get(position).getTitle());

            // Picasso resizes the thumbnail to 300x200 before putting it into the ImageView.
            Picasso.with(context).load(pathEntities.get(position).getThunbPath())
                    .resize(300,200)
                    .into(holder.thumbImage);

            if (pathEntities.get(position).isSelected()) {
                holder.selectIcon.setBackgroundResource(R.mipmap.gou_d);
            } else {
                holder.selectIcon.setBackgroundResource(R.mipmap.gou_u);
            }

            // Outside edit mode the mark is GONE, so it takes no layout space.
            if (editMode) {
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectIcon.setVisibility(View.GONE);
            }

            // Listeners are attached on each bind, and only if itemListener is already set at that
            // time.
            if (itemListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the holder's layout position at click time, because the position
                        // captured at bind can be stale after the list changes.
                        int position = holder.getLayoutPosition();
                        itemListener.onItemClick(holder.itemView, position);
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = holder.getLayoutPosition();
                        itemListener.onItemLongClick(holder.itemView, position);
                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });
            }
        }

        public void setItemListener(ItemClickListener listener) {
            itemListener = listener;
        }

        /**
         * 创建一个itemView并返回其ViewHolder
         */
        public VideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            // Inflates item_video without attaching it to parent; RecyclerView attaches the view
            // itself.
            return new VideoViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_video, parent, false));
        }

        class VideoViewHolder extends RecyclerView.ViewHolder {

            TextView timeText;

            ImageView thumbImage;

            ImageView selectIcon;

            public VideoViewHolder(View itemView) {
                super(itemView);

                timeText = (TextView) itemView.findViewById(R.id.tv_video_time);
                selectIcon = (ImageView) itemView.findViewById(R.id.iv_video_selected);
                thumbImage = (ImageView) itemView.findViewById(R.id.img);
            }
        }

    }


    /**
     * Valid positions are 1 through size. With size 5, position 3 maps to index 2, while 0 or 6
     * does nothing. Outside edit mode it opens VideoPlayerActivity with the whole app video list,
     * a page tag and the zero-based index. In edit mode it toggles that entry's selection and
     * redraws.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (position < 1 || position > pathEntities.size()) {
            return;
        }

        if (!editMode) {
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            Bundle bundle = new Bundle();
            // Sends app.getVideoList() rather than pathEntities; the cast needs the returned list
            // object to be Serializable at runtime.
            bundle.putSerializable("datas", (Serializable) app.getVideoList());
            intent.putExtra("page", "dvr_video_player_activity");
            intent.putExtra("position", position - 1);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            PathEntity pathEntity = pathEntities.get(position - 1);
            pathEntity.setSelected(!pathEntity.isSelected());
            refreshAdapter();
        }

    }

    /**
     * Registers a new callback with app on each call; autoLoad decides whether a request is sent
     * right away.
     */
    @Override
    public void loadList(final DvrListListener listener) {

        Log.e("NormalVideoFragment", "onDvrListLisener: " + listener);

        app.setVideoCallback(new LoadCallback() {
            @Override
            public void onLoadComplete() {
                // The listener may be null, in which case only the recycler state and startIndex
                // change.
                if (listener != null) {
                    listener.onListReady();
                }
                Log.e("NormalVideoFragment", "noMoreData: " + noMoreData);
                // Until onNoMoreData has set noMoreData, only loadMoreComplete runs; after that
                // only noMoreLoading runs.
                if (!noMoreData) {
                    recyclerView.loadMoreComplete();
                } else {
                    recyclerView.noMoreLoading();
                }
                // Advances by 10 after every completed batch, even after noMoreData is set: 0,
                // then 10, then 20.
                startIndex += 10;
            }

            @Override
            public void onNoMoreData() {

                // Only sets the flag; the recycler state changes on the next onLoadComplete.
                noMoreData = true;
            }
        });

        if (autoLoad) {
            Log.i("NormalVideoFragment", "loadList: startIndex = " + startIndex);
            // Requests the "normal" list from startIndex, for example 20 after two completed
            // batches that started at 0.
            app.sendCommand("normal", startIndex);
        }
    }

    /**
     * Does nothing until app reports the file list ready and the adapter exists, so earlier calls
     * from loadData or toggles show only at a later refresh.
     */
    public void refreshAdapter() {
        if (app.isFileListReady() && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void decrementStartIndex() {
        // Steps the page start back by one with no lower bound check.
        startIndex--;
    }


    /**
     * Clears every flag but, unlike selectAll, does not redraw; the caller has to call
     * refreshAdapter or setSelectMode for the marks to update.
     */
    public void deselectAll() {
        for (PathEntity entity : pathEntities) {
            entity.setSelected(false);
        }
    }

    public void selectAll() {
        for (PathEntity entity : pathEntities) {
            entity.setSelected(true);
        }
        refreshAdapter();
    }

    /**
     * Acts only outside edit mode and with a selectionListener set. After the same 1-through-size
     * check as onItemClick, it asks the host to enter select mode and toggles the entry at
     * position - 1. In edit mode a long press does nothing.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        if (!editMode && selectionListener != null) {
            if (position < 1 || position > pathEntities.size()) {
                return;
            }

            selectionListener.enterSelectMode();
            PathEntity pathEntity = pathEntities.get(position - 1);
            pathEntity.setSelected(!pathEntity.isSelected());
            refreshAdapter();
        }

    }

    /**
     * Stores the inherited flag and redraws, so every mark is shown or hidden on the next bind.
     */
    public void setSelectMode(boolean editMode) {
        this.editMode = editMode;
        refreshAdapter();
    }
}
