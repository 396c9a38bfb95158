/*
 * Displays a drawable through an image matrix that the user can pinch-zoom, double-tap zoom and
 * drag. Every layout pass resets the matrix, and fitToView fits and centers the image, deriving
 * minScale and the 3x and 6x zoom limits from the fitted scale. Touches go first to a double-tap
 * detector, whose handler posts a ZoomRunnable that steps the scale frame by frame, then to the
 * pinch detector and to the drag logic in onTouch. All changes act on the shared imageMatrix and
 * are followed by centerImage or clampToEdges to limit empty margins before the matrix is applied.
 */
package com.zalvenix.wificam.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ScaleView extends AppCompatImageView implements ScaleGestureDetector.OnScaleGestureListener,
		View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {
	private boolean initialized = false;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	/**
	 * The only matrix applied to the image; every gesture posts changes to it and then calls
	 * setImageMatrix.
	 */
	private Matrix imageMatrix; // 本身获取一个矩阵
	private float lastX;
	private float lastY;
	// 捕获系统自带的最小移动量属性
	private int touchSlop;
	private boolean dragging; // 拖动的状态
	/**
	 * Set by fitToView: minScale is the fitted scale, midScale 3 times it and maxScale 6 times it;
	 * all are zero before the first fit.
	 */
	private float midScale;
	private float minScale;
	private float maxScale;

	/**
	 * True from a double tap until ZoomRunnable reaches its target; further double taps are
	 * consumed and ignored meanwhile.
	 */
	private boolean animating; // 是否正在执行双击缩放动画

	public ScaleView(Context context) {
		this(context, null);
	}

	public ScaleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScaleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 自己处理touch事件
		setOnTouchListener(this);
		imageMatrix = new Matrix();
		// 使用矩阵控制图片显示
		super.setScaleType(ImageView.ScaleType.MATRIX);
		// 初始化缩放手势检测器
		scaleDetector = new ScaleGestureDetector(context,this);
		// 双击事件
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (animating) {
					return true;
				}
				float x = e.getX();
				float y = e.getY();
				// 判断当前的缩放值 小于中间值 继续放大
				if (getScale() < midScale) {
					// Below midScale a double tap zooms in to it around the tapped point,
					// otherwise it zooms back out to minScale.
					postDelayed(
							new ZoomRunnable(x, y,midScale), 16); // 中心点 焦点
					animating = true;
				} else {
					postDelayed(new ZoomRunnable(x, y,minScale), 16);
					animating = true;
				}
				return true;
			}
		});
		// 获取view的配置对象 （系统自带的touch配置通过ViewConfiguration）
		ViewConfiguration configuration = ViewConfiguration.get(context);
		// Distance in pixels a pointer must move before a drag starts, scaled for the screen by
		// the platform.
		touchSlop = configuration.getScaledTouchSlop();
	}

	// 判断拖动的阈值
	private boolean exceedsTouchSlop(float dx, float dy) {
		// 移动距离是否超过系统最小移动量
		return Math.sqrt((dx * dx) + (dy * dy)) > touchSlop;
	}

	/**
	 * Set on each drag step in onTouch; clampToEdges corrects only an axis where the image is not
	 * smaller than the view.
	 */
	private boolean canScrollX;
	private boolean canScrollY;

	/***
	 * 图片居中
	 */
	private void centerImage() {
		float tx = 0;
		float ty = 0;
		float dx = 0f;
		float dy = 0f;
		RectF rect = getMatrixRectF(); //获取矩形坐标
		int width = getWidth();
		int height = getHeight();
		// When the image covers the view on an axis, a gap on one side is closed by shifting the
		// image toward it.
		if (rect.width() >= width) {
			// 左边有留白 平移
			if (rect.left > 0){
				dx = -rect.left;
			}
			// 右边有留白 平移
			if (rect.right < width) {
				dx = width - rect.right;
			}
		}
		if (rect.height() >= height) {
			if (rect.top > 0){
				dy = -rect.top;
			}
			if (rect.bottom < height){
				dy = height - rect.bottom;
			}
		}
		// 横向平移/ 图片小于控件宽度
		if (rect.width() < width){
			// A narrower image is centered: the shift is the view center minus the image center.
			// Example: view width 1000, image from 100 to 700 has center 400, so tx is 100.
			tx = width / 2f - rect.right + rect.width() / 2f;
		}else{
		 tx=dx;
      }
		// 纵向平移
		if (rect.height() < height){
			ty = height / 2f - rect.bottom + rect.height() / 2f;
		}else{
			ty=dy;
		}
		imageMatrix.postTranslate(tx, ty);
	}

	/***
	 * 到达边界
	 */
	private void clampToEdges() {
		RectF matrixRectF = getMatrixRectF();
		int width = getWidth();
		int height = getHeight();

		// Gaps are closed only on axes onTouch marked scrollable; a narrow axis keeps its offset.
		float dx = 0f;
		float dy = 0f;
		// 上
		if (matrixRectF.top > 0 && canScrollY) {
			dy = -matrixRectF.top;
		}
		// 下
		if (matrixRectF.bottom < height && canScrollY) {
			dy = height - matrixRectF.bottom;
		}
		//左
		if (matrixRectF.left > 0 && canScrollX) {
			dx = -matrixRectF.left;
		}
		if (matrixRectF.right < width && canScrollX) {
			dx = width - matrixRectF.right;
		}
		//平移
		imageMatrix.postTranslate(dx, dy);
	}

	/** 为了图片的初始缩放效果 **/
	public void fitToView() {
		int width = getWidth();
		int height = getHeight();
		// 获得 源图片的矩形 不变
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		float matrixArr[] = new float[9];
		// 源图片的矩形
		Rect rect = drawable.getBounds();
		// When called after resetMatrix, as onLayout does, the scale values are 1 and these sizes
		// equal the drawable's bounds.
		imageMatrix.getValues(matrixArr); // 将矩阵值赋值给数组
		// 获取源图片的宽高
		int bitmapWidth = (int) (matrixArr[Matrix.MSCALE_X] * rect.width());
		int bitmapHeight = (int) (matrixArr[Matrix.MSCALE_Y] * rect.height());
		Log.e("ScaleView", "width: "+width +" height:"+height+" bitmapWidth:"+bitmapWidth+" bitmapHeight:"+bitmapHeight);
		// If no case below matches, for instance when one side equals the view size exactly, the
		// scale stays 1.
		float scale = 1.0f;
		// 1.如果图片的宽大于控件的宽，高小于控件的高 缩放到控件的宽度
		if ((bitmapWidth > width) && (bitmapHeight < height)) {
	     	// Example: view 1080 x 1920 and image 2000 x 1000 give 1080 / 2000 = 0.54.
	     	scale = 1.0f * width / bitmapWidth; // 获取缩放值
		}
		// 2.高大于控件的高 宽小于控件的宽 缩放到控件的高度
		if ((bitmapHeight > height) && (bitmapWidth < width)) {
			scale = 1.0f * height / bitmapHeight; // 获取缩放值
		}
		// 3.宽高都大于或都小于控件时 按比例适应控件
		if ((bitmapWidth > width && bitmapHeight > height)
				|| (bitmapWidth < width && bitmapHeight < height)) {
			// The smaller ratio makes the whole image fit, e.g. image 2160 x 2880 in 1080 x 1920
			// gives min(0.5, 0.667) = 0.5.
			scale = Math.min((1.0f * width / bitmapWidth),(1.0f * height / bitmapHeight));
		}
		// 初始缩放值
		minScale = scale;
		// 图片放大3倍
		midScale = minScale * 3;
		maxScale = minScale * 6;
		// Translating first puts the image center on the view center; scaling about that center
		// then keeps it centered.
		imageMatrix.postTranslate((width - bitmapWidth) / 2f,(height - bitmapHeight) / 2f); // 移动到控件的中心点  post立即生效
		imageMatrix.postScale(scale, scale, width / 2, height / 2);  //缩放到中心点，可能出现空白
		setImageMatrix(imageMatrix);
	}

	public void resetMatrix() {
		imageMatrix.reset();
		setImageMatrix(imageMatrix);
	}

	/** 获得图片经当前矩阵变换后的矩形 **/
	public RectF getMatrixRectF() {
		Log.e("ScaleView", "getMatrixRectF: ");
		// 拿到当前矩阵
		Matrix matrix = imageMatrix;
		// Uses the intrinsic size, so the result is in view pixels after the current matrix; with
		// no drawable it is an empty rectangle at the origin.
		RectF rectF = new RectF();
		Drawable drawable = getDrawable(); // 获取的为源图片
		if (null != drawable) {
			rectF.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()); //设置值 左右上下
			matrix.mapRect(rectF); // 将rectf映射到当前矩阵 
		}
		return rectF; //看当前矩阵对应的矩形
	}

	
	/***
	 * 获取当前缩放值
	 * @return
	 */
	public float getScale() {
		float[] values = new float[9];
		imageMatrix.getValues(values);
		// Reads only the x scale; every change here uses equal x and y factors and no rotation, so
		// it stands for both axes.
		return values[Matrix.MSCALE_X];
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 注册onGlobalLayoutListener
		getViewTreeObserver().addOnGlobalLayoutListener(this); 
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// 移除这个监听接口
		getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}

	@Override
	public void onGlobalLayout() {
	}

	/**
	 * 每次布局后重置矩阵并重新适配图片
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Because every layout pass resets and refits, any zoom or pan is lost whenever the view
		// is laid out again.
		resetMatrix();
		fitToView();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		Log.e("ScaleView","onScale: ");
		if (getDrawable() == null) {
			return true;
		}
		float scaleFactor = detector.getScaleFactor();  //本次手势的缩放因子
		float scale = getScale(); //当前缩放值
		// Zooms in only while below maxScale and out only while above minScale, trimming the
		// factor so the result lands on the limit. Example: scale 2.8, maxScale 3 and factor 1.2
		// would give 3.36, so the factor becomes 3 / 2.8, about 1.07.
		if ((scale < maxScale && scaleFactor > 1) || (scale > minScale && scaleFactor < 1)) {
			if (scale * scaleFactor < minScale) {
				scaleFactor = minScale / scale;
			}
			if (scale * scaleFactor > maxScale) {
				scaleFactor = maxScale / scale;
			}
			// Scaling around the pinch focus keeps the point between the fingers still before
			// centerImage corrects the margins.
			imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());  //焦点
			setImageMatrix(imageMatrix);
			//居中
			centerImage();
			setImageMatrix(imageMatrix);
		}

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {

	}

	private int lastPointerCount; //记录当前手指的数量

	/**
	 * 处理双击、缩放与拖动
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		//对双击进行监听
		if (gestureDetector.onTouchEvent(event)) {
			// A consumed double tap ends handling here, so the pinch detector and drag logic do
			// not see that event.
			return true;
		}

		// 把状态传进去 
		scaleDetector.onTouchEvent(event);
		float x = 0f;
		float y = 0f;
		int pointerCount = event.getPointerCount();
		// 累加所有手指的位置
		for (int i = 0; i < pointerCount; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		// Averaging all pointers gives one focus point for dragging with any number of fingers.
		x = x / pointerCount;   //所有手指的平均横坐标
		y= y/ pointerCount;     //所有手指的平均纵坐标

		if (lastPointerCount != pointerCount) { //缓存手指的数量而不是按下的次数
			// The average point jumps when a finger is added or lifted, so drag state and the last
			// point restart from the new average.
			dragging = false; //可拖动的标识
			//赋值
			lastX = x;
			lastY = y;
		}
		lastPointerCount = pointerCount;
		RectF rectF = getMatrixRectF();
		Log.e("ScaleView", "left: "+rectF.left +" top:"+rectF.top+" right:"+rectF.right+" bottom:"+rectF.bottom);


		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				float detlaX = x - lastX;
				float detlaY = y - lastY;
				// 图片宽于控件且还能朝拖动方向移动时 禁止父控件拦截事件
				if (rectF.width() > getWidth() && (detlaX > 0 && rectF.left < 0 || detlaX < 0 && rectF.right > getWidth())) {
					// Stops a parent from taking the gesture while the image is wider than the
					// view and still has hidden content in the drag direction, e.g. dragging right
					// while its left edge is off screen.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				Log.e("ScaleView", "x: "+ x +" y:"+ y+" mLastX:"+lastX+" mLastY:"+lastY);
				Log.e("ScaleView", "dx: "+detlaX +" dy:"+detlaY);
				//阈值
				if (!dragging) {
					// Once the slop is exceeded, dragging stays true until the pointer count
					// changes.
					dragging = exceedsTouchSlop(detlaX, detlaY);
				}
				if (dragging) {
					//设置边界
					if (getDrawable() == null){
							break;
					}
					canScrollX= true;
					canScrollY= true;
					// 图片小于控件时 该方向不移动
					if (rectF.width() < getWidth()) {
						// On an axis where the image is smaller than the view, movement is dropped
						// and clampToEdges leaves that axis alone.
						detlaX = 0;
						canScrollX = false;
					}
					if (rectF.height() < getHeight()) {
						detlaY = 0;
						canScrollY = false;
					}

					// 移动 - 修改  图片的本身  拿到matrix
					imageMatrix.postTranslate(detlaX, detlaY);
					// Clamping right after the move keeps the image covering the view on
					// scrollable axes, so dragging cannot open a gap.
					clampToEdges();
					setImageMatrix(imageMatrix); //重新设置矩阵
				}
				// 更新点击
				lastX = x;
				lastY = y;
				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Clearing the count makes the next event re-seed the last point instead of using
				// a stale one.
				lastPointerCount = 0; //还原状态 抬起后会有down事件
				break;
		}
		// Returning true keeps later events of the gesture coming to this listener.
		return true;  //自己处理
	}

	/***
	 * 逐帧缩放到目标缩放值
	 **/
	private class ZoomRunnable implements Runnable {
		
		private float scale;
		private float x;
		private float y;
		
		private float targetScale;  //目标
		public ZoomRunnable(float x, float y,float targetScale) {
			this.x = x;
			this.y = y;
			this.targetScale = targetScale;
			// Picks a per-frame factor: 1.08 to grow or 0.96 to shrink.
			if (getScale() < targetScale) {
				scale = 1.08f; // 如果当前缩放值小于目标值 放大 大于 缩小
			} else if (getScale() > targetScale) {
				scale = 0.96f;
			}
		}

		@Override
		public void run() {
			Log.e("ScaleView", "ScaleRunnale: ");
			imageMatrix.postScale(scale, scale, x, y); // 缩放到指定的位置
			centerImage(); // 防止留白
			setImageMatrix(imageMatrix);

			float currentScale = getScale();
			// 放大时未达到目标值 或 缩小时仍大于目标值 则继续
			if ((scale > 1f && currentScale < targetScale) || (scale < 1f && currentScale > targetScale)) {
				// Each frame is posted about 16 ms later, so the zoom runs on the view's thread
				// without blocking it.
				postDelayed(this, 16); // 循环的去调用Runnable
			} else { // 达到目标后停止,对最后一次的scale矫正
				// The last step overshoots, so it is scaled back onto the target. Example: from 1
				// to 3 at 1.08 per frame, frame 14 reaches about 2.94 and frame 15 about 3.17, so
				// the correction is 3 / 3.17, about 0.95.
				float deltaScale = targetScale / currentScale;
				imageMatrix.postScale(deltaScale, deltaScale, x, y);
				centerImage(); // 防止留白
				setImageMatrix(imageMatrix);
				// Clearing the flag lets the next double tap start a new zoom.
				animating = false;
			}
		}

	}
}
