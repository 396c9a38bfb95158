/*
 * Shows the application's event video list in a two-column grid with the same cell, selection and
 * paging behavior as the photo list. Outside edit mode a tap opens VideoPlayerActivity with the
 * whole event list; in edit mode it toggles the tapped entity. Loading is tied to visibility:
 * building the view sets autoLoad and onPause clears it. loadList therefore sends an event command
 * for startIndex only between those two points, and the callback then advances startIndex by 10.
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
import com.zalvenix.wificam.listener.DvrListListener;
import com.zalvenix.wificam.listener.ItemClickListener;
import com.zalvenix.wificam.listener.LoadCallback;
import com.zalvenix.wificam.entity.PathEntity;

import java.io.Serializable;

public class EventVideoFragment extends BaseDvrListFragment {

    private VideoAdapter videoAdapter;


    private void loadVideos() {
        // Turns automatic loading on each time the view is built; onPause turns it off.
        autoLoad = true;
        // pathEntities now refers to the list the application returns, which the adapter binds
        // from.
        pathEntities = app.getEventVideoList();
        updateAdapter();
    }

    private void initRecyclerView(View view) {
        recyclerView = (XRecyclerView) view.findViewById(R.id.recy_event_video);
        // Two columns; this fragment also handles load-more and item taps.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        videoAdapter = new VideoAdapter();
        recyclerView.setAdapter(videoAdapter);
        recyclerView.setLoadingListener(this);
        videoAdapter.setItemListener(this);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        Log.i("EventVideoFragment", "initUI: ");
        View view = inflater.inflate(R.layout.fragment_event_video, container, false);
        initRecyclerView(view);
        loadVideos();
        return view;
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // Accepts positions 1 through size; with 4 videos, position 4 opens index 3 and position 0
        // is ignored.
        if (position < 1 || position > pathEntities.size()) {
            return;
        }
        if (!editMode) {
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            Bundle bundle = new Bundle();
            // The cast throws ClassCastException unless the list the application returns is
            // Serializable.
            bundle.putSerializable("datas", (Serializable) app.getEventVideoList());
            intent.putExtra("page", "dvr_video_player_activity");
            // The player gets the zero-based index into the list passed under datas.
            intent.putExtra("position", position - 1);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            PathEntity entity = pathEntities.get(position - 1);
            entity.setSelected(!entity.isSelected());
            updateAdapter();
        }
    }

    @Override
    public void loadList(final DvrListListener dvrListListener) {

        // Replaces any earlier event callback, so only the latest dvrListListener is notified.
        app.setEventCallback(new LoadCallback() {

            @Override
            public void onNoMoreData() {
                // Remains true until the view is created again.
                noMoreData = true;
            }

            @Override
            public void onLoadComplete() {
                if (dvrListListener != null) {
                    dvrListListener.onListReady();
                }
                // Ends the current load-more, either allowing another one or marking the list
                // finished.
                if (!noMoreData) {
                    recyclerView.loadMoreComplete();
                } else {
                    recyclerView.noMoreLoading();
                }
                // Items are requested in pages of 10
                startIndex += 10;
            }
        });


        // After onPause autoLoad is false, so only the callback is registered and no command goes
        // out.
        if (autoLoad) {
            Log.i("EventVideoFragment", "loadList: startIndex = " + startIndex);
            // After one completed load this sends startIndex 10.
            app.sendCommand("event", startIndex);
        }
    }

    /**
     * Uses the shared item_video layout but keeps no reference to its play icon.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        ImageView selectedIcon, thumbImage;

        public VideoViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tv_video_time);
            selectedIcon = (ImageView) itemView.findViewById(R.id.iv_video_selected);
            thumbImage = (ImageView) itemView.findViewById(R.id.img);
        }
    }

    /**
     * Binds from the fragment's pathEntities and editMode, so it must be notified after either one
     * changes.
     */
    private class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {

        private ItemClickListener itemListener;

        @Override
        public int getItemCount() {
            return pathEntities.size();
        }

        @Override
        public VideoViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final VideoViewHolder holder, final int position) {
            bindItem(holder, position);
        }

        public void bindItem(final VideoViewHolder holder, final int position) {

            holder.titleText.setText(pathEntities.get(position).getTitle());
            // Each thumbnail is resized to 300 by 200 pixels.
            Picasso.with(context)
                    .load(pathEntities.get(position).getThunbPath())
                    .resize(300, 200)
                    .into(holder.thumbImage);
            if (pathEntities.get(position).isSelected()) {
                holder.selectedIcon.setBackgroundResource(R.mipmap.gou_d);
            } else {
                holder.selectedIcon.setBackgroundResource(R.mipmap.gou_u);
            }

            // Update Edit Mode
            if (editMode) {
                holder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectedIcon.setVisibility(View.GONE);
            }

            // No tap handlers are set while the listener is null; initRecyclerView sets it first.
            if (itemListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the holder's current layout position rather than the position it
                        // was bound at.
                        int pos = holder.getLayoutPosition();
                        itemListener.onItemClick(holder.itemView, pos);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        int pos = holder.getLayoutPosition();
                        itemListener.onItemLongClick(holder.itemView, pos);
                        // Consuming the long press stops a tap from firing after it.
                        return true;
                    }
                });
            }

        }

        public void setItemListener(ItemClickListener listener) {
            this.itemListener = listener;
        }

        public VideoViewHolder inflateHolder(ViewGroup parent, int viewType) {
            return new VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false));
        }

    }

    public void updateAdapter() {
        // No notification is sent while the application's file list is not ready or the adapter is
        // unset.
        if (app.isFileListReady() && videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        }
    }

    public void rollbackStartIndex() {
        // Decrements by one; completed loads add 10.
        startIndex--;
    }

    public void clearSelection() {
        // Leaves the adapter un-notified, so ticks on screen stay until the next rebind.
        for (PathEntity entity : pathEntities) {
            entity.setSelected(false);
        }
    }

    public void selectAll() {
        for (PathEntity entity : pathEntities) {
            entity.setSelected(true);
        }
        updateAdapter();
    }

    @Override
    public void onItemLongClick(View itemView, int position) {
        // Ignored in edit mode, without a selection listener, or for an out-of-range position;
        // otherwise it enters select mode and toggles the pressed entity.
        if (editMode || selectionListener == null
                || position < 1
                || position > pathEntities.size()) {
            return;
        }
        selectionListener.enterSelectMode();
        PathEntity entity = pathEntities.get(position - 1);
        entity.setSelected(!entity.isSelected());
        updateAdapter();
    }

    public void setEditMode(boolean editMode) {
        // Rebinding makes the ticks visible or hidden on every shown cell.
        this.editMode = editMode;
        updateAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops loadList from sending commands until the view is built again.
        autoLoad = false;
    }
}
