/*
 * Draws a movable, resizable selection rectangle, shades everything outside it, and reports the
 * rectangle's top-left point and size to a SizeChangedListener, if one is set, as it changes.
 * onLayout and setScaleState rebuild the four corner points centered in the view. Touch input then
 * either drags the whole rectangle or, when the press lands near a corner, resizes from that
 * corner. A corner drag runs updateMoveMode, fitOffsetsToRatio and clampOffset, then
 * moveCornersByOffset in free mode or moveCorner with a locked ratio, and finally updateFrameSize.
 * These steps pass results through shared fields, not return values.
 */
package com.zalvenix.wificam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalvenix.tf023.R;

public class FloatChoiceView extends View{

	private final String tag = "FloatChoiceView";
	
	private float viewWidth;				//控件视图宽
	private float viewHeight;				//控件视图高
	private float frameWidth;				//选择区域总宽度
	private float frameHeight;				//选择区域总高度
	
	private float density;
	private float strokeWidth;				//选择框线宽2
	private float cornerStroke;				//选择框每个角线宽4
	private float cornerLength;				//选择框每个角线长
	private float cornerInset;				//选择框偏移长度（大体上）
	private float cornerOffset;				//选择框细节偏移量（细节上）
	
	/**
	 * 0 leaves width and height independent; 1 to 5 lock the frame to the ratios that
	 * setScaleState builds, and corner drags then go through fitOffsetsToRatio and moveCorner.
	 */
	private int scaleState = 0;							//指定的缩放比例

	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; onDraw draws the thirds grid only
	 * while it is set.
	 */
	private boolean touching = false;
	private int lastX = 0;					//上次触摸点x坐标
	private int lastY = 0;					//上次触摸点y坐标
	/**
	 * lastX and lastY are updated after every move event, so deltaX and deltaY hold the step since
	 * the previous event, not since the press.
	 */
	private int deltaX = 0;					//上次触摸点与这次触摸点间的x差值
	private int deltaY = 0;					//上次触摸点与这次触摸点间的y差值

	/**
	 * Static, so one value is shared by every instance of this view. ACTION_DOWN clears it when a
	 * corner is hit, and ACTION_UP or ACTION_CANCEL sets it back.
	 */
	private static boolean wholeMove = true;
	/**
	 * Each instance has its own frame. The array is null until onLayout or setScaleState builds
	 * it, so drawing or touching before then fails.
	 */
	private float[][] corners;		//顺序：左上，右上，左下，右下
	/**
	 * True until the first onLayout builds this instance's frame; a new size rebuilds it too.
	 */
	private boolean needLayout = true;

	/**
	 * Static like wholeMove; it keeps the last grabbed corner after release and follows the
	 * corners array order.
	 */
	static int selectedCorner = -1;	//指示当前选中的角
	/**
	 * -1 while scaleState is 0; otherwise updateMoveMode sets it on each corner-drag event, and
	 * clampOffset reads it to pick the bound to check.
	 */
	private int moveMode;					//边角拖动模式，0为向外放大，1为向内缩小
	/**
	 * Each move event starts these as the absolute deltas. fitOffsetsToRatio may derive one from
	 * the other, and the clamping methods set an axis to zero to block it for that event.
	 */
	private float changeOffsetX, changeOffsetY;	//角落变化X和Y方向偏移，缩放为绝对值
	
	public SizeChangedListener sizeListener;	//用于返回View尺寸变化监听
	
	public FloatChoiceView(Context context) {
		this(context, null);
		
	}
	
	public FloatChoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Every dp size below scales by the screen's density, 0.75 and 1.5 included.
		density = getResources().getDisplayMetrics().density;

		frameWidth = 200 * density;
		frameHeight = 200 * density;
		strokeWidth = 2 * density;
		cornerStroke = 4 * density;
		cornerLength = 20 * density;

		// At density 2 this gives (8 - 4) / 2 = 2, the half-width by which a thick corner line
		// sticks out past the thin frame line.
		cornerInset = (cornerStroke - strokeWidth) / 2;
		// Distance from the frame line to the outer edge of a corner stroke, equal to cornerInset
		// plus half a cornerStroke: at density 2 that is 2 + 4 = 6.
		cornerOffset = cornerStroke - strokeWidth/2;
		touching = false;
		lastX = 0;
		lastY = 0;
		deltaX = 0;
		deltaY = 0;
		moveMode = -1;
		changeOffsetX = 0;
		changeOffsetY = 0;
		setFocusable(true);
		setFocusableInTouchMode(true);
		markLayoutNeeded();
	}

	/**检测是否触摸到了角落*/
	private int findCornerIndex(float x, float y) {
		// Tests corners in array order and returns the first whose point lies within cornerLength
		// in straight-line distance, or -1. At density 2 the reach is 40 px: a press 30 px across
		// and 20 px down from a corner is about 36 px away and hits, while 30 and 30 is about 42
		// and misses.
		for (int i = 0; i < corners.length; i++) {
			float cornerX = corners[i][0];
			float cornerY = corners[i][1];
			if (cornerLength >= Math.sqrt((float) Math.pow((x - cornerX), 2) + (float) Math.pow((y - cornerY), 2))) {
				return i;
			}
		}
		return -1;
	}

	private void markLayoutNeeded() {
		needLayout = true;
	}
	
	/**更新角落UI显示效果*/
	private void moveCorner(int selectedCorner, int offsetX, int offsetY){
		// Ratio-locked counterpart of moveCornersByOffset. offsetX and offsetY only pick the
		// direction; each step is the unsigned, already fitted and clamped changeOffset. Example:
		// top-left, scaleState 1, a drag of (+6, -2). The offsets become 2 and 2, the first branch
		// adds them, and the corner moves 2 px right and 2 px down.
		switch (selectedCorner) {
			case 0:
				// In each corner case, opposite-sign and same-sign diagonal pairs move the same
				// way, so the drag's horizontal sign decides grow or shrink, and a straight up or
				// down drag's vertical sign. The adjacent corners move too, which keeps the shape a
				// rectangle.
				if (offsetX > 0 && offsetY <= 0) {	
					corners[0][0] += changeOffsetX;
					corners[0][1] += changeOffsetY;
					corners[1][1] += changeOffsetY;
					corners[2][0] += changeOffsetX;
				}else if (offsetX < 0 && offsetY >= 0) {
					corners[0][0] -= changeOffsetX;
					corners[0][1] -= changeOffsetY;
					corners[1][1] -= changeOffsetY;
					corners[2][0] -= changeOffsetX;
				} else if (offsetX <= 0 && offsetY < 0) {
					corners[0][0] -= changeOffsetX;
					corners[0][1] -= changeOffsetY;
					corners[1][1] -= changeOffsetY;
					corners[2][0] -= changeOffsetX;
				}else if (offsetX >= 0 && offsetY > 0) {
					corners[0][0] += changeOffsetX;
					corners[0][1] += changeOffsetY;
					corners[1][1] += changeOffsetY;
					corners[2][0] += changeOffsetX;
				}
				break;
			case 1:
				if (offsetX >= 0 && offsetY < 0) {	
					corners[1][0] += changeOffsetX;
					corners[1][1] -= changeOffsetY;
					corners[0][1] -= changeOffsetY;
					corners[3][0] += changeOffsetX;
				}else if (offsetX <= 0 && offsetY > 0) {
					corners[1][0] -= changeOffsetX;
					corners[1][1] += changeOffsetY;
					corners[0][1] += changeOffsetY;
					corners[3][0] -= changeOffsetX;
				} else if (offsetX < 0 && offsetY <= 0) {
					corners[1][0] -= changeOffsetX;
					corners[1][1] += changeOffsetY;
					corners[0][1] += changeOffsetY;
					corners[3][0] -= changeOffsetX;
				}else if (offsetX > 0 && offsetY >= 0) {
					corners[1][0] += changeOffsetX;
					corners[1][1] -= changeOffsetY;
					corners[0][1] -= changeOffsetY;
					corners[3][0] += changeOffsetX;
				}
				break;
			case 2:
				if (offsetX >= 0 && offsetY < 0) {	
					corners[2][0] += changeOffsetX;
					corners[2][1] -= changeOffsetY;
					corners[0][0] += changeOffsetX;
					corners[3][1] -= changeOffsetY;
				}else if (offsetX <= 0 && offsetY > 0) {
					corners[2][0] -= changeOffsetX;
					corners[2][1] += changeOffsetY;
					corners[0][0] -= changeOffsetX;
					corners[3][1] += changeOffsetY;
				} else if (offsetX < 0 && offsetY <= 0) {
					corners[2][0] -= changeOffsetX;
					corners[2][1] += changeOffsetY;
					corners[0][0] -= changeOffsetX;
					corners[3][1] += changeOffsetY;
				}else if (offsetX > 0 && offsetY >= 0) {
					corners[2][0] += changeOffsetX;
					corners[2][1] -= changeOffsetY;
					corners[0][0] += changeOffsetX;
					corners[3][1] -= changeOffsetY;
				}
				break;
			case 3:
				if (offsetX > 0 && offsetY <= 0) {	
					corners[3][0] += changeOffsetX;
					corners[3][1] += changeOffsetY;
					corners[1][0] += changeOffsetX;
					corners[2][1] += changeOffsetY;
				}else if (offsetX < 0 && offsetY >= 0) {
					corners[3][0] -= changeOffsetX;
					corners[3][1] -= changeOffsetY;
					corners[1][0] -= changeOffsetX;
					corners[2][1] -= changeOffsetY;
				} else if (offsetX <= 0 && offsetY < 0) {
					Log.i(tag, "changeOffsetX: " + changeOffsetX + ",changeOffsetY:" + changeOffsetY);
					corners[3][0] -= changeOffsetX;
					corners[3][1] -= changeOffsetY;
					corners[1][0] -= changeOffsetX;
					corners[2][1] -= changeOffsetY;
				}else if (offsetX >= 0 && offsetY > 0) {
					corners[3][0] += changeOffsetX;
					corners[3][1] += changeOffsetY;
					corners[1][0] += changeOffsetX;
					corners[2][1] += changeOffsetY;
				}
				break;
			default:
				break;
		}
	}
	
	/**根据拖动方向判断是向外放大还是向内缩小*/
	private void updateMoveMode(){
		// Must run after this event's deltaX and deltaY are set. 0 means the drag pushes the
		// grabbed corner outward and 1 inward. For the top-left corner, (-3, 5) gives 0 and (0, 4)
		// gives 1.
		if (scaleState == 0) {
			moveMode = -1; 
		}else {
			switch (selectedCorner) {
				case 0:
					if (deltaX <= 0 && deltaY <= 0 || deltaX < 0 && deltaY >= 0) {
						moveMode = 0;
					}else {
						moveMode = 1;
					}
					break;
				case 1:
					if (deltaX >= 0 && deltaY <= 0 || deltaX > 0 && deltaY >= 0) {
						moveMode = 0;
					}else {
						moveMode = 1;
					}
					break;
				case 2:
					if (deltaX <= 0 && deltaY >= 0 || deltaX < 0 && deltaY <= 0) {
						moveMode = 0;
					}else {
						moveMode = 1;
					}
					break;
				case 3:
					if (deltaX >= 0 && deltaY >= 0 || deltaX > 0 && deltaY <= 0) {
						moveMode = 0;
					}else {
						moveMode = 1;
					}
					break;
				default:
					break;
			}
		}
	}
	
	private void moveCornersByOffset(int selectedCorner, int offsetX, int offsetY){
		// An axis whose changeOffset was zeroed by clampOffset is dropped here, so a blocked axis
		// stops while the other still follows the finger.
		if (changeOffsetX == 0) {
			offsetX = 0;
		}
		if (changeOffsetY == 0) {
			offsetY = 0;
		}
		
		// Each case moves the grabbed corner by the signed step and carries one coordinate into
		// each neighbor, so the points stay a rectangle and the opposite corner stays put.
		switch (selectedCorner) {
			case 0:
				corners[0][0] += offsetX;
				corners[0][1] += offsetY;
				corners[1][1] += offsetY;
				corners[2][0] += offsetX;
				break;
			case 1:
				corners[1][0] += offsetX;
				corners[1][1] += offsetY;
				corners[0][1] += offsetY;
				corners[3][0] += offsetX;
				break;
			case 2:
				corners[2][0] += offsetX;
				corners[2][1] += offsetY;
				corners[3][1] += offsetY;
				corners[0][0] += offsetX;
				break;
			case 3:
				corners[3][0] += offsetX;
				corners[3][1] += offsetY;
				corners[2][1] += offsetY;
				corners[1][0] += offsetX;
				break;
			default:
				break;
		}
	}
	
	/**限制角落偏移，防止超出视图或小于最小尺寸*/
	private void clampOffset(){
		Log.i(tag, "borderLength_X: " + frameWidth + ",changeOffsetX:"+ changeOffsetX);
		// In free mode each axis is checked on its own. A step toward the opposite corner is
		// blocked at the minimum size, and a step away is blocked at the view edge.
		if (scaleState == 0) {
			switch (selectedCorner) {
				case 0:
					if (deltaX > 0) {
						// The minimum edge is twice cornerLength minus cornerOffset, 40 * 2 - 6 =
						// 74 px at density 2. A 78 px wide frame with a 5 px inward step would
						// reach 73, so the step is set to zero.
						if (frameWidth - changeOffsetX <= cornerLength * 2 - cornerOffset) {
							changeOffsetX = 0;
						}
					}else{
						if (corners[0][0] + deltaX <= 0) {
							changeOffsetX = 0;
						}
					}
					if (deltaY > 0) {
						if (frameHeight - changeOffsetY <= cornerLength * 2 - cornerOffset) {
							changeOffsetY = 0;
						}
					}else{
						if (corners[0][1] + deltaY <= 0) {
							changeOffsetY = 0;
						}
					}
					break;
				case 1:
					if (deltaX > 0) {
						if (corners[1][0] + deltaX >= viewWidth) {
							changeOffsetX = 0;
						}
					}else{
						if (frameWidth - changeOffsetX <= cornerLength * 2 - cornerOffset) {
							changeOffsetX = 0;
						}
					}
					if (deltaY > 0) {
						if (frameHeight - changeOffsetY <= cornerLength * 2 - cornerOffset) {
							changeOffsetY = 0;
						}
					}else{
						if (corners[1][1] + deltaY <= 0) {
							changeOffsetY = 0;
						}
					}
					break;
				case 2:
					if (deltaX > 0) {
						if (frameWidth - changeOffsetX <= cornerLength * 2 - cornerOffset) {
							changeOffsetX = 0;
						}
					}else{
						if (corners[2][0] + deltaX <= 0) {
							changeOffsetX = 0;
						}
					}
					
					if (deltaY > 0) {
						if (corners[2][1] + deltaY >= viewHeight) {
							changeOffsetY = 0;
						}
					}else{
						if (frameHeight - changeOffsetY <= cornerLength * 2- cornerOffset) {
							changeOffsetY = 0;
						}
					}
					break;
				case 3:
					if (deltaX > 0) {
		 				if (corners[3][0] + deltaX >= viewWidth) {
							changeOffsetX = 0;
						}
					}else{
						if (frameWidth - changeOffsetX <= cornerLength * 2 - cornerOffset) {
							changeOffsetX = 0;
						}
					}
					
					if (deltaY > 0) {
						if (corners[3][1] + deltaY >= viewHeight) {
							changeOffsetY = 0;
						}
					}else{
						if (frameHeight - changeOffsetY <= cornerLength * 2 - cornerOffset) {
							changeOffsetY = 0;
						}
					}
					break;
				default:
					break;
			}
		}else {
			if (moveMode == 0) {
				keepInsideView();
			}else if (moveMode == 1) {
				// Both offsets are cleared together, so a blocked resize stops entirely instead of
				// breaking the ratio.
				if ( (frameWidth - changeOffsetX <= cornerLength * 2 - cornerOffset) 
						|| (frameHeight - changeOffsetY <= cornerLength * 2 - cornerOffset) ) {
					changeOffsetX = 0;
					changeOffsetY = 0;
				}
			}
		}
	}
	
	/**根据四角位置计算选择框宽高*/
	private void updateFrameSize() {
		// Corners 0 and 1 always share a y, and 0 and 2 an x, so these distances are plain spans.
		// With (50, 20) and (250, 20) the width is 200.
		frameWidth = (float) Math.sqrt((float) Math.pow(corners[0][0]-corners[1][0], 2) + (float) Math.pow(corners[0][1]-corners[1][1], 2));
		frameHeight = (float) Math.sqrt((float) Math.pow(corners[0][0]-corners[2][0], 2) + (float) Math.pow(corners[0][1]-corners[2][1], 2));
	}
	
	/**根据选择的缩放模式，设置合适的变化X，Y偏移值*/
	private void fitOffsetsToRatio(){
		// A straight drag moves one axis only; with a locked ratio the other follows the frame's shape
		if (scaleState != 0 && changeOffsetX == 0) {
			// A 300 x 200 frame and a straight 6 px vertical step give changeOffsetX = 6 * 300 /
			// 200 = 9, before the ratio case below runs.
			changeOffsetX = changeOffsetY * frameWidth / frameHeight;
		} else if (scaleState != 0 && changeOffsetY == 0) {
			changeOffsetY = changeOffsetX * frameHeight / frameWidth;
		}
		// Each ratio case then rewrites one offset from the other. Case 1 with offsets 6 and 4
		// sets X to 4; case 5 with X of 8 sets Y to 6. An unknown scaleState leaves the pair as it
		// is.
		switch (scaleState) {
			case 1:		//1 : 1
				changeOffsetX = changeOffsetY;
				break;
			case 2:		//1 : 1.5
				changeOffsetY = changeOffsetX * 3 / 2;
				break;
			case 3: 	//3 : 2
				changeOffsetX = changeOffsetY * 3 / 2;
				break;
			case 4:		//3 : 4
				changeOffsetX = changeOffsetY * 3 / 4;
				break;
			case 5:		//4 : 3
				changeOffsetY = changeOffsetX * 3 / 4;
				break;
			default:
				break;
		}
	}
	
	/**设置移动时的偏移*/
	private void keepInsideView(){
		// In a whole move, a step that would put the left or right edge on or past the view border
		// cancels the horizontal step for that event, and likewise vertically. A left edge at 3
		// with deltaX -4 gives -1, so deltaX becomes 0.
		if (wholeMove) {
			if ((corners[0][0] + deltaX <= 0) || (corners[1][0] + deltaX >= viewWidth) ) {
				deltaX = 0;
			}
			if ((corners[0][1] + deltaY <= 0) || (corners[2][1] + deltaY >= viewHeight) ) {
				deltaY = 0;
			}
		}else {
			// For a corner drag only the grabbed corner's outer edges are tested, using the
			// unsigned offsets signed to point out of the frame; with a ratio, hitting one edge
			// clears both axes.
			switch (selectedCorner) {
				case 0:
					if (corners[0][0] - changeOffsetX <= 0) {
						changeOffsetX = 0;
						if (scaleState != 0) {  
							changeOffsetY = 0;
						}
					}
					if (corners[0][1] - changeOffsetY <= 0) {
						changeOffsetY = 0;
						if (scaleState != 0) {
							changeOffsetX = 0;
						}
					}
					break;
				case 1:
					if (corners[1][0] + changeOffsetX >= viewWidth) {
						changeOffsetX = 0;
						if (scaleState != 0) {
							changeOffsetY = 0;
						}
					}
					if (corners[1][1] - changeOffsetY <= 0) {
						changeOffsetY = 0;
						if (scaleState != 0) {	
							changeOffsetX = 0;
						}
					}
					break;
				case 2:
					if (corners[2][0] - changeOffsetX <= 0) {
						changeOffsetX = 0;
						if (scaleState != 0) {
							changeOffsetY = 0;
						}
					}
					if (corners[2][1] + changeOffsetY >= viewHeight) {
						changeOffsetY = 0;
						if (scaleState != 0) {	
							changeOffsetX = 0;
						}
					}
					break;
				case 3:
					if (corners[3][0] + changeOffsetX >= viewWidth ) {
						changeOffsetX = 0;
						if (scaleState != 0) {
							changeOffsetY = 0;
						}
					}
					if (corners[3][1] + changeOffsetY >= viewHeight) {
						changeOffsetY = 0;
						if (scaleState != 0) {
							changeOffsetX = 0;
						}
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Draws in layers: shading outside the frame, the thin outline, the thick corner brackets, and
	 * the thirds grid while a finger is down.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.i(tag, "onDraw: ");
		//四边透明区域
		Paint paintBackground = new Paint();
		paintBackground.setColor(Color.parseColor("#aa000000"));
		paintBackground.setStyle(Paint.Style.FILL);
		// The left and right strips cover the full height, while the top and bottom pieces span
		// only the frame's width, so no area is shaded twice.
		canvas.drawRect(0, 0, corners[0][0], viewHeight, paintBackground);
		canvas.drawRect(corners[1][0], 0, viewWidth, viewHeight, paintBackground);
		canvas.drawRect(corners[0][0], 0, corners[1][0], corners[0][1], paintBackground);
		canvas.drawRect(corners[2][0], corners[2][1], corners[3][0], viewHeight, paintBackground);
		
		//框线路径
		Paint paintRect = new Paint();
		paintRect.setColor(getResources().getColor(R.color.useless_dvr_text));
		paintRect.setStrokeWidth(strokeWidth);
		paintRect.setAntiAlias(true);
		paintRect.setStyle(Paint.Style.STROKE);
		canvas.drawRect(corners[0][0], corners[0][1], corners[3][0], corners[3][1], paintRect);
		
		//每个角上两条边
		Paint paintCorner = new Paint();
		paintCorner.setColor(Color.WHITE);
		paintCorner.setStrokeWidth(cornerStroke);
		paintCorner.setAntiAlias(true);
		//左上
		canvas.drawLine(corners[0][0] - cornerOffset, corners[0][1] - cornerInset, corners[0][0] - cornerInset + cornerLength, corners[0][1] - cornerInset, paintCorner);
		// The vertical stroke is centered cornerInset outside the frame line, so its outer edge
		// lies cornerOffset out. The horizontal line above starts at that edge, and the two
		// strokes close the corner.
		canvas.drawLine(corners[0][0] - cornerInset, corners[0][1] - cornerOffset, corners[0][0] - cornerInset, corners[0][1] - cornerInset+ cornerLength, paintCorner);
		//左下
		canvas.drawLine(corners[2][0] - cornerOffset, corners[2][1] + cornerInset, corners[2][0] - cornerInset + cornerLength, corners[2][1] + cornerInset, paintCorner);
		canvas.drawLine(corners[2][0] - cornerInset, corners[2][1] + cornerInset, corners[2][0] - cornerInset, corners[2][1] + cornerInset - cornerLength, paintCorner);
		//右上
		canvas.drawLine(corners[1][0] + cornerInset, corners[1][1] - cornerInset, corners[1][0] + cornerInset - cornerLength, corners[1][1] - cornerInset, paintCorner);
		canvas.drawLine(corners[1][0] + cornerInset, corners[1][1] - cornerOffset, corners[1][0] + cornerInset, corners[1][1] - cornerInset + cornerLength, paintCorner);
		//右下
		canvas.drawLine(corners[3][0] + cornerOffset, corners[3][1] + cornerInset, corners[3][0] + cornerInset - cornerLength, corners[3][1] + cornerInset, paintCorner);
		canvas.drawLine(corners[3][0] + cornerInset, corners[3][1] + cornerInset, corners[3][0] + cornerInset, corners[3][1] + cornerInset - cornerLength, paintCorner);
		
		if (touching) {
			//网格辅助线九宫格显示
			paintCorner.setColor(Color.WHITE);
			paintCorner.setStrokeWidth(1);
			paintCorner.setAntiAlias(true);
			paintCorner.setStyle(Paint.Style.STROKE);
			// Lines sit a third of frameWidth in from each side and a third of frameHeight from
			// top and bottom, shortened by cornerInset at each end.
			canvas.drawLine(corners[0][0] + frameWidth/3, corners[0][1] + cornerInset, corners[2][0] + frameWidth/3, corners[2][1] - cornerInset, paintCorner);
			canvas.drawLine(corners[1][0] - frameWidth/3, corners[1][1] + cornerInset, corners[3][0] - frameWidth/3, corners[3][1] - cornerInset, paintCorner);
			canvas.drawLine(corners[0][0] + cornerInset, corners[0][1] + frameHeight /3, corners[1][0] - cornerInset, corners[1][1] + frameHeight /3, paintCorner);
			canvas.drawLine(corners[2][0] + cornerInset, corners[2][1] - frameHeight /3, corners[3][0] - cornerInset, corners[3][1] - frameHeight /3, paintCorner);
		}
	}
	
	/**
	 * Any size change, not only the first layout, discards the user's frame and rebuilds it
	 * centered with the default insets.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (needLayout || viewWidth != getWidth() || viewHeight != getHeight()) {
			viewHeight = getHeight();
			viewWidth = getWidth();
			// Insets total 50 dp across and 20 dp down. At density 3 in a 1080 x 600 view the
			// frame is 930 x 540, with corners[0] at (75, 30) and corners[3] at (1005, 570).
			frameWidth = viewWidth -  50 * density;
			frameHeight = viewHeight -  20 * density;

			corners = new float[][]{
					{ (viewWidth - frameWidth) / 2, (viewHeight - frameHeight) / 2},
					{ (viewWidth + frameWidth) / 2, (viewHeight - frameHeight) / 2},
					{ (viewWidth - frameWidth) / 2, (viewHeight + frameHeight) / 2},
					{ (viewWidth + frameWidth) / 2, (viewHeight + frameHeight) / 2}
			};
			 
			if (sizeListener != null) {
				sizeListener.onBorderSizeChanged((int)corners[0][0],(int)corners[0][1],(int)frameWidth,(int)frameHeight);
			}
			
			needLayout = false;
			// A chosen ratio, set before the first layout too, is laid out on this size
			if (scaleState != 0) {
				int chosen = scaleState;
				// setScaleState does nothing when the value is unchanged, so the field is cleared
				// first to force the rebuild.
				scaleState = 0;
				setScaleState(chosen);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		
		switch (event.getAction()) {
		//手指点击
			case MotionEvent.ACTION_DOWN:
				touching = true;
				// A press within reach of a corner switches to corner resizing. Any other press
				// leaves wholeMove as UP or CANCEL left it, true, so the drag moves the whole
				// frame.
				if (findCornerIndex(event.getX(), event.getY()) != -1) {
					wholeMove = false;
					selectedCorner = findCornerIndex(event.getX(), event.getY());
				}
				
				lastX = x;
				lastY = y;
				invalidate();
				break;
			//手指移动
			case MotionEvent.ACTION_MOVE:
				deltaX = x - lastX;
				deltaY = y - lastY;
				
				if (wholeMove) {
					// Clamping comes first, so the possibly zeroed deltas are what every corner is
					// shifted by.
					keepInsideView();
					for (int i = 0; i < corners.length; i++) {
						corners[i][0] +=  deltaX;
						corners[i][1] +=  deltaY;
						// This runs inside the loop, so the listener and invalidate fire four
						// times per event. corners[0] has already moved on the first pass, so all
						// four reports are equal.
						if (sizeListener != null) {
							sizeListener.onBorderSizeChanged((int)corners[0][0],(int)corners[0][1],(int)frameWidth,(int)frameHeight);
						}
						invalidate();
					}
				}else {
					// The mode needs this event's deltas, the fit needs the raw magnitudes, the
					// clamp needs both, and the frame size is recomputed only after the corners
					// move.
					updateMoveMode();
					changeOffsetX = Math.abs(deltaX);
					changeOffsetY = Math.abs(deltaY);
					fitOffsetsToRatio();
					Log.i(tag, "offsetX: " + deltaX + ",offsetY:" + deltaY);
					clampOffset();
					
					if (scaleState == 0) {
						moveCornersByOffset(selectedCorner, deltaX, deltaY);
					}else {
						moveCorner(selectedCorner, deltaX, deltaY);
					}
					
					updateFrameSize();	
					if (sizeListener != null) {
						sizeListener.onBorderSizeChanged((int)corners[0][0],(int)corners[0][1],(int)frameWidth,(int)frameHeight);
					}
					invalidate();
				}
				
				lastX = x;
				lastY = y;
				break;
			//手指松开
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touching = false;
				wholeMove = true;
				invalidate();
				break;
		}
		// Every event is consumed, even one starting outside the frame, so the view receives the
		// rest of the gesture.
		return true;
	}
	
	/**设置缩放比例并重置选择框*/
	public void setScaleState(int scaleState){
		if (this.scaleState != scaleState) {
			this.scaleState = scaleState;
			
			switch (scaleState) {
				case 0:	//实际
					frameWidth = viewWidth -  50 * density;
					frameHeight = viewHeight -  20 * density;
					break;
				case 1:	//1:1
					frameHeight = viewHeight -  20 * density;
					frameWidth = frameHeight ;
					break;
				case 2:	//2:3 
					// Each ratio case compares the view's shape with the ratio to pick the
					// limiting side. That side keeps the default inset, and the other follows from
					// the ratio.
					if (viewWidth/2 > (viewHeight/3)) {
						frameHeight = viewHeight -  20 * density;
						frameWidth = frameHeight * 2 /3;
					}else{
						frameWidth = viewWidth -  50 * density;
						frameHeight = frameWidth * 3 /2;
					}
					break;
				case 3:	//3:2
					if (viewWidth/3 > (viewHeight/2)) {
						frameHeight = viewHeight -  20 * density;
						frameWidth = frameHeight * 3 / 2;
					}else{
						frameWidth = viewWidth -  50 * density;
						frameHeight = frameWidth * 2 / 3;
					}
					break;
				case 4:	//3:4
					if (viewWidth/3 > (viewHeight/4)) {
						frameHeight = viewHeight -  20 * density;
						frameWidth = frameHeight * 3 /4;
					}else{
						frameWidth = viewWidth -  50 * density;
						frameHeight = frameWidth * 4 / 3;
					}
					break;
				case 5:	//4:3
					// At density 3 in a 1080 x 600 view, 270 > 200, so the height is 540 and the
					// width 720, placing corners[0] at (180, 30).
					if (viewWidth/4 > (viewHeight/3)) {
						frameHeight = viewHeight -  20 * density;
						frameWidth = frameHeight * 4 /3;
					}else{
						frameWidth = viewWidth -  50 * density;
						frameHeight = frameWidth * 3 / 4;
					}
					break;
				default:
					break;
			}
			//重新计算四角位置
			corners = new float[][]{
					{ (viewWidth - frameWidth) / 2, (viewHeight - frameHeight) / 2},
					{ (viewWidth + frameWidth) / 2, (viewHeight - frameHeight) / 2},
					{ (viewWidth - frameWidth) / 2, (viewHeight + frameHeight) / 2},
					{ (viewWidth + frameWidth) / 2, (viewHeight + frameHeight) / 2}
			};
			 
			if (sizeListener != null) {
				sizeListener.onBorderSizeChanged((int)corners[0][0],(int)corners[0][1],(int)frameWidth,(int)frameHeight);
			}
			
			invalidate();
		}
	}
	
	public void setSizeChangedListener(SizeChangedListener client) {
		sizeListener = client;
	}
	
	/**View尺寸变化回调接口*/
	public interface SizeChangedListener {
		public void onBorderSizeChanged(int topLeftX, int topLeftY, int width, int height);
	}
}
