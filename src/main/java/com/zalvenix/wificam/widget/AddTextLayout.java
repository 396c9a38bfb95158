/*
 * Hosts one draggable text view, inflated from item_add_text, and exposes its text, color, size,
 * boldness, shadow and position. A touch listener on the text view records the start geometry on
 * each press. Once a press has lasted over 100 ms, each move shifts the cached edge values and
 * hands them to DragTextView.setBounds through moveScrawl, clamped to this layout's size. Short
 * presses fall through to the view's click handling, which onClick forwards to the registered
 * OnTVClickListener, and onLayout refreshes the cached edges after every layout pass.
 */
package com.zalvenix.wificam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalvenix.tf023.R;

/**
 * 自定义涂鸦控件
 */
public class AddTextLayout
        extends RelativeLayout implements View.OnClickListener
{

    // 是否拖动
    private boolean dragging;
    // 涂鸦View
    private DragTextView scrawlView;

    // 涂鸦区域居左/上/右/下值
    private int scrawlLeft, scrawlTop, scrawlRight, scrawlBottom, scrawlWidth, scrawlHeight, layoutWidth, layoutHeight;
    // 手指按下的时间，滑动位置
    private long downTime = 0;
    /**
     * moveTime is only compared with downTime, so moves within 100 ms of the press are ignored.
     */
    private long moveTime = 0;
    /**
     * downX and downY are in the text view's own coordinates, as the touch listener's events give
     * them.
     */
    private int downX = 0;
    private int downY = 0;
    /**
     * Offset applied by the latest move step; moveScrawl adds it to all four cached edges.
     */
    private int deltaX = 0;
    private int deltaY = 0;
    //点击事件回调
    public OnTVClickListener listener;
    /**
     * Display density truncated to a whole number by the casts below, so 2.75 gives 2; used only
     * to scale the shadow in setShadow.
     */
    private int       density;

    public AddTextLayout(Context context) {
        super(context);
        density = (int) getResources().getDisplayMetrics().density;
        // Each constructor inflates the children and wires the listeners, so scrawlView is
        // non-null before onFinishInflate or any setter runs.
        initView(context);
    }

    public AddTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = (int) getResources().getDisplayMetrics().density;
        initView(context);
    }

    public AddTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = (int) getResources().getDisplayMetrics().density;
        initView(context);
    }

    public AddTextLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        density = (int) getResources().getDisplayMetrics().density;
        initView(context);
    }

    /**
     * 方法描述：移动View
     */
    private void moveScrawl() {
        // Shifting all four edges by the same offset keeps width and height unchanged before
        // clamping.
        scrawlLeft += deltaX;
        scrawlRight += deltaX;
        scrawlTop += deltaY;
        scrawlBottom += deltaY;

        //范围
        if (scrawlLeft < 0) {
            // Each clamp pins one edge to the layout and rebuilds the opposite edge from the
            // cached size, keeping the view inside. Example: layout width 500, view width 100,
            // left moved to 450 gives right 550, so right becomes 500 and left 400.
            scrawlLeft = 0;
            scrawlRight = scrawlLeft + scrawlWidth;
        }
        if (scrawlRight > layoutWidth) {
            scrawlRight = layoutWidth;
            scrawlLeft = scrawlRight - scrawlWidth;
        }
        if (scrawlTop < 0) {
            scrawlTop = 0;
            scrawlBottom = scrawlTop + scrawlHeight;
        }
        if (scrawlBottom > layoutHeight) {
            scrawlBottom = layoutHeight;
            scrawlTop = scrawlBottom - scrawlHeight;
        }

        // DragTextView keeps these bounds across later relayouts of this layout, so the moved
        // position persists.
        scrawlView.setBounds(scrawlLeft, scrawlTop, scrawlRight, scrawlBottom);
    }

    private void initView(Context context) {
        // Passing this as the root attaches the inflated children here, so the returned view is
        // this layout and the lookup finds the child text view.
        View view = View.inflate(context, R.layout.item_add_text, this);
        scrawlView = (DragTextView) view.findViewById(R.id.tv_scrawl);
        Log.i("AddTextLayout", "initView: ");
        scrawlView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                // Coordinates are relative to the text view, which moves with each step, so x
                // minus downX is the finger's travel since the last applied step. Example: press
                // at x 20 and move 5 px, x reads 25, delta 5 and the view shifts 5; after 3 more
                // px x reads 23 and delta is 3.
                int x = (int) event.getX();
                int y = (int) event.getY();

                switch (action) {

                    case MotionEvent.ACTION_DOWN:
                        // Geometry is re-read on each press so the cached edges and layout size
                        // match the current position before any move.
                        dragging = false;
                        downTime = System.currentTimeMillis();

                        downX = x;
                        downY = y;

                        scrawlLeft = scrawlView.getLeft();
                        scrawlTop = scrawlView.getTop();
                        scrawlRight = scrawlView.getRight();
                        scrawlBottom = scrawlView.getBottom();

                        scrawlWidth = scrawlView.getWidth();
                        scrawlHeight = scrawlView.getHeight();

                        layoutWidth = getWidth();
                        layoutHeight = getHeight();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveTime = System.currentTimeMillis();

                        // The 100 ms wait separates a tap from a drag; once passed, dragging stays
                        // true until the next press.
                        if (moveTime - downTime > 100) {
                            dragging = true;
                            deltaX = x - downX;
                            deltaY = y - downY;
                            moveScrawl();
                        }

                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                }

                // Returning true while dragging keeps the view's own touch handling from seeing
                // the rest of the gesture, so no click fires after a drag; otherwise the event
                // reaches the click listener.
                return dragging;
            }
        });
        scrawlView.setOnClickListener(this);
    }

    public int getCurrentTextColor() {
        return scrawlView.getCurrentTextColor();
    }

    /**
     * These getters read the text view's current geometry directly, not the cached edge fields.
     */
    public int getScrawlHeight() {
        return scrawlView.getHeight();
    }

    public int getScrawlLeft() {
        return scrawlView.getLeft();
    }

    public int getScrawlTop() {
        return scrawlView.getTop();
    }

    public int getScrawlWidth() {
        return scrawlView.getWidth();
    }

    public CharSequence getText() {
        return scrawlView.getText();
    }

    public float getTextSize() {
        return scrawlView.getTextSize();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_scrawl:
                // With no listener registered the click is dropped.
                if (listener != null) {
                    listener.onTVClick(v);
                }
                break;

            default:
                break;
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The text view exists here because the constructor already inflated it.
        Log.i("AddTextLayout", "onFinishInflate left: " + scrawlView.getLeft() + ", top:" + scrawlView.getTop() + ", right:" + scrawlView
                .getRight() + ", bottom:" + scrawlView.getBottom());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refreshes the cached edges after the children are placed, overwriting any values given
        // through the setScrawl setters.
        scrawlLeft = scrawlView.getLeft();
        scrawlTop = scrawlView.getTop();
        scrawlRight = scrawlView.getRight();
        scrawlBottom = scrawlView.getBottom();
        Log.i("AddTextLayout", "onLayout scrawlLeft: " + scrawlLeft + ", scrawlTop:" + scrawlTop + ", scrawlRight:" + scrawlRight + ", " +
                "scrawlBottom:" + scrawlBottom);
    }

    public void setBold(boolean bold) {
        // Applies synthetic bold through the text view's paint rather than changing its typeface.
        scrawlView.getPaint().setFakeBoldText(bold);
    }

    public void setOnTVClickListener(OnTVClickListener listener) {
        this.listener = listener;
    }

    public void setScrawlBottom(int scrawlBottom) {
        // These setters only change the cached edges and do not move the view; the next press or
        // layout pass replaces them.
        this.scrawlBottom = scrawlBottom;
    }

    public void setScrawlLeft(int scrawlLeft) {
        this.scrawlLeft = scrawlLeft;
    }

    public void setScrawlRight(int scrawlRight) {
        this.scrawlRight = scrawlRight;
    }

    public void setScrawlText(String text) {
        scrawlView.setText(text);
    }

    public void setScrawlTop(int scrawlTop) {
        this.scrawlTop = scrawlTop;
    }

    public void setShadow(boolean shadow) {
        if (shadow) {
            // Blur and offsets scale with the truncated density, e.g. density 3 gives radius 9 px
            // and offsets of 6 px.
            scrawlView.setShadowLayer(3 * density, 2 * density, 2 * density, getResources().getColor(R.color.yinying));
        } else {
            // A zero radius removes the shadow layer, so the offsets and color here have no
            // visible effect.
            scrawlView.setShadowLayer(0 * density, 0 * density, 0 * density, getResources().getColor(R.color.yinying));
        }

    }

    /**
     * Receives taps on the text view, meaning presses with no move step applied after the 100 ms
     * threshold.
     */
    public interface OnTVClickListener {
        void onTVClick(View view);
    }
}
