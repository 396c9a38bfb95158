/*
 * Previews and picks a colour filter for a picture that may carry a text overlay. loadImage
 * decodes and crops the picture named by the incoming BeautyEntity into originalBitmap, draws the
 * text and applies the saved filter, and shows the result in filteredBitmap. setupList builds a
 * horizontal strip of twelve filters and highlights the saved one. Tapping an item maps the list
 * position through filterCodes and rebuilds filteredBitmap from originalBitmap, so filters never
 * stack. OK returns only the chosen filter code with result code 201, and cancel returns nothing.
 */
package com.zalvenix.wificam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.entity.BeautyEntity;
import com.zalvenix.wificam.listener.ItemClickListener;
import com.zalvenix.wificam.utils.ImageFilterUtils;

import java.io.File;

public class SpecialEffectsActivity extends BaseActivity implements View.OnClickListener, ItemClickListener {

    private ImageView cancelButton, okButton;
    private ImageView filterImage;
    private RecyclerView filterList;
    private FilterAdapter adapter;

    // 13 表示不加滤镜的原图
    private int filterState = 13;
    private BeautyEntity beautyEntity;
    private Bitmap originalBitmap, filteredBitmap;
    /**
     * Maps list positions to filter codes, in the same order as the adapter's iconIds and names;
     * position 0 is the unfiltered picture, so position 2, for example, selects code 16.
     */
    private int[] filterCodes = {13, 0, 16, 2, 20, 12, 3, 4, 8, 10, 11, 1};

    /**
     * True only when loadImage drew the text straight onto originalBitmap with no filter;
     * onItemClick then does not draw the text a second time.
     */
    private boolean textApplied = false;

    @Override
    protected void onInit() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_effects);
        pageName = "special_effrcts_page";
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViews();
        bindListeners();
        loadImage();
        // Must follow loadImage, which sets filterState from the entity that setupList searches
        // for.
        setupList();
    }

    private void findViews() {
        cancelButton = (ImageView) findViewById(R.id.btn_special_effects_cancel);
        okButton = (ImageView) findViewById(R.id.btn_special_effects_ok);
        filterImage = (ImageView) findViewById(R.id.iv_filter);
        filterList = (RecyclerView) findViewById(R.id.rv_filter);
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    private void setupList() {
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        filterList.setLayoutManager(layoutManager);

        // If the saved code is not in filterCodes, the first item (the unfiltered picture) is
        // highlighted.
        int savedPosition = 0;
        for (int i = 0; i < filterCodes.length; i++) {
            if (filterState == filterCodes[i]) {
                savedPosition = i;
                break;
            }
        }
        adapter = new FilterAdapter(this, savedPosition);
        // Set before setAdapter, so the first bindItem calls already see the listener and attach
        // click handlers.
        adapter.setOnFilterListener(this);
        filterList.setAdapter(adapter);
        filterList.setItemAnimator(new DefaultItemAnimator());
    }

    private void loadImage() {
        beautyEntity = (BeautyEntity) getIntent().getSerializableExtra("beautyEntity");
        if (beautyEntity == null) {
            beautyEntity = new BeautyEntity();
        }
        // Overwrites the field's default with the entity's saved filter before any drawing.
        filterState = beautyEntity.getFilterState();
        if (new File(beautyEntity.getBmpPath()).exists()) {
            originalBitmap = BitmapFactory.decodeFile(beautyEntity.getBmpPath());
            originalBitmap = ImageFilterUtils.cropBitmap(originalBitmap, beautyEntity.getClip_x(),
                    beautyEntity.getClip_y(), beautyEntity.getClip_width(), beautyEntity.getClip_height());
            // There are three orders. With no filter, the text goes onto originalBitmap and both
            // fields share one bitmap. When isLastText is true, the filter is applied first and
            // the text is drawn on top, leaving originalBitmap without text. Otherwise the text is
            // baked into originalBitmap before the filter.
            if (filterState == 13) {
                textApplied = true;
                originalBitmap = ImageFilterUtils.drawWrappedText(this,
                        originalBitmap, beautyEntity.getText(), beautyEntity.isBold(), beautyEntity.isShadow(),
                        beautyEntity.getTextSize(), beautyEntity.getTextColor(), beautyEntity.getTextLeft(),
                        beautyEntity.getTextTop(), beautyEntity.getTextWidth(), beautyEntity.getTextHeight(), beautyEntity.getMax());
                filteredBitmap = originalBitmap;
            } else if (beautyEntity.isLastText()) {
                filteredBitmap = ImageFilterUtils.applyFilter(originalBitmap, filterState);
                filteredBitmap = ImageFilterUtils.drawWrappedText(this,
                        filteredBitmap, beautyEntity.getText(), beautyEntity.isBold(), beautyEntity.isShadow(),
                        beautyEntity.getTextSize(), beautyEntity.getTextColor(), beautyEntity.getTextLeft(),
                        beautyEntity.getTextTop(), beautyEntity.getTextWidth(), beautyEntity.getTextHeight(), beautyEntity.getMax());
            } else {
                originalBitmap = ImageFilterUtils.drawWrappedText(this,
                        originalBitmap, beautyEntity.getText(), beautyEntity.isBold(), beautyEntity.isShadow(),
                        beautyEntity.getTextSize(), beautyEntity.getTextColor(), beautyEntity.getTextLeft(),
                        beautyEntity.getTextTop(), beautyEntity.getTextWidth(), beautyEntity.getTextHeight(), beautyEntity.getMax());
                filteredBitmap = ImageFilterUtils.applyFilter(originalBitmap, filterState);
            }
            filterImage.setImageBitmap(filteredBitmap);
        }
    }

    @Override
    public void onItemClick(View itemView, int position) {
        if (position < 0 || position >= filterCodes.length) {
            return;
        }
        // Nothing happens when the picture file was absent and no bitmap was loaded.
        if (filteredBitmap == null || originalBitmap == null)
            return;
        // Tapping the already active filter changes nothing.
        if (filterState == filterCodes[position]) {
            return;
        }

        filterState = filterCodes[position];
        if (filterState == 13) {
            // The unfiltered choice shows originalBitmap itself; the text is added on top only
            // when originalBitmap lacks it.
            filteredBitmap = originalBitmap;
            if (beautyEntity.isLastText() && !textApplied) {
                filteredBitmap = ImageFilterUtils.drawWrappedText(this,
                        filteredBitmap, beautyEntity.getText(), beautyEntity.isBold(), beautyEntity.isShadow(),
                        beautyEntity.getTextSize(), beautyEntity.getTextColor(), beautyEntity.getTextLeft(),
                        beautyEntity.getTextTop(), beautyEntity.getTextWidth(), beautyEntity.getTextHeight(), beautyEntity.getMax());
            }
        } else {
            // When originalBitmap lacks the text and isLastText is set, the text is redrawn after
            // each new filter so it stays above the filter output. Otherwise the text is already
            // inside originalBitmap and gets filtered along with it.
            if (beautyEntity.isLastText() && !textApplied) {
                filteredBitmap = ImageFilterUtils.applyFilter(originalBitmap, filterCodes[position]);
                filteredBitmap = ImageFilterUtils.drawWrappedText(this,
                        filteredBitmap, beautyEntity.getText(), beautyEntity.isBold(), beautyEntity.isShadow(),
                        beautyEntity.getTextSize(), beautyEntity.getTextColor(), beautyEntity.getTextLeft(),
                        beautyEntity.getTextTop(), beautyEntity.getTextWidth(), beautyEntity.getTextHeight(), beautyEntity.getMax());
            } else {
                filteredBitmap = ImageFilterUtils.applyFilter(originalBitmap, filterCodes[position]);
            }
        }
        filterImage.setImageBitmap(filteredBitmap);
    }

    @Override
    public void onItemLongClick(View itemView, int position) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_special_effects_cancel:
                finish();
                break;

            case R.id.btn_special_effects_ok:
                Intent intent = new Intent();
                // Only the code is returned; the caller re-renders from it.
                intent.putExtra("filter", true);
                intent.putExtra("filterState", filterState);
                setResult(201, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both bitmaps are recycled and cleared once the screen is gone.
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (filteredBitmap != null) {
            filteredBitmap.recycle();
            filteredBitmap = null;
        }
    }

    /**
     * Shows one icon and label per filter and highlights the item at selectedIndex.
     */
    private class FilterAdapter extends RecyclerView.Adapter {

        private Context context;
        private int selectedIndex;
        private ItemClickListener listener;

        /**
         * Parallel to names and to the activity's filterCodes; all three arrays have twelve
         * entries.
         */
        private int[] iconIds = new int[]{R.drawable.btn_special_effects_01, R.drawable.btn_special_lomo,
                R.drawable.btn_special_dipain, R.drawable.btn_special_huaijiu,
                R.drawable.btn_special_fugu, R.drawable.btn_spceial_yese,
                R.drawable.btn_special_gete, R.drawable.btn_special_ruihua,
                R.drawable.btn_special_lanman, R.drawable.btn_special_effects_10,
                R.drawable.btn_special_effects_11, R.drawable.btn_special_effects_12};
        /**
         * Built when the adapter is constructed, using the activity's strings.
         */
        private String[] names = new String[]{SpecialEffectsActivity.this.getString(R.string.original),
                SpecialEffectsActivity.this.getString(R.string.lomo),
                SpecialEffectsActivity.this.getString(R.string.anti_color),
                SpecialEffectsActivity.this.getString(R.string.nstalgia),
                SpecialEffectsActivity.this.getString(R.string.retro),
                SpecialEffectsActivity.this.getString(R.string.night),
                SpecialEffectsActivity.this.getString(R.string.gothic),
                SpecialEffectsActivity.this.getString(R.string.sharpen),
                SpecialEffectsActivity.this.getString(R.string.romantic),
                SpecialEffectsActivity.this.getString(R.string.spring),
                SpecialEffectsActivity.this.getString(R.string.dream),
                SpecialEffectsActivity.this.getString(R.string.monochrome)
        };

        public FilterAdapter(Context context, int selectedIndex) {
            this.context = context;
            this.selectedIndex = selectedIndex;
        }

        @Override
        public int getItemCount() {
            // The item count comes from names, so iconIds must be at least as long.
            return names.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return onCreateItem(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int idx) {
            bindItem((FilterViewHolder) viewHolder, idx);
        }

        public void bindItem(final FilterViewHolder holder, final int position) {
            holder.icon.setBackgroundResource(iconIds[position]);
            holder.label.setText(names[position]);
            // Reset first because holders are reused; otherwise a recycled view could stay
            // highlighted.
            holder.layout.setSelected(false);
            // Items bound while no listener is set get no click handler.
            if (listener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getLayoutPosition() gives the current position, unlike the captured position,
                        // which can go stale.
                        selectedIndex = holder.getLayoutPosition();
                        // Rebinds every item so the old highlight is cleared and the new one is
                        // set, then reports the tap to the activity.
                        notifyDataSetChanged();
                        listener.onItemClick(holder.itemView, holder.getLayoutPosition());
                    }
                });
            }
            if (selectedIndex == position) {
                holder.layout.setSelected(true);
            }
        }

        public void setOnFilterListener(ItemClickListener listener) {
            this.listener = listener;
        }

        public FilterViewHolder onCreateItem(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false);
            return new FilterViewHolder(view);
        }

        class FilterViewHolder extends RecyclerView.ViewHolder {

            LinearLayout layout;
            TextView label;
            ImageView icon;

            public FilterViewHolder(View itemView) {
                super(itemView);
                layout = (LinearLayout) itemView.findViewById(R.id.layout_filter_item);
                label = (TextView) itemView.findViewById(R.id.tv_filter_item);
                icon = (ImageView) itemView.findViewById(R.id.iv_filter_item);
            }
        }
    }
}
