/*
 * Shows the photo named by the "imageUrl" extra, lets the user crop it, filter it and add text on
 * separate pages, and saves the result next to the original under the first free "_b<n>.jpg" name.
 * All edit state is kept in one BeautyEntity. That entity is sent to each edit page and updated
 * from its result. Every result redraws mNewBmp from the unedited mOldBmp: crop first, then filter
 * and text in the order isLastText records. No edit can be applied without mOldBmp, so
 * onActivityResult reloads it from AppConfig.oldBmpFilePath when it is null.
 */
package com.zalvenix.wificam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.config.AppConfig;
import com.zalvenix.wificam.entity.BeautyEntity;
import com.zalvenix.wificam.utils.BitmapSaveUtil;
import com.zalvenix.wificam.utils.ImageFilterUtils;
import com.zalvenix.wificam.utils.StatusBarUtil;
import com.zalvenix.wificam.utils.ToastUtils;

import java.io.File;

public class BeautyActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Base bitmap that every redraw starts from, so edits never stack on each other. mNewBmp is
	 * the bitmap on screen and is the same object as mOldBmp until the first edit.
	 */
	private Bitmap mOldBmp;
	private Bitmap mNewBmp;
	private String bmpUrl = "";
	private String beautyUrl = "";
	
	private BeautyEntity bEntity;

	private LinearLayout goBackBtn;
	private LinearLayout photoSaveBtn;
	
	private LinearLayout clipBtn;
	private LinearLayout effectsBtn;
	private LinearLayout fontBtn;

	private ImageView photoImg;
	
	/**
	 * Size of the base bitmap, kept so onActivityResult can reload it at the same size when
	 * mOldBmp is null.
	 */
	private int width;
	private int height;
	
	/**
	 * Current filter choice, copied into the entity. A filter result equal to it is ignored.
	 */
	private int filterState = 13;
	@Override
	protected void onInit() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beauty);
		StatusBarUtil.setColor(BeautyActivity.this,getResources().getColor(R.color.wifi_activity_color));
		pageName = "beauty_activity";
		findViews();
		setListeners();
		loadImage();
	}
	

	private void findViews() {
		goBackBtn = (LinearLayout) findViewById(R.id.btn_beauty_goback);
		photoSaveBtn = (LinearLayout) findViewById(R.id.btn_beauty_photo_save);
		
		clipBtn = (LinearLayout) findViewById(R.id.btn_photo_cut);
		effectsBtn = (LinearLayout) findViewById(R.id.btn_photo_effects);
		fontBtn = (LinearLayout) findViewById(R.id.btn_photo_font);

		photoImg = (ImageView) findViewById(R.id.iv_beauty_photo);
	}

	private void setListeners() {
		goBackBtn.setOnClickListener(this);
		photoSaveBtn.setOnClickListener(this);
		
		clipBtn.setOnClickListener(this);
		effectsBtn.setOnClickListener(this);
		fontBtn.setOnClickListener(this);
	}


	
	private void loadImage() {

		bmpUrl = getIntent().getStringExtra("imageUrl");
		if(!new File(bmpUrl).exists()) return;
		// The extension is found on a lower-cased copy of the path, so "/dcim/IMG.JPG" also gives
		// "/dcim/IMG".
		String bmpName = bmpUrl.substring(0, bmpUrl.toLowerCase().lastIndexOf(".jpg"));
		Log.i("BeautyActivity", "beautyUrl: " + bmpName);
		
		// Edits of an already edited file ("x_b3.jpg") keep the same "_b" prefix instead of adding
		// a second one; any other "_b" in the path ("my_beach.jpg") is not such a prefix.
		if(!bmpName.matches(".*_b\\d*")) beautyUrl = bmpName + "_b";
		else beautyUrl = bmpName;
		
		// 保存路径为 原文件名_b<序号>.jpg，序号递增直到文件不存在
		int index = beautyUrl.lastIndexOf("_b") + 2;
		// With no number after "_b", counting starts at 1: "/p/x.jpg" gives prefix "/p/x_b" and
		// first candidate "/p/x_b1.jpg". When editing "x_b3.jpg", the source file itself exists,
		// so the loop below skips past it.
		int i =1;
		String prefixUrl = beautyUrl;
		// A number after "_b" is the starting index, so "x_b3" probes x_b3.jpg, x_b4.jpg and so
		// on.
		if(index < beautyUrl.length()) {
			String indexStr = beautyUrl.substring(index);
			i = Integer.parseInt(indexStr);
			prefixUrl = beautyUrl.substring(0, index);
		}
		
		String newBmpUrl = prefixUrl + i + ".jpg";
		
		File f = new File(newBmpUrl);
		
		// Takes the first index whose file does not exist yet, so saving does not overwrite an
		// earlier edited copy.
		while(f.exists()) {
			i++;
			newBmpUrl = prefixUrl + i + ".jpg";
			f = new File(newBmpUrl);
		}
		
		beautyUrl = newBmpUrl;
		Log.i("BeautyActivity", "beautyUrl: " + beautyUrl);
		
		mOldBmp =  BitmapFactory.decodeFile(bmpUrl); 
		if(mOldBmp == null) return;
		// The decoded image goes through ImageFilterUtils.mapBitmapThroughFile with
		// AppConfig.oldBmpFilePath, the same path onActivityResult reloads from.
		mOldBmp = ImageFilterUtils.mapBitmapThroughFile(mOldBmp, AppConfig.oldBmpFilePath);
		width = mOldBmp.getWidth();
		height = mOldBmp.getHeight();
		
		mNewBmp = mOldBmp;
		
		photoImg.setImageBitmap(mNewBmp);
		
		initEntity();
	}
	
	private void initEntity() {
		
		if(mOldBmp != null) {
			// The entity starts with the source path, the current filter and the full bitmap size,
			// no text, and a scale of 1.0f. Without a bitmap, an empty entity gets only the filter
			// state.
			bEntity = new BeautyEntity(bmpUrl,filterState,0,0,mOldBmp.getWidth(),mOldBmp.getHeight(),"",0,0,0,0,0,0,false,false,false,1.0f);
		}
		else 
		{
			bEntity = new BeautyEntity();
			bEntity.setFilterState(filterState);
		}
			
	}
	
	@Override
	public void onClick(View v) {
		// 同一个 Intent 既作为返回结果，也把 beautyEntity 带给编辑页面
		Intent intent = new Intent();
		// Builds an entity here if none exists yet, so every page opened below receives one.
		if(bEntity == null) {
			initEntity();
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("beautyEntity", bEntity); 
		intent.putExtras(bundle);
		// Result code 200 is set before the switch, so the Back button also returns the entity.
		// The save branch adds its extras to the same Intent afterwards; they still reach the
		// caller because finish delivers the Intent object given to setResult.
		setResult(200, intent);
		switch(v.getId()) {
		case R.id.btn_beauty_goback:
			finish();
			break;
		case R.id.btn_beauty_photo_save:
			if (mNewBmp != null) {
				boolean success = BitmapSaveUtil.save(mNewBmp, beautyUrl);
				if (success) {
					ToastUtils.showToast(BeautyActivity.this,
							getString(R.string.save_sucess), 1000);
					intent.putExtra("beautyUrl", beautyUrl);
					intent.putExtra("isBeauty", true);
					finish();
				} else
					ToastUtils.showToast(BeautyActivity.this,
							getString(R.string.save_fail), 1000);
			}
			break;
		case R.id.btn_photo_cut:
			// The crop and effects pages open only when a base image exists. The text page opens
			// regardless.
			if(mOldBmp !=null ) {
				intent.setClass(BeautyActivity.this, CutPictureActivity.class);
				startActivityForResult(intent, 200);
			}	
			break;
		case R.id.btn_photo_effects:
			if(mOldBmp !=null ) {
				intent.setClass(BeautyActivity.this, SpecialEffectsActivity.class);
				startActivityForResult(intent, 201);
			}	
			break;
		case R.id.btn_photo_font:
			intent.setClass(BeautyActivity.this, ScrawlActivity.class);
			startActivityForResult(intent, 202);
			break;
		default:
			break;
		}
	}
	
	private Bitmap clipBitmap(Bitmap tempBitmap) {
		if(bEntity == null) {
			initEntity();
		}
		return ImageFilterUtils.cropBitmap(tempBitmap, bEntity.getClip_x(), bEntity.getClip_y(), bEntity.getClip_width(), bEntity.getClip_height());
	}
	
	private Bitmap addText(Bitmap tempBitmap) {
		if(bEntity == null) {
			initEntity();
		}
		return ImageFilterUtils.drawWrappedText( BeautyActivity.this, tempBitmap, bEntity.getText(), 
				bEntity.isBold(), bEntity.isShadow(),bEntity.getTextSize(), 
				bEntity.getTextColor(), bEntity.getTextLeft(), bEntity.getTextTop(), bEntity.getTextWidth(), bEntity.getTextHeight(), bEntity.getMax());
		
	}
	
	private Bitmap applyFilter(Bitmap tempBitmap) {
		if(bEntity == null) { 
			initEntity();
			bEntity.setFilterState(filterState);
		}
		return ImageFilterUtils.applyFilter(tempBitmap, bEntity.getFilterState());
	}
	

	/**
	 * control=0: crop region returned by the cut page; control=1: reset to the full image
	 */
	private void handleCutResult(Intent data) {
		int control = data.getIntExtra("control", -1);
		float max = data.getFloatExtra("clip_max", 1.0f);

		if (control == 0) {
			int clip_x = data.getIntExtra("clip_x", 0);
			int clip_y = data.getIntExtra("clip_y", 0);
			int clip_width = data.getIntExtra("clip_width", 0);
			int clip_height = data.getIntExtra("clip_height", 0);
			// Zero sizes, which the cut page returns when the selection misses the image, leave
			// the picture unchanged.
			if (clip_height > 0 && clip_width > 0 && clip_x >= 0 && clip_y >= 0) {
				
				if(bEntity == null) {
					initEntity();
					
				}

				// Text coordinates are stored relative to the crop origin, so they are re-based.
				// For example, old clip_x 100 and textLeft 50 put the text at x 150 in the image;
				// with a new clip_x of 120, textLeft becomes 30.
				bEntity.setTextLeft(bEntity.getClip_x()+bEntity.getTextLeft()-clip_x);
				bEntity.setTextTop(bEntity.getClip_y()+bEntity.getTextTop()-clip_y);
				// max becomes the ratio of the scale the cut page returned to the previously
				// stored value.
				bEntity.setMax(max / bEntity.getMax());
				bEntity.setClip_x(clip_x);
				bEntity.setClip_y(clip_y);
				bEntity.setClip_width(clip_width);
				bEntity.setClip_height(clip_height);
				
   
				mNewBmp = clipBitmap(mOldBmp);
				// When text was the last edit, it is drawn after the filter so the filter leaves
				// it unchanged. Otherwise the filter is applied over the text as well.
				if(bEntity.isLastText()) {
					mNewBmp = applyFilter(mNewBmp);
					mNewBmp = addText(mNewBmp);
				}else {
					mNewBmp = addText(mNewBmp);
					mNewBmp = applyFilter(mNewBmp);
				}
				    
				photoImg.setImageBitmap(mNewBmp);
			}
		}
		if(control == 1) {
			if(bEntity == null) {
				initEntity();
				
			}
			
			// Resetting first moves the text back to full-image coordinates, then makes the crop
			// the whole bitmap.
			bEntity.setTextLeft(bEntity.getClip_x()+bEntity.getTextLeft());
			bEntity.setTextTop(bEntity.getClip_y()+bEntity.getTextTop());
			bEntity.setMax(max / bEntity.getMax());
			bEntity.setClip_x(0);
			bEntity.setClip_y(0);
			bEntity.setClip_width(mOldBmp.getWidth());
			bEntity.setClip_height(mOldBmp.getHeight());
			
			if (bEntity.isLastText()) {
				mNewBmp = applyFilter(mOldBmp);
				mNewBmp = addText(mNewBmp);
			} else {
				mNewBmp = addText(mOldBmp);
				mNewBmp = applyFilter(mNewBmp);
			}
				
			photoImg.setImageBitmap(mNewBmp);
		}
	}

	private void handleFilterResult(Intent data) {
		if (!data.getBooleanExtra("filter", false))
			return;

		int tempFilterState = data.getIntExtra("filterState", -1);
		// Choosing the filter that is already active redraws nothing.
		if (tempFilterState != -1 && tempFilterState != filterState) {
			
			filterState = tempFilterState;
			
			if(bEntity == null) {
				initEntity();
				
			}
			bEntity.setFilterState(filterState);
			// A new filter becomes the last edit, so the text is drawn first and filtered together
			// with the image.
			bEntity.setLastText(false);
			mNewBmp = clipBitmap(mOldBmp);
			mNewBmp = addText(mNewBmp);
			mNewBmp = applyFilter(mNewBmp);

			photoImg.setImageBitmap(mNewBmp);
		}
	}

	private void handleTextResult(Intent data) {
		
		String text = data.getStringExtra("addText");
		int txtSize = data.getIntExtra("addTextSize", 0);
		int txtColor = data.getIntExtra("addTextColor", 0);
		int txtPaintX = data.getIntExtra("addTextViewLeft", 0);
		int txtPaintY = data.getIntExtra("addTextViewTop", 0);
		int txtPaintW = data.getIntExtra("addTextViewWidth", 0);
		int txtPaintH = data.getIntExtra("addTextViewHeight", 0);
		boolean bold = data.getBooleanExtra("addTextViewBold", false);
		boolean shadow = data.getBooleanExtra("addTextViewShadow", false);
		float max = data.getFloatExtra("addTextViewMax", 1.0f);
		
		Log.i("BeautyActivity","textSize: " + txtSize + ",textColor: " + txtColor + ",textLeft: " + txtPaintX
				+ ",textTop: " + txtPaintY + ",textWidth: " + txtPaintW + ",textHeight: " + txtPaintH);
		
		if(bEntity == null) {
			initEntity();
		}
		bEntity.setTextSize(txtSize);
		bEntity.setTextColor(txtColor);
		bEntity.setTextLeft(txtPaintX);
		bEntity.setTextTop(txtPaintY);
		bEntity.setTextWidth(txtPaintW);
		bEntity.setTextHeight(txtPaintH);
		bEntity.setText(text);
		bEntity.setBold(bold);
		bEntity.setShadow(shadow);
		bEntity.setMax(max);
		// Text becomes the last edit, so it is drawn on top of the filtered image.
		bEntity.setLastText(true);
		
		mNewBmp = clipBitmap(mOldBmp);
		mNewBmp = applyFilter(mNewBmp);
		mNewBmp = addText(mNewBmp);
		

		photoImg.setImageBitmap(mNewBmp);
		
	}

	/**
	 * The handler is chosen by resultCode, not by the request code passed to
	 * startActivityForResult.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Without a base bitmap no edit can be redrawn, so the result is dropped.
		if (mOldBmp == null) {
			Log.i("BeautyActivity", "get mOldBmp");
			mOldBmp = ImageFilterUtils.loadBitmapFromFile(
					AppConfig.oldBmpFilePath, width, height);
			if (mOldBmp == null) {
				Log.i("BeautyActivity", "mOldBmp is null");
				return;
			}
		}

		switch (resultCode) {
		case 200: // 剪切页面
			handleCutResult(data);
			break;
		case 201: // 滤镜特效
			handleFilterResult(data);
			break;
		case 202: // 添加文字
			handleTextResult(data);
			break;
		default:
			break;
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both bitmaps are recycled. mNewBmp may be the same object as mOldBmp.
		if (mOldBmp != null) {
			mOldBmp.recycle();
			mOldBmp = null;
		}

		if (mNewBmp != null) {
			mNewBmp.recycle();
			mNewBmp = null;
		}
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The hardware Back key returns code 200 with an empty Intent, so unlike the on-screen
		// back button it attaches no beautyEntity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			setResult(200, intent);
			ret = true;
		    finish();
		}
		else
			ret = super.onKeyUp(keyCode, event);
		return ret;
	}



}
