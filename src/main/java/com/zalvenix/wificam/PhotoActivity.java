/*
 * Shows photos from one of two app-held lists in a swipeable carousel and lets the user delete,
 * edit or share the photo on screen. onCreate wires the views, dialogs and display helper, then
 * reads the "page" and "position" extras. The page name picks the list and the buttons, and
 * position is the starting index. From then on the carousel's page callback keeps position and the
 * title in step, and every action reads photoList.get(position). Edited images come back through
 * onActivityResult and a background task that finds the saved file in the list, while orientation
 * changes switch full screen on or off and hide or show the bars.
 */
package com.zalvenix.wificam;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.zalvenix.tf023.R;
import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.entity.PathEntity;
import com.zalvenix.wificam.utils.BitmapSaveUtil;
import com.zalvenix.wificam.utils.DisplayHelper;
import com.zalvenix.wificam.utils.StatusBarUtil;
import com.zalvenix.wificam.utils.ToastUtils;
import com.zalvenix.wificam.utils.VersionUtils;
import com.zalvenix.wificam.widget.CarouselView;
import com.zalvenix.wificam.widget.HintDialog;
import com.zalvenix.wificam.widget.ScaleView;
import com.zalvenix.wificam.widget.ShareDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 1.显示全屏的图片
 * 2.可以进行分享
 * 3.可以进行美化
 * 4.可以进行删除
 * 5.可以进行轮博
 */
public class PhotoActivity extends BaseActivity implements View.OnClickListener {

    private CarouselView carousel;
    private ImageView deleteButton, beautyButton;
    private LinearLayout backLayout;
    private ImageView shareButton;
    private TextView titleView;

    private RelativeLayout titleLayout;
    private LinearLayout topLayout, bottomLayout;

    /**
     * Holds whatever list object the app returns for the page. The size checks after
     * app.removeLocalPhoto and in the event 39 handler see a removal only if the app changes this
     * same list.
     */
    private List<PathEntity> photoList;
    /**
     * Index into photoList of the photo on screen. It is read from the intent with a default of 0,
     * then updated by onPageSelected and LoadBeautyTask.
     */
    private int position;

    private LayoutInflater inflater;
    private HintDialog deleteDialog;
    private ShareDialog shareDialog;
    private DisplayHelper displayHelper;
    /**
     * Records the layout last applied by setPortraitLayout. onKeyUp reads it so that Back in
     * landscape rotates to portrait instead of leaving the screen.
     */
    private boolean portrait = true;

    /**
     * Subscriptions are registered through addDisposable so their lifetime follows the base
     * activity's disposal. Each callback is delivered on the main-thread scheduler before it
     * touches views.
     */
    @Override
    protected void onInit() {
        // Event 39: when the list still has entries, scroll back to the current index, otherwise
        // close the screen.
        addDisposable(EventBus.getInstance().observe(39, Object.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object t) {
                if (photoList.size() != 0) {
                    carousel.scrollToItem(position);
                } else {
                    finish();
                }
            }
        }));
        // Events 43521, 35 and 22 close the screen only while it browses dvr photos; a local
        // browser stays open.
        addDisposable(EventBus.getInstance().observe(43521, Object.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object t) {
                if ("dvr_photo_browser_activity".equals(pageName)) {
                    finish();
                }
            }
        }));
        addDisposable(EventBus.getInstance().observe(35, Object.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object t) {
                if ("dvr_photo_browser_activity".equals(pageName)) {
                    finish();
                }
            }
        }));
        addDisposable(EventBus.getInstance().observe(22, Boolean.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) {
                if ("dvr_photo_browser_activity".equals(pageName)) {
                    finish();
                }
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, and 200 is the value the edit screen returns here. The
        // temporary and old bitmap files are removed in every such case, but the new file is
        // loaded only when the result marks it as edited.
        if (resultCode == 200) {
            BitmapSaveUtil.deleteFile(AppConfig.tempFilePath);
            BitmapSaveUtil.deleteFile(AppConfig.oldBmpFilePath);
            if (data.getBooleanExtra("isBeauty", false)) {
                String nowBitmapFilePath = data.getStringExtra("beautyUrl");
                // Runs off the main thread because it touches the file system and scans the whole
                // list.
                new LoadBeautyTask().execute(nowBitmapFilePath);
            }
        }
    }

    /**
     * doInBackground returns the first index whose path exactly equals the edited path. It returns
     * null when the file is missing or no entry matches, and onPostExecute then leaves the view
     * unchanged. Example: if the new path is the third entry, the result is 2 and position becomes
     * 2. onPostExecute runs on the main thread, so it can move the carousel and set the title.
     */
    private class LoadBeautyTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            String nowBitmapFilePath = params[0];
            File file = new File(nowBitmapFilePath);
            if (file.exists()) {
                // The photo is registered with the app before the scan, so the loop below can find
                // it if the app adds it to this same list.
                app.addLocalPhoto(nowBitmapFilePath);
                for (int i = 0; i < photoList.size(); i++) {
                    PathEntity photo = photoList.get(i);
                    if (photo.getFilepath_M().equals(nowBitmapFilePath)) {
                        return i;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer index) {
            if (index != null) {
                position = index;
                carousel.selectPage(position);
                titleView.setText(photoList.get(position).getFileFullName());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_photo_back:
                finish();
                break;
            case R.id.btn_file_delete:
                showDeleteDialog();
                break;
            case R.id.btn_file_beauty:
                // Opens the edit screen with the current file path. Its answer arrives in
                // onActivityResult, which loads any edited image.
                Intent beautyIntent = new Intent(PhotoActivity.this, BeautyActivity.class);
                String filepath = photoList.get(position).getFilepath_M();
                beautyIntent.putExtra("imageUrl", filepath);
                startActivityForResult(beautyIntent, 200);
                break;
            case R.id.btn_file_share:
                showShareDialog();
                break;
        }
    }

    /**
     * Built once in onCreate and reused. Each button dismisses the dialog before acting, so
     * deletePhoto runs with the dialog already closed.
     */
    private void initDeleteDialog(Context context) {
        deleteDialog = new HintDialog(context);
        deleteDialog.setConfirmText(getString(R.string.delect_cur_photo));
        deleteDialog.setListener(new HintDialog.ButtonListener() {
            @Override
            public void onConfirm() {
                deleteDialog.dismiss();
                deletePhoto();
            }

            @Override
            public void onCancel() {
                deleteDialog.dismiss();
            }
        });
    }

    private void initShareDialog(Context context) {
        shareDialog = new ShareDialog(context);
        // The callback names do not match their targets: onShareFriend calls the timeline share
        // and onShareWeixin calls the single-image share.
        shareDialog.setShareListener(new ShareDialog.ShareListener() {

            @Override
            public void onShareFriend() {
                shareDialog.dismiss();
                shareToWeixinTimeline();
            }

            @Override
            public void onShareWeixin() {
                shareDialog.dismiss();
                shareToWeixinFriend();
            }

            @Override
            public void onShareQq() {
                shareDialog.dismiss();
                shareToQq();
            }

            @Override
            public void onShareWeibo() {
                shareDialog.dismiss();
                shareToWeibo();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("PhotoActivity", "onConfigurationChanged: " + newConfig.orientation);
        System.gc();
        // Only portrait and landscape are handled. Any other orientation value leaves the layout
        // as it was.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitLayout(true);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setPortraitLayout(false);
        }
    }

    /**
     * Window attributes are fetched, changed and set back, since editing the copy alone has no
     * effect. Portrait clears FLAG_FULLSCREEN with a bit mask and shows the title, top and bottom
     * bars. Landscape sets the flag and hides them with GONE.
     */
    private void setPortraitLayout(boolean isPortrait) {
        Log.d("PhotoActivity", "portrait: " + isPortrait);
        portrait = isPortrait;
        if (isPortrait) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            titleLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attr);
            titleLayout.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters. findViews must come before the listeners and before readIntentParams,
        // which changes button visibility. readIntentParams must come before initCarousel, which
        // needs photoList and position.
        setContentView(R.layout.activity_photo);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.wifi_activity_color));
        // readIntentParams overwrites this value with the intent's "page" extra.
        pageName = "photo_browser_activity";
        findViews();
        bindClickListeners();
        initManagers();
        readIntentParams();
        initCarousel();
    }

    private void findViews() {
        backLayout = (LinearLayout) findViewById(R.id.btn_photo_back);
        deleteButton = (ImageView) findViewById(R.id.btn_file_delete);
        beautyButton = (ImageView) findViewById(R.id.btn_file_beauty);
        shareButton = (ImageView) findViewById(R.id.btn_file_share);
        titleView = (TextView) findViewById(R.id.tv_photo_title);
        titleLayout = (RelativeLayout) findViewById(R.id.layout_photo_title);
        topLayout = (LinearLayout) findViewById(R.id.layout_photo_top);
        bottomLayout = (LinearLayout) findViewById(R.id.layout_photo_bottom);
        carousel = (CarouselView) findViewById(R.id.carouselView);
    }

    private void bindClickListeners() {
        backLayout.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        beautyButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }


    private void initManagers() {
        displayHelper = DisplayHelper.getInstance(getApplicationContext());
        initDeleteDialog(this);
        initShareDialog(this);
    }

    /**
     * photoList is assigned only for these two page names. For dvr photos the edit and share
     * buttons are hidden, which leaves delete and back.
     */
    private void readIntentParams() {
        Intent intent = getIntent();
        pageName = intent.getStringExtra("page");
        position = intent.getIntExtra("position", 0);
        switch (pageName) {
            case "dvr_photo_browser_activity":
                photoList = app.getPhotoList();
                beautyButton.setVisibility(View.GONE);
                shareButton.setVisibility(View.GONE);
                break;
            case "local_photo_browser_activity":
                photoList = app.getLocalPhotoList();
                beautyButton.setVisibility(View.VISIBLE);
                shareButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void initCarousel() {
        inflater = LayoutInflater.from(this);
        carousel.setAdapter(new CarouselView.CarouselDataSource() {
            // Holds only the view from the most recent createPageView call.
            private ImageView photoView;

            @Override
            public View createPageView(int position) {
                // A new page view is inflated on every call, and the image loads into it
                // asynchronously.
                View view = inflater.inflate(R.layout.item, null);
                photoView = (ScaleView) view.findViewById(R.id.photo_image);
                switch (pageName) {
                    // Dvr photos load from the path string with the loader's default caching.
                    case "dvr_photo_browser_activity":
                        String filepath_M = photoList.get(position).getFilepath_M();
                        Picasso.with(PhotoActivity.this)
                                .load(filepath_M)
                                .into(photoView);
                        break;
                    case "local_photo_browser_activity":
                        // Local files are loaded with MemoryPolicy.NO_CACHE, so an edited file with the same
                        // path shows its new content. A missing file leaves the page without an
                        // image.
                        File file = new File(photoList.get(position).getFilepath_M());
                        if (file.exists()) {
                            Picasso.with(PhotoActivity.this)
                                    .load(file)
                                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                                    .into(photoView);
                        }
                        break;
                }
                return view;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public int getCount() {
                return photoList.size();
            }

            @Override
            public void onPageSelected(int page) {
                // Guards against a page index beyond the list, for example after the last photo
                // was removed. Such a page leaves position and the title unchanged.
                if (page < photoList.size()) {
                    position = page;
                    titleView.setText(photoList.get(position).getFileFullName());
                }
            }
        });
        // Starts the carousel at the index from the intent.
        carousel.setCurrentPage(position);
    }

    /**
     * Dvr photos are deleted through a device-side path built from the file name. For example,
     * ".../abc/IMG_001.JPG" becomes "/PHO/M_Photo/IMG_001.JPG". Local photos are deleted from disk
     * first, and only on success are they removed from the list.
     */
    private void deletePhoto() {
        if ("dvr_photo_browser_activity".equals(pageName)) {
            // Example trace: for ".../abc/IMG_001.JPG", lastIndexOf gives the last '/', and the
            // substring after it is "IMG_001.JPG". With no '/' at all, the index is -1 and the
            // whole string is kept. This branch does not itself change photoList or the carousel.
            String filepath_M = photoList.get(position).getFilepath_M();
            int i = filepath_M.lastIndexOf('/');
            filepath_M = "/PHO/M_Photo/" + filepath_M.substring(i + 1);
            app.deleteRemoteFile(filepath_M);
        } else {
            PathEntity photo = photoList.get(position);
            String photoLocalPath = photo.getFilepath_M();
            File file = new File(photoLocalPath);
            // delete() runs only when the file exists. If either check fails, nothing else changes
            // and no message is shown.
            if (file.exists() && file.delete()) {
                app.removeLocalPhoto(photo);
                // After the removal the same index holds the next photo, so scrolling there shows
                // it.
                carousel.scrollToItem(position);
                if (photoList.size() == 0) {
                    finish();
                }
            }
        }
    }

    private void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.show();
        }
    }

    private void shareToWeixinTimeline() {
        // All four share methods follow the same steps: check that the target app is installed,
        // disconnect when connected, show a toast, then start the target with the current file as
        // EXTRA_STREAM.
        if (!isWeixinInstalled()) {
            ToastUtils.showToastById(getApplicationContext(), R.string.not_install_weixin, 2000);
        } else {
            if (app.isConnected()) {
                app.disconnect();
            }
            ToastUtils.showToastById(getApplicationContext(), R.string.opening_weixin, 1000);
            Intent localIntent = new Intent();
            ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            localIntent.setComponent(componentName);
            localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            localIntent.setType("image/*");
            // The URI is also placed in a list so that it can be sent as a stream list to older
            // target versions.
            ArrayList<Parcelable> imageUris = new ArrayList<>();
            File file = new File(photoList.get(position).getFilepath_M());
            Uri uri = null;
            // If building the URI throws, the list stays empty and uri stays null, and the intent
            // is still started.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = BitmapSaveUtil.getUriForFile(this, file);
                } else {
                    uri = Uri.fromFile(file);
                }
                imageUris.add(uri);
            } catch (Exception e) {
            }
            // older WeChat versions receive the image as a list of streams
            if (VersionUtils.getPackageVersionCode(context, "com.tencent.mm") < 1380) {
                localIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                localIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            } else {
                localIntent.setAction(Intent.ACTION_SEND);
                localIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            startActivity(localIntent);
        }
    }

    private void shareToWeixinFriend() {
        if (!isWeixinInstalled()) {
            ToastUtils.showToastById(getApplicationContext(), R.string.not_install_weixin, 2000);
        } else {
            if (app.isConnected()) {
                app.disconnect();
            }
            ToastUtils.showToastById(getApplicationContext(), R.string.opening_weixin, 1000);
            Intent localIntent = new Intent();
            // Unlike the timeline share, this always sends one stream with ACTION_SEND, whatever
            // the installed version.
            ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            localIntent.setComponent(componentName);
            localIntent.setAction(Intent.ACTION_SEND);
            localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            localIntent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File file = new File(photoList.get(position).getFilepath_M());
                Uri uri = BitmapSaveUtil.getUriForFile(this, file);
                localIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                localIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photoList.get(position).getFilepath_M())));
            }
            startActivity(localIntent);
        }
    }

    private void shareToQq() {
        if (!isQqInstalled()) {
            ToastUtils.showToastById(getApplicationContext(), R.string.not_install_qq, 2000);
        } else {
            if (app.isConnected()) {
                app.disconnect();
            }
            ToastUtils.showToastById(getApplicationContext(), R.string.opening_qq, 1000);
            Intent intent = new Intent();
            ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            intent.setComponent(comp);
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File file = new File(photoList.get(position).getFilepath_M());
                // Only read permission is granted here, and only on the N and later path, where a
                // content URI is used.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri shareImageUri = BitmapSaveUtil.getUriForFile(context, file);
                intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photoList.get(position).getFilepath_M())));
            }
            // NEW_TASK makes the target start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void shareToWeibo() {
        if (!isWeiboInstalled()) {
            ToastUtils.showToastById(getApplicationContext(), R.string.not_install_weibo, 2000);
        } else {
            if (app.isConnected()) {
                app.disconnect();
            }
            ToastUtils.showToastById(getApplicationContext(), R.string.opening_weibo, 1000);
            Intent intent = new Intent();
            // Sets only the package and not a component, so the system resolves a matching
            // ACTION_SEND activity inside that package.
            intent.setPackage("com.sina.weibo");
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File file = new File(photoList.get(position).getFilepath_M());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri shareImageUri = BitmapSaveUtil.getUriForFile(context, file);
                intent.putExtra(Intent.EXTRA_STREAM, shareImageUri);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(photoList.get(position).getFilepath_M())));
            }
            startActivity(intent);
        }
    }

    private void showShareDialog() {
        if (shareDialog != null) {
            shareDialog.show();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back in landscape asks for sensor portrait and consumes the key. The screen closes only
        // on a Back pressed in portrait.
        if (keyCode == KeyEvent.KEYCODE_BACK && !portrait) {
            displayHelper.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("PhotoActivity", "onStart: ");
        // attach in onStart and detach in onStop form a pair, so the helper acts only while the
        // screen is visible.
        displayHelper.attach(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("PhotoActivity", "onStop: ");
        displayHelper.detach();
    }

    private boolean isWeixinInstalled() {
        return isInstalled("com.tencent.mm");
    }

    private boolean isQqInstalled() {
        return isInstalled("com.tencent.mobileqq");
    }

    private boolean isWeiboInstalled() {
        return isInstalled("com.sina.weibo");
    }

    /**
     * GET_UNINSTALLED_PACKAGES also matches apps that were uninstalled but kept their data. Any
     * exception, including an unknown package, counts as not installed.
     */
    private boolean isInstalled(String packageName) {
        boolean installed;
        try {
            getApplication().getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            installed = true;
        } catch (Exception e) {
            installed = false;
            e.printStackTrace();
        }
        return installed;
    }

}
