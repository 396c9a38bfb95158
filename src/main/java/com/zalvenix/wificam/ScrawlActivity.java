/*
 * Lets the user place a line of text on a picture and sends the text's position and size back,
 * measured in the picture's own pixels. onCreate binds the views and listeners, then loadImage
 * decodes the picture named by the incoming BeautyEntity, crops it and filters it for display.
 * Tapping the text layout opens AddTextActivity, and its reply sets the shown text. The bold and
 * shadow switches restyle the layout and record the choice in beautyEntity. OK runs saveScrawl,
 * which converts the layout's screen geometry to picture pixels and finishes with result code 202;
 * cancel finishes without a result.
 */
package com.zalvenix.wificam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import androidx.appcompat.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.entity.BeautyEntity;
import com.zalvenix.wificam.utils.ImageFilterUtils;
import com.zalvenix.wificam.widget.AddTextLayout;

import java.io.File;

public class ScrawlActivity extends BaseActivity implements View.OnClickListener {

    private ImageView cancelButton, okButton;
    private AddTextLayout addTextLayout;
    private ImageView scrawlImage;
    private SwitchCompat boldSwitch, shadowSwitch;

    /**
     * Latest text returned by AddTextActivity; it starts empty, is handed back to AddTextActivity
     * on each tap so editing resumes from it, and is returned as "addText" on save.
     */
    private String addText = "";
    private Bitmap scrawlBitmap;
    /**
     * Edit state received from the caller; loadImage guarantees it is non-null, and saveScrawl
     * reads bold, shadow and max from it rather than from the layout.
     */
    private BeautyEntity beautyEntity;

    @Override
    protected void onInit() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrawl);
        pageName = "scrawl_page";
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViews();
        bindListeners();

        // Runs after findViews because it writes into scrawlImage; it also creates beautyEntity,
        // which the switch listeners write to when toggled.
        loadImage();
    }

    private void findViews() {
        cancelButton = (ImageView) findViewById(R.id.btn_scrawl_cancel);
        okButton = (ImageView) findViewById(R.id.btn_scrawl_ok);
        addTextLayout = (AddTextLayout) findViewById(R.id.btn_add_scrawl);
        scrawlImage = (ImageView) findViewById(R.id.iv_scrawl);
        boldSwitch = (SwitchCompat) findViewById(R.id.btn_cuti_switch_compat);
        shadowSwitch = (SwitchCompat) findViewById(R.id.btn_yinying_switch_compat);
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        addTextLayout.setOnTVClickListener(new AddTextLayout.OnTVClickListener() {
            @Override
            public void onTVClick(View v) {
                Intent intent = new Intent(ScrawlActivity.this, AddTextActivity.class);
                intent.putExtra("addText", addText);
                // Request code 200; the reply is handled in onActivityResult.
                startActivityForResult(intent, 200);
            }
        });

        boldSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                addTextLayout.setBold(isChecked);
                // Sets the layout's current text again after the style flag changes; the flag is
                // also stored in beautyEntity, which is where saveScrawl reads it from.
                addTextLayout.setScrawlText(addTextLayout.getText().toString());
                beautyEntity.setBold(isChecked);
            }
        });
        shadowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                addTextLayout.setShadow(isChecked);
                addTextLayout.setScrawlText(addTextLayout.getText().toString());
                beautyEntity.setShadow(isChecked);
            }
        });
    }

    /*
    *   加载相册图片
    * */
    private void loadImage() {
        beautyEntity = (BeautyEntity) getIntent().getSerializableExtra("beautyEntity");
        if (beautyEntity == null) {
            beautyEntity = new BeautyEntity();
        }
        // If the file is absent scrawlBitmap stays null, and OK then saves nothing.
        if (new File(beautyEntity.getBmpPath()).exists()) {
            scrawlBitmap = BitmapFactory.decodeFile(beautyEntity.getBmpPath());
            // Crops before filtering, so the clip rectangle refers to the decoded file's pixels
            // and the filter runs only on the kept area.
            scrawlBitmap = ImageFilterUtils.cropBitmap(scrawlBitmap, beautyEntity.getClip_x(),
                    beautyEntity.getClip_y(), beautyEntity.getClip_width(), beautyEntity.getClip_height());
            scrawlBitmap = ImageFilterUtils.applyFilter(scrawlBitmap, beautyEntity.getFilterState());

            scrawlImage.setImageBitmap(scrawlBitmap);
        }
    }

    /*
    *   保存贴字效果
    * */
    private void saveScrawl() {
        // Requires scrawlBitmap to be non-null, which onClick checks before calling.
        int bmpWidth = scrawlBitmap.getWidth();
        int bmpHeight = scrawlBitmap.getHeight();
        int x = addTextLayout.getScrawlLeft();
        int y = addTextLayout.getScrawlTop();

        // Screen pixels per picture pixel in each direction. Example: a 1080x1920 view showing a
        // 1920x1080 picture gives scaleW 0.5625 and scaleH about 1.78.
        float scaleW = (float) scrawlImage.getWidth() / (float) bmpWidth;
        float scaleH = (float) scrawlImage.getHeight() / (float) bmpHeight;
        // 去掉图片居中显示产生的留白偏移
        if (scaleW > scaleH) {
            x -= (addTextLayout.getWidth() - (int) (scaleH * (float) bmpWidth)) / 2;
        } else {
            y -= (addTextLayout.getHeight() - (int) (scaleW * (float) bmpHeight)) / 2;
            scaleH = scaleW;
        }
        // 按缩放比例换算到原图尺寸
        Intent intent = new Intent();
        intent.putExtra("addText", addText);
        // Each size and offset is divided by the same ratio, turning view pixels into picture
        // pixels; the int casts truncate, so a 40 px text size at 0.5625 becomes 71.
        intent.putExtra("addTextSize", (int) (addTextLayout.getTextSize() / scaleH));
        intent.putExtra("addTextColor", addTextLayout.getCurrentTextColor());
        intent.putExtra("addTextViewLeft", (int) (x / scaleH));
        intent.putExtra("addTextViewTop", (int) (y / scaleH));
        intent.putExtra("addTextViewWidth", (int) (addTextLayout.getScrawlWidth() / scaleH));
        intent.putExtra("addTextViewHeight", (int) (addTextLayout.getScrawlHeight() / scaleH));
        intent.putExtra("addTextViewBold", beautyEntity.isBold());
        intent.putExtra("addTextViewShadow", beautyEntity.isShadow());
        intent.putExtra("addTextViewMax", beautyEntity.getMax());
        // Result code 202 carries only these extras, not the picture itself.
        setResult(202, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on the result code: a reply with result code 200 is taken as carrying the new
        // "addText".
        switch (resultCode) {
            case 200:
                String text = data.getStringExtra("addText");
                Log.i("ScrawlActivity", "onActivityResult: str");
                addText = text;
                // Kept in addText as well, so a later tap and the save both use it.
                addTextLayout.setScrawlText(text);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_scrawl_cancel:
                finish();
                break;
            case R.id.btn_scrawl_ok:
                // Without a picture there is nothing to place the text on, and OK does nothing.
                if (scrawlBitmap != null) {
                    saveScrawl();
                }
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the displayed picture's pixel memory once the screen is gone and clears the field.
        if (scrawlBitmap != null) {
            scrawlBitmap.recycle();
            scrawlBitmap = null;
        }
    }
}
