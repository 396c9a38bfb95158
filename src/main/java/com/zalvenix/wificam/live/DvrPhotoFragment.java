/*
 * Shows the application's photo list in a two-column grid; each cell has a title, a Picasso
 * thumbnail and a tick shown only in edit mode. Taps reach onItemClick and onItemLongClick with a
 * position one above the list index. Outside edit mode a tap opens PhotoActivity; in edit mode it
 * toggles selection. loadList registers a completion callback with the application and, when
 * autoLoad is set, sends a photo command for startIndex; the callback advances startIndex by 10
 * and ends the recycler's loading state.
 */
package com.zalvenix.wificam.live;

import android.content.Intent;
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
import com.zalvenix.wificam.PhotoActivity;
import com.zalvenix.wificam.listener.DvrListListener;
import com.zalvenix.wificam.listener.ItemClickListener;
import com.zalvenix.wificam.listener.LoadCallback;
import com.zalvenix.wificam.entity.PathEntity;

public class DvrPhotoFragment extends BaseDvrListFragment {

    private PhotoAdapter photoAdapter;


    private void loadPhotos() {
        // pathEntities becomes the list object the application returns; the adapter reads this
        // field on every bind.
        pathEntities = app.getPhotoList();
        updateAdapter();
    }

    private void initRecyclerView(View view) {
        recyclerView = (XRecyclerView) view.findViewById(R.id.recy_dvr_photo);
        // Two columns; this fragment serves as both the load-more listener and the item click
        // listener.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        photoAdapter = new PhotoAdapter();
        recyclerView.setAdapter(photoAdapter);
        recyclerView.setLoadingListener(this);
        photoAdapter.setItemListener(this);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        Log.i("DvrPhotoFragment", "initUI: ");
        View view = inflater.inflate(R.layout.fragment_dvr_photo, container, false);
        initRecyclerView(view);

        // Runs before onCreateView resets the paging fields, which loadPhotos does not touch.
        loadPhotos();
        return view;
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // Positions 1 through size map to indexes 0 through size-1; with 5 photos, position 3 is
        // index 2 and positions 0 or 6 are ignored.
        if (position < 1 || position > pathEntities.size()) {
            return;
        }
        if (!editMode) {
            Intent intent = new Intent(context, PhotoActivity.class);
            intent.putExtra("page", "dvr_photo_browser_activity");
            // Only the zero-based index and a page key are passed.
            intent.putExtra("position", position - 1);
            startActivity(intent);
        } else {
            PathEntity entity = pathEntities.get(position - 1);
            entity.setSelected(!entity.isSelected());
            updateAdapter();
        }
    }

    @Override
    public void loadList(final DvrListListener dvrListListener) {
        // Each call replaces the application's photo callback, so only the latest dvrListListener
        // hears onListReady.
        app.setPhotoCallback(new LoadCallback() {

            @Override
            public void onNoMoreData() {
                Log.i("DvrPhotoFragment", "onComplete: noMoreData = " + noMoreData);
                // Stays true until onCreateView runs again.
                noMoreData = true;
            }

            @Override
            public void onLoadComplete() {
                if (dvrListListener != null) {
                    dvrListListener.onListReady();
                }
                // loadMoreComplete or noMoreLoading ends the current load, choosing by
                // whether more data remains.
                if (!noMoreData) {
                    recyclerView.loadMoreComplete();
                } else {
                    recyclerView.noMoreLoading();
                }
                // Items are requested in pages of 10
                startIndex += 10;
            }
        });
        // With autoLoad false only the callback is registered; this class changes autoLoad only
        // through setAutoLoad.
        if (autoLoad) {
            Log.i("DvrPhotoFragment", "loadList: startIndex = " + startIndex);
            // After two completed loads this sends startIndex 20.
            app.sendCommand("photo", startIndex);
        }
    }

    /**
     * Binds to the item_video layout shared with event videos and hides its play icon.
     */
    class PhotoViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        ImageView playIcon, selectedIcon, thumbImage;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tv_video_time);
            playIcon = (ImageView) itemView.findViewById(R.id.iv_video_play);
            selectedIcon = (ImageView) itemView.findViewById(R.id.iv_video_selected);
            thumbImage = (ImageView) itemView.findViewById(R.id.img);

            // 照片item的播放button隐藏
            playIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the fragment's pathEntities and editMode directly, so changes to either show only
     * after notifyDataSetChanged.
     */
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoViewHolder > {

        private ItemClickListener itemListener;

        @Override
        public int getItemCount() {
            return pathEntities.size();
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final PhotoViewHolder holder, final int position) {
            bindItem(holder, position);
        }

        public void bindItem(final PhotoViewHolder holder, final int position) {

            holder.titleText.setText(pathEntities.get(position).getTitle());
            // Thumbnails are resized to 300 by 200 pixels before display.
            Picasso.with(context)
                    .load(pathEntities.get(position).getThunbPath())
                    .resize(300, 200)
                    .into(holder.thumbImage);
            // The tick image follows the entity's selected flag even while the tick itself is
            // hidden.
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

            // Without a listener no tap handlers are attached; initRecyclerView sets the listener
            // before any bind.
            if (itemListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The layout position is read at tap time, so a recycled or moved holder
                        // reports where it is now.
                        int pos = holder.getLayoutPosition();
                        itemListener.onItemClick(holder.itemView, pos);
                    }
                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        int pos = holder.getLayoutPosition();
                        itemListener.onItemLongClick(holder.itemView, pos);
                        // Returning true consumes the long press, so no tap follows it.
                        return true;
                    }
                });
            }

        }

        public void setItemListener(ItemClickListener listener) {
            this.itemListener = listener;
        }

        public PhotoViewHolder inflateHolder(ViewGroup parent, int viewType) {
            return new PhotoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false));
        }

    }

    public void updateAdapter() {
        // Skipped while the application reports the file list as not ready, or before the adapter
        // exists; changes then appear on the next rebind.
        if (app.isFileListReady() && photoAdapter != null) {
            photoAdapter.notifyDataSetChanged();
        }
    }

    public void rollbackStartIndex() {
        // Moves back by one, while each completed load moves forward by 10.
        startIndex--;
    }

    public void clearSelection() {
        // Does not notify the adapter, so ticks already on screen remain until the next
        // updateAdapter.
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
        // Acts only outside edit mode and with a selection listener: it asks the listener to enter
        // select mode, then toggles the pressed item.
        if (editMode || selectionListener == null
                || position < 1 || position > pathEntities.size()) {
            return;
        }
        selectionListener.enterSelectMode();
        PathEntity entity = pathEntities.get(position - 1);
        entity.setSelected(!entity.isSelected());
        updateAdapter();
    }

    public void setEditMode(boolean editMode) {
        // Rebinding shows or hides the tick on every visible cell.
        this.editMode = editMode;
        updateAdapter();
    }


}
