/*
 * Shows the app's local video list as a two-column grid, one page of the parent pager. Outside
 * select mode a tap opens the video player at that index; inside it a tap toggles the entry's
 * selection. A long press asks the listener to start select mode and marks the pressed entry. The
 * parent controls select mode and bulk selection through setSelectMode, clearSelection and
 * selectAll, and the inner adapter reads items and selectMode from this fragment on every bind,
 * adding a marker for event videos.
 */
package com.zalvenix.wificam.live;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalvenix.tf023.R;
import com.zalvenix.wificam.VideoPlayerActivity;
import com.zalvenix.wificam.entity.PathEntity;
import com.zalvenix.wificam.listener.ItemClickListener;
import com.zalvenix.wificam.listener.SelectModeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地视频 Fragment
 */
public class LocalVideoFragment extends BaseFragment
        implements ItemClickListener {

    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    /**
     * Replaced by the app's video list in loadVideos; the adapter reads this field each time, so
     * the swap needs no new adapter.
     */
    private List<PathEntity> items = new ArrayList<>();

    private boolean selectMode;
    /**
     * Set by the parent; long presses do nothing while it is null.
     */
    private SelectModeListener listener;

    private void loadVideos() {
        selectMode = false;
        // Runs after the adapter is attached; getItemCount reads this field, so the next layout
        // picks up the new list.
        items = app.getLocalVideoList();
    }

    private void initViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.recy_local_video);
        // 显示为两列网格
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        adapter = new VideoAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_local_video, container, false);
        initViews(view);
        loadVideos();
        return view;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Drops stale positions, such as the -1 that getLayoutPosition reports for a row no longer
        // laid out.
        if (position < 0 || position >= items.size()) {
            return;
        }
        if (!selectMode) {
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra("page", "local_video_player_activity");
            // The index sent is a position in items.
            intent.putExtra("position", position);
            startActivity(intent);
        } else {
            PathEntity item = items.get(position);
            // The flag lives on the entry itself, which the parent's collectSelected checks when
            // gathering videos to delete.
            item.setSelected(!item.isSelected());
            notifyDataChanged();
        }
    }

    public void setListener(SelectModeListener listener) {
        this.listener = listener;
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void clearSelection() {
        // Does not refresh the grid; the parent follows it with setSelectMode, which does.
        for (PathEntity item : items) {
            item.setSelected(false);
        }
    }

    /**
     * Marks every entry and then refreshes once; check icons appear only if select mode is on.
     */
    public void selectAll() {
        for (PathEntity item : items) {
            item.setSelected(true);
        }
        notifyDataChanged();
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // As for a tap, positions outside the list are ignored.
        if (position < 0 || position >= items.size()) {
            return;
        }
        if (!selectMode && listener != null) {
            // 长按进入选择模式并选中当前项
            listener.enterSelectMode();
            // When this page is current, enterSelectMode runs the parent's updateUi, which clears
            // every flag here and turns select mode on, so after this toggle the pressed entry is
            // the only one selected.
            PathEntity item = items.get(position);
            item.setSelected(!item.isSelected());
            notifyDataChanged();
        }
    }

    public void setSelectMode(boolean selectMode) {
        // Refreshes the grid so every row shows or hides its check icon together.
        this.selectMode = selectMode;
        notifyDataChanged();
    }

    /**
     * Binds rows from the fragment's items and selectMode fields and passes taps back through an
     * ItemClickListener, which the fragment sets to itself.
     */
    private class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

        private ItemClickListener listener;

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public VideoViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return new VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false));
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public void bindItem(final VideoViewHolder holder, int position) {
            holder.titleText.setText(items.get(position).getTitle());
            File thumbFile = new File(items.get(position).getThunbPath());
            // The thumbnail is loaded only when its file exists. Otherwise the image view is
            // cleared, so a recycled row shows no other item's thumbnail.
            if (thumbFile.exists()) {
                Glide.with(context).load(Uri.fromFile(thumbFile)).into(holder.thumbImage);
            } else {
                Glide.with(context).clear(holder.thumbImage);
            }
            // One of two backgrounds shows the selected state; the icon is visible only in select
            // mode.
            if (items.get(position).isSelected()) {
                holder.selectedIcon.setBackgroundResource(R.mipmap.gou_d);
            } else {
                holder.selectedIcon.setBackgroundResource(R.mipmap.gou_u);
            }
            if (selectMode) {
                holder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectedIcon.setVisibility(View.GONE);
            }
            // Set on every bind in both directions, so a recycled row never keeps the marker of a
            // previous event video.
            if (items.get(position).isEventVideo()) {
                holder.eventIcon.setVisibility(View.VISIBLE);
            } else {
                holder.eventIcon.setVisibility(View.GONE);
            }

            // Handlers are rebuilt on every bind and read getLayoutPosition at click time, so a
            // recycled or moved row reports its current position.
            if (listener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoAdapter.this.listener.onItemClick(holder.itemView, holder.getLayoutPosition());
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        VideoAdapter.this.listener.onItemLongClick(holder.itemView, holder.getLayoutPosition());
                        return true;
                    }
                });
            }
        }

        public void setListener(ItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * Unlike the photo holder it leaves the layout's play icon untouched, and it adds the
         * event marker.
         */
        class VideoViewHolder extends RecyclerView.ViewHolder {

            TextView titleText;
            ImageView selectedIcon;
            ImageView thumbImage;
            ImageView eventIcon;

            public VideoViewHolder(View root) {
                super(root);
                titleText = root.findViewById(R.id.tv_video_time);
                selectedIcon = root.findViewById(R.id.iv_video_selected);
                eventIcon = root.findViewById(R.id.iv_event);
                thumbImage = root.findViewById(R.id.img);
            }
        }
    }
}
