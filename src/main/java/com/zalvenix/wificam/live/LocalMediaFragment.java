/*
 * Hosts a two-page pager, with videos at index 0 and photos at index 1, a line that slides under
 * the chosen tab, and one select mode that the toolbar, the tabs and long presses in either page
 * all drive. updateUi is where select mode reaches the label, the control bar and the current
 * page, and it clears that page's selections each time. Deleting takes two steps: deleteSelected
 * gathers the current page's selected entries and shows a confirm dialog, and confirming runs
 * deleteNextFile, which removes the files one by one and then leaves select mode. Bus events 772
 * and 771 refresh the photo and video grids on the main thread.
 */
package com.zalvenix.wificam.live;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.adapter.FragmentListAdapter;
import com.zalvenix.wificam.entity.PathEntity;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.listener.SelectModeListener;
import com.zalvenix.wificam.utils.ToastUtils;
import com.zalvenix.wificam.widget.HintDialog;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地媒体 Fragment
 * 管理本地视频和照片的浏览与管理
 */
public class LocalMediaFragment extends BaseFragment 
        implements View.OnClickListener, SelectModeListener {

    private LinearLayout backButtonLayout, selectButtonLayout;
    private LinearLayout controlLayout;
    private LinearLayout allSelectLayout, deleteLayout;
    private TextView videoTab, photoTab;
    private TextView selectText;
    private ImageView tabLineImage;
    private ViewPager viewPager;
    private FragmentListAdapter pagerAdapter;
    /**
     * Filled in setupViewPager with the video page first, so pager index 0 is videos and 1 is
     * photos, matching currentTab and the cases in updateUi, selectAllCurrent and deleteSelected.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private LocalVideoFragment videoFragment;
    private LocalPhotoFragment photoFragment;

    /**
     * Shared select-mode flag; the pages see its value only when updateUi passes it on.
     */
    private boolean selectMode;
    /**
     * Pager index of the visible page, kept in step by the page-change listener.
     */
    private int currentTab = 0;
    /**
     * Pixel width of one tab and of the tab line, set to half the screen width in
     * initTabLineWidth.
     */
    private int tabWidth = 0;
    /**
     * Kind of entry being deleted: 1 for videos, 2 for photos, chosen from currentTab in
     * deleteSelected and read by collectSelected.
     */
    private int pendingType = 0;

    private HintDialog deleteDialog;
    /**
     * Work queue for deleteNextFile, cleared and refilled on each delete request and emptied from
     * the front as files are handled.
     */
    private List<PathEntity> selectedItems = new ArrayList<>();

    /**
     * Animates from the line's present position, so an interrupted slide carries on from where it
     * stopped; with a 1080 px screen tabWidth is 540, and index 1 with offset 0 targets 540 px.
     */
    private void moveTabLine(int targetTabIndex, float offset) {
        float currentX = tabLineImage.getTranslationX();
        float targetX = tabWidth * targetTabIndex + offset;
        ObjectAnimator animator = ObjectAnimator.ofFloat(tabLineImage, "translationX", currentX, targetX);
        animator.setDuration(200);
        animator.start();
    }

    private void setClickListeners() {
        backButtonLayout.setOnClickListener(this);
        selectButtonLayout.setOnClickListener(this);
        videoTab.setOnClickListener(this);
        photoTab.setOnClickListener(this);
        allSelectLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
    }

    private void initTabLineWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Needs an attached activity, which holds when this is called from onCreateView.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        ViewGroup.LayoutParams layoutParams = tabLineImage.getLayoutParams();
        // Integer division drops an odd pixel: a 1081 px screen gives 540 px.
        layoutParams.width = screenWidth / 2;
        tabLineImage.setLayoutParams(layoutParams);
        tabWidth = layoutParams.width;
    }

    private void setupViewPager() {
        selectMode = false;
        videoFragment = new LocalVideoFragment();
        photoFragment = new LocalPhotoFragment();
        videoFragment.setListener(this);
        photoFragment.setListener(this);
        fragments.add(videoFragment);
        fragments.add(photoFragment);
        pagerAdapter = new FragmentListAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // With only two pages this limit keeps both pages' views held when off screen instead of
        // destroyed.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // currentTab changes before the line moves and before any later updateUi, which
                // acts on whichever page it names.
                currentTab = position;
                LocalMediaFragment.this.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 页面滑动归位时退出选择模式
                if (selectMode && state == ViewPager.SCROLL_STATE_SETTLING) {
                    selectMode = false;
                    updateUi();
                }
            }
        });
    }

    private void createDialog(Context context) {
        deleteDialog = new HintDialog(context);
        deleteDialog.setListener(new HintDialog.ButtonListener() {
            @Override
            public void onConfirm() {
                // Deletion starts only here; cancelling leaves the selections and select mode as
                // they were.
                deleteDialog.dismiss();
                deleteNextFile();
                selectMode = false;
                updateUi();
            }

            @Override
            public void onCancel() {
                deleteDialog.dismiss();
            }
        });
    }

    private void bindViews(View rootView) {
        backButtonLayout = rootView.findViewById(R.id.btn_local_photos_goback);
        selectButtonLayout = rootView.findViewById(R.id.btn_local_select);
        videoTab = rootView.findViewById(R.id.btn_local_video);
        photoTab = rootView.findViewById(R.id.btn_local_photo);
        allSelectLayout = rootView.findViewById(R.id.btn_local_photos_all_select);
        deleteLayout = rootView.findViewById(R.id.btn_local_photos_delete);
        tabLineImage = rootView.findViewById(R.id.img_line_tab_local);
        selectText = rootView.findViewById(R.id.tv_local_select);
        controlLayout = rootView.findViewById(R.id.layout_local_photos_control);
        viewPager = rootView.findViewById(R.id.local_photos_page);
    }

    /**
     * Only a real change leaves select mode, and it does so before setCurrentItem, so updateUi
     * clears the page being left while currentTab still names it; setCurrentItem then fires
     * onPageSelected, which updates currentTab and slides the line.
     */
    private void switchTab(int targetTabIndex) {
        if (currentTab != targetTabIndex) {
            selectMode = false;
            updateUi();
            viewPager.setCurrentItem(targetTabIndex);
        }
    }

    /**
     * Type 1 reads the app's video list and type 2 its photo list; any other value leaves
     * selectedItems empty after the clear.
     */
    private void collectSelected(int deleteType) {
        selectedItems.clear();
        PathEntity item;
        List<PathEntity> itemList;
        switch (deleteType) {
            case 1:
                itemList = app.getLocalVideoList();
                for (int i = 0; i < itemList.size(); ++i) {
                    item = itemList.get(i);
                    if (item.isSelected()) {
                        selectedItems.add(item);
                    }
                }
                break;
            case 2:
                itemList = app.getLocalPhotoList();
                for (int i = 0; i < itemList.size(); ++i) {
                    item = itemList.get(i);
                    if (item.isSelected()) {
                        selectedItems.add(item);
                    }
                }
                break;
        }
    }

    private void onPageSelected(int position) {
        moveTabLine(position, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("LocalPhotosFragment", "onCreateView: ");
        // Views are bound before listeners and the line width are set, and the pager and dialog
        // are built before events are subscribed.
        View view = inflater.inflate(R.layout.fragment_local_photos, container, false);
        bindViews(view);
        setClickListeners();
        initTabLineWidth();
        setupViewPager();
        setupDialog();
        subscribeEvents();
        return view;
    }

    public void updateUi() {
        if (selectMode) {
            selectText.setText(getString(R.string.cancel));
            controlLayout.setVisibility(View.VISIBLE);
        } else {
            selectText.setText(getString(R.string.select));
            controlLayout.setVisibility(View.GONE);
        }
        // Only the visible page is touched: its flags are cleared and select mode handed over, and
        // its setSelectMode refreshes the grid, which also shows any entries just deleted;
        // entering select mode therefore starts with nothing selected.
        switch (currentTab) {
            case 0:
                videoFragment.clearSelection();
                videoFragment.setSelectMode(selectMode);
                break;
            case 1:
                photoFragment.clearSelection();
                photoFragment.setSelectMode(selectMode);
                break;
        }
    }

    public boolean isDialogShowing() {
        // False before onCreateView has built the dialog.
        return deleteDialog == null ? false : deleteDialog.isShowing();
    }

    public void dismissDialog() {
        // Expects onCreateView to have built the dialog.
        if (deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        // Sets only the flag; the label, control bar and pages follow once updateUi runs.
        this.selectMode = selectMode;
    }

    @Override
    public void enterSelectMode() {
        // A no-op while already selecting, so the current picks are not cleared a second time.
        if (!selectMode) {
            selectMode = true;
            updateUi();
        }
    }

    private void setupDialog() {
        createDialog(context);
    }

    private void subscribeEvents() {
        // The Boolean payload is not read; observeOn moves each refresh onto the main thread,
        // where adapters may be touched, and each subscription is registered through
        // addDisposable.
        addDisposable(EventBus.getInstance().observe(772, Boolean.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean value) {
                                if (photoFragment != null) {
                                    photoFragment.notifyDataChanged();
                                }
                            }
                        })
        );
        addDisposable(EventBus.getInstance().observe(771, Boolean.class)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean value) {
                                if (videoFragment != null) {
                                    videoFragment.notifyDataChanged();
                                }
                            }
                        })
        );
    }

    private void selectAllCurrent() {
        switch (currentTab) {
            case 0:
                videoFragment.selectAll();
                break;
            case 1:
                photoFragment.selectAll();
                break;
        }
    }

    private void deleteSelected() {
        // Nothing happens if the dialog was never built.
        if (deleteDialog != null) {
            switch (currentTab) {
                case 0:
                    // Page 0 maps to type 1 (videos) and page 1 to type 2 (photos), and the dialog
                    // text is set to match.
                    pendingType = 1;
                    deleteDialog.setConfirmText(getString(R.string.delect_selected_video));
                    break;
                case 1:
                    pendingType = 2;
                    deleteDialog.setConfirmText(getString(R.string.delect_selected_photo));
                    break;
            }
            collectSelected(pendingType);
            // With nothing selected a toast replaces the dialog, so confirm is never reached from
            // here with an empty queue.
            if (selectedItems.size() == 0) {
                ToastUtils.showToast(context, getString(R.string.net_select_file), 2000);
            } else {
                deleteDialog.show();
            }
        }
    }

    // 依次删除选中的文件，全部处理完后退出选择模式
    private void deleteNextFile() {
        if (selectedItems == null) {
            return;
        }
        if (selectedItems.size() == 0) {
            // Reached after the last entry; leaving select mode through updateUi also refreshes
            // the current grid.
            selectMode = false;
            updateUi();
            return;
        }
        // Each call takes the head of the queue and every branch removes it before recursing, so
        // each entry is handled once and the depth equals the number of entries; three entries
        // give four calls, the last finding the queue empty.
        PathEntity item = selectedItems.get(0);
        String path_M = item.getFilepath_M();
        Log.i("LocalPhotosFragment", "deleteSelectLocalFile: " + path_M);
        File file = new File(path_M);
        if (file.exists()) {
            boolean isDelete = file.delete();
            if (isDelete) {
                // 路径含 PHO 的为照片，否则为视频
                if (path_M.contains("PHO") || path_M.contains("PHO".toLowerCase())) {
                    app.removeLocalPhoto(item);
                } else {
                    app.removeLocalVideo(item);
                }
                selectedItems.remove(0);
                deleteNextFile();
            } else {
                // A failed delete drops the entry from the queue only, so it stays in the app's
                // list and in the grid.
                ToastUtils.showToast(context, getString(R.string.delect_fail), 2000);
                selectedItems.remove(0);
                deleteNextFile();
            }
        } else {
            ToastUtils.showToast(context, getString(R.string.no_file), 2000);
            // The file is gone already, so its entry leaves the repository as after a delete.
            if (path_M.contains("PHO") || path_M.contains("PHO".toLowerCase())) {
                app.removeLocalPhoto(item);
            } else {
                app.removeLocalVideo(item);
            }
            selectedItems.remove(0);
            deleteNextFile();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_local_photos_goback:
                // Back closes the whole host activity.
                getActivity().finish();
                break;
            case R.id.btn_local_select:
                // Flips select mode; updateUi clears the current page's selections both on
                // entering and on leaving.
                selectMode = selectMode ? false : true;
                updateUi();
                break;
            case R.id.btn_local_photos_all_select:
                selectAllCurrent();
                break;
            case R.id.btn_local_photos_delete:
                deleteSelected();
                break;
            case R.id.btn_local_video:
                switchTab(0);
                break;
            case R.id.btn_local_photo:
                switchTab(1);
                break;
        }
    }
}
