/*
 * Lets the user pick a crop rectangle over the photo described by the incoming BeautyEntity, and
 * returns that rectangle in bitmap pixels. loadImage decodes the source file and redraws the
 * entity's filter and text in the recorded order, so the user crops what the editor shows. The
 * ratio buttons set ClipImageLayout's scale state. On confirm, onClick maps the selection from
 * clipView coordinates to bitmap pixels and sends it with result code 200 and control 0, which
 * BeautyActivity.handleCutResult reads.
 */
package com.zalvenix.wificam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.entity.BeautyEntity;
import com.zalvenix.wificam.utils.ImageFilterUtils;
import com.zalvenix.wificam.widget.ClipImageLayout;

import java.io.File;

public class CutPictureActivity extends BaseActivity implements View.OnClickListener{
	
    private ImageView okAction;
    private ImageView cancelAction;
    private TextView btnReset;
    private TextView btnConfirm;
    
    private LinearLayout btnFree;
    private LinearLayout btn11;
    private LinearLayout btn23;
    private LinearLayout btn32;
    private LinearLayout btn34;
    private LinearLayout btn43;
    
    private ClipImageLayout clipView;
    
    private Bitmap mOldBmp;
    private BeautyEntity bEntity;
    
    private String bmpUrl = "";

	@Override
	protected void onInit() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cut_picture);
		pageName = "cut_picture_page";
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		findViews();
		setListeners();
		loadImage();
	}
	
	private void findViews() {
		okAction = (ImageView) findViewById(R.id.btn_cut_ok);
		cancelAction = (ImageView) findViewById(R.id.btn_cut_cancel);
		btnReset = (TextView) findViewById(R.id.btn_cut_reset);
		btnConfirm = (TextView) findViewById(R.id.btn_cut_confirm);
		
		btnFree = (LinearLayout) findViewById(R.id.btn_free);
		btn11 = (LinearLayout) findViewById(R.id.btn_1_1);
		btn23 = (LinearLayout) findViewById(R.id.btn_2_3);
		btn32 = (LinearLayout) findViewById(R.id.btn_3_2);
		btn34 = (LinearLayout) findViewById(R.id.btn_3_4);
		btn43 = (LinearLayout) findViewById(R.id.btn_4_3);
		
		clipView = (ClipImageLayout) findViewById(R.id.fl_cut);
	}

	private void setListeners() {
		okAction.setOnClickListener(this);
		cancelAction.setOnClickListener(this);
		btnReset.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		
		btnFree.setOnClickListener(this);
		btn11.setOnClickListener(this);
		btn23.setOnClickListener(this);
		btn32.setOnClickListener(this);
		btn34.setOnClickListener(this);
		btn43.setOnClickListener(this);
	}
	
	private void loadImage() {
		
		btnFree.setSelected(true);
		bEntity = (BeautyEntity) getIntent().getSerializableExtra("beautyEntity");
		// A missing entity is replaced by an empty one so the getters below can be read.
		if(bEntity == null) bEntity = new BeautyEntity();
		bmpUrl = bEntity.getBmpPath(); 
		if(!new File(bmpUrl).exists()) return;
		mOldBmp =  BitmapFactory.decodeFile(bmpUrl);
		int width = mOldBmp.getWidth();
		int height = mOldBmp.getHeight();
		// rate is the smaller of the two fit ratios, the scale at which the whole bitmap fits
		// inside clipView.
		float rateX = (float) clipView.getWidth() / width ;
		float rateY = (float) clipView.getHeight() / height;
		float rate = rateX > rateY?rateY:rateX;
		// Same ordering rule as the editor: when text was the last edit, the filter is applied
		// first.
		if(bEntity.isLastText()) {
			mOldBmp = ImageFilterUtils.applyFilter(mOldBmp,bEntity.getFilterState());
			// The full source is drawn here, so the crop-relative text offsets are turned back
			// into image coordinates by adding clip_x and clip_y.
			mOldBmp = ImageFilterUtils.drawWrappedText(CutPictureActivity.this, mOldBmp, bEntity.getText(),
					bEntity.isBold(), bEntity.isShadow(),
					bEntity.getTextSize(), bEntity.getTextColor(),
					bEntity.getClip_x()+bEntity.getTextLeft(), bEntity.getClip_y()+bEntity.getTextTop(), bEntity.getTextWidth(), bEntity.getTextHeight(), rate / bEntity.getMax());
		}else {
			mOldBmp = ImageFilterUtils.drawWrappedText(CutPictureActivity.this, mOldBmp, bEntity.getText(),
					bEntity.isBold(), bEntity.isShadow(),
					bEntity.getTextSize(), bEntity.getTextColor(),
					bEntity.getClip_x()+bEntity.getTextLeft(), bEntity.getClip_y()+bEntity.getTextTop(), bEntity.getTextWidth(), bEntity.getTextHeight(), rate / bEntity.getMax());
			mOldBmp = ImageFilterUtils.applyFilter(mOldBmp,bEntity.getFilterState());
		}
		clipView.getClipImageView().setImageBitmap(mOldBmp);
	}
	
	/**
	 * Clears every ratio button so that exactly one is selected after each click below.
	 */
	private void resetBtnSelected() {
		btnFree.setSelected(false);
		btn11.setSelected(false);
		btn23.setSelected(false);
    	btn32.setSelected(false);
    	btn34.setSelected(false);
    	btn43.setSelected(false);
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Cancel and reset only call finish without setResult, so the caller gets RESULT_CANCELED,
		// which its switch ignores.
		case R.id.btn_cut_cancel:
		case R.id.btn_cut_reset:
			finish();
			break;
		case R.id.btn_cut_ok:
		case R.id.btn_cut_confirm:
			if (mOldBmp != null) {
				int clip_x = clipView.getClip_x();
				int clip_y = clipView.getClip_y();
				int clip_width = clipView.getClip_width();
				int clip_height = clipView.getClip_height();
				
				int bmpW = mOldBmp.getWidth();
				int bmpH = mOldBmp.getHeight();
				int left,top;
                
				// 把选框从控件坐标换算到图片坐标，并裁掉图片以外的部分
				float rateX = (float) clipView.getWidth() / bmpW ;
				float rateY = (float) clipView.getHeight() / bmpH;
				float rate = rateX > rateY?rateY:rateX;
                // When rateX > rateY, the image fills the height and has side margins, so only x
                // is adjusted; otherwise only y is. For example, clipView 1080x1920 and a bitmap
                // 1920x1080 give rate 0.5625, scaled height 607, top 656 and bottom 1263. A
                // selection at y 600 with height 300 is trimmed to y 0 and height 244, which
                // become 0 and 433 after dividing by rate.
                if(rateX > rateY) {
                	left = (clipView.getWidth()-(int) ((float) bmpW*rate)) / 2;
                	int right = (clipView.getWidth()-(int) ((float) bmpW*rate)) / 2 +  (int)((float)bmpW*rate);
                	// The selection overlaps the image if it starts inside it, ends inside it or
                	// spans it. Otherwise a zero size is returned, which the caller ignores.
                	if(!((clip_x >= left && clip_x < right) ||
            		(clip_x+clip_width>left && clip_x+clip_width<=right)||
            		(clip_x<left && clip_x+clip_width>right))){
                		clip_width = 0;
                		clip_height = 0;
                	}else {
                		// The part past the right edge is cut first. Then the left margin is
                		// subtracted, and any part left of the image is cut.
                		if(clip_x+clip_width>right) {
                			clip_width = right - clip_x;
                        }
                		clip_x = clip_x - left;
                		if(clip_x < 0) {
                			clip_width = clip_width + clip_x;
                			clip_x = 0;
                		}
                	}
                }else {
                	top = (clipView.getHeight()-(int) ((float) bmpH*rate)) / 2;
                	int bottom = (clipView.getHeight()-(int) ((float) bmpH*rate)) / 2 +  (int)((float)bmpH*rate);             	
                	Log.i("CutPictureActivity", "top: " + top + ", bottom:" +bottom);
                	if(!((clip_y >= top && clip_y < bottom) ||
                		(clip_y+clip_height>top && clip_y+clip_height<=bottom)||
                		(clip_y<top && clip_y+clip_height>bottom)))
                	{
                		clip_width = 0;
                		clip_height = 0;
                	}
                	else {              
                		if(clip_y+clip_height>bottom) {
                			clip_height = bottom - clip_y;
                        }
                		clip_y = clip_y - top;
                		if(clip_y < 0) {
                			clip_height = clip_height + clip_y;
                			clip_y = 0;
                			
                		}
                	}
                }
    
				Intent data =new Intent();
 
				data.putExtra("control", 0);
				// Dividing by rate turns view pixels into bitmap pixels; the casts truncate.
				data.putExtra("clip_x", (int)(clip_x/rate));
				data.putExtra("clip_y", (int)(clip_y/rate));
				data.putExtra("clip_width", (int)(clip_width/rate));
				data.putExtra("clip_height", (int)(clip_height/rate));
				// rate goes back as clip_max, which the caller divides by its previously stored
				// value.
				data.putExtra("clip_max", rate);
				setResult(200, data);
			    finish();
			}
			break;
		case R.id.btn_free:
			resetBtnSelected();
			btnFree.setSelected(true);
			// Each ratio button passes its own scale state, from 0 for free up to 5. How each
			// state is applied is up to ClipImageLayout.
			clipView.setScaleState(0);
			break;
		case R.id.btn_1_1:
			resetBtnSelected();
			btn11.setSelected(true);
			clipView.setScaleState(1);
			break;
		case R.id.btn_2_3:
			resetBtnSelected();
			btn23.setSelected(true);
			clipView.setScaleState(2);
			break;
		case R.id.btn_3_2:
			resetBtnSelected();
			btn32.setSelected(true);
			clipView.setScaleState(3);
			break;
		case R.id.btn_3_4:
			resetBtnSelected();
			btn34.setSelected(true);
			clipView.setScaleState(4);
			break;
		case R.id.btn_4_3:
			resetBtnSelected();
			btn43.setSelected(true);
			clipView.setScaleState(5);
			break;
		default:
			break;
		}
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (mOldBmp != null) {
			mOldBmp.recycle();
			mOldBmp = null;
		}

    }

}
