/*
 * Shows a looping carousel by giving a ViewPager 1000 virtual items and mapping each item to a
 * real page with a modulo of the data source's page count. The data source builds each page view
 * and hears of the selected real page from the adapter's finishUpdate. That method also jumps away
 * from the first and last virtual items without animation, so swiping never hits an edge. A timer
 * task, when run, advances currentPage and posts a message so scrollHandler moves the pager,
 * skipping while the user touches it. The ViewPager exists only after onFinishInflate, so
 * setAdapter and the page methods need inflation finished first.
 */
package com.zalvenix.wificam.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalvenix.tf023.R;
import com.zalvenix.wificam.utils.DensityUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义轮播图片控件
 */
public class CarouselView extends FrameLayout implements ViewPager.OnPageChangeListener {
    private ViewPager     viewPager;
    private Context       context;
    /**
     * Virtual item count returned by the adapter; with 4 real pages, items 0 to 999 map to pages
     * 0, 1, 2, 3 repeating.
     */
    private int           loopCount   = 1000;
    private int           pageCount;          //单页数量
    private int           pageMargin;
    /**
     * Holds a virtual item index, updated by onPageSelected and the timer task, not a real page.
     */
    private int           currentPage = 0;    //当前页
    /**
     * Set by the pager's touch listener on press or move and cleared on up or cancel; the timer
     * task skips advancing while it is true.
     */
    private boolean       userTouching=false; //用户是否在此View上有触摸行为
    private CarouselPagerAdapter adapter;
    private CarouselDataSource   dataSource;

    public CarouselView(Context context) {
        super(context);
        this.context = context;
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * 初始化ViewPager
     */
    private void setupAdapter() {
        //清空adapter
        viewPager.setAdapter(null);
        // With empty data the pager is left without an adapter and pageCount keeps its previous
        // value.
        if(dataSource.isEmpty()){
            //空数据直接返回
        }else{
            // pageCount must be set before the adapter exists, since instantiateItem takes
            // positions modulo it.
            pageCount=dataSource.getCount();
            adapter = new CarouselPagerAdapter();
            viewPager.setAdapter(adapter);
            // Item 0 is an edge buffer, so the first finishUpdate moves the pager on to item
            // pageCount, showing the same page 0 with room to swipe back.
            viewPager.setCurrentItem(0);

            //设置用户触摸viewpager后，自动循环的效果将会停止
            viewPager.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:

                            userTouching=true;
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            userTouching=false;
                            break;
                    }

                    // Returning false leaves swipe handling to the ViewPager; the listener only
                    // tracks touch state.
                    return false;
                }
            });
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Stores the raw virtual index; finishUpdate, not this method, reports the real page to
        // the data source.
        currentPage = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * adapter stays null if setAdapter has never been given non-empty data; then only the pager's
     * item is set.
     */
    public void selectPage(int position){
        // dataSource must be non-null here.
        pageCount=dataSource.getCount();
        viewPager.setCurrentItem(position);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void scrollToItem(int position) {
        int count = dataSource.getCount();

        pageCount = count;
        // Zero pages returns before the modulo below can divide by zero.
        if (pageCount == 0)
            return;

        // Forces the next finishUpdate to report the selected page even when the real page index
        // did not change.
        pendingNotify = true;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Index 0 maps to pager item count, not 0, so the pager never sits on item 0. For count = 4:
        // position 8 gives item 4, position 5 gives item 1.
        int index = position % count;
        if (index == 0) {
            viewPager.setCurrentItem(count);
        }
        else
            viewPager.setCurrentItem(index);
    }

    /**
     * 为true时，下次页面更新完成后即使页码未变也回调选中页
     */
    private boolean pendingNotify=false;
    /**
     * After onDetachedFromWindow cancels this Timer it cannot schedule tasks again.
     */
    private Timer           timer               = new Timer();
    private TimerTask autoScrollTask = new TimerTask() {
        @Override
        public void run() {
            if(!userTouching){
                currentPage=(currentPage+1)%loopCount;
                // The task runs on the timer's thread, so the pager move is handed to
                // scrollHandler instead of done here.
                scrollHandler.sendEmptyMessage(100);
            }
        }
    };


    /** 自动轮播处理 */
    private Handler         scrollHandler       = new Handler() {
        // For pageCount 4 the last item 999 is replaced by item 7, the same real page 3, set
        // without animation.
        public void handleMessage(Message msg) {
            //到达最后一页时不带动画跳回
            if (currentPage == loopCount - 1)
                viewPager.setCurrentItem(pageCount + (loopCount - 1) % pageCount, false);
            else
                viewPager.setCurrentItem(currentPage);
        }
    };



    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflating with a null parent and adding the result afterwards makes the carousel layout
        // the single child of this frame.
        View view = LayoutInflater.from(context).inflate(R.layout.carousel_layout,
                                                         null);
        viewPager = (ViewPager) view.findViewById(R.id.gallery);
        pageMargin = DensityUtils.dp2px(context, 5);
        // Registers this view for page changes; the onPageSelected override records the selected position
        // in currentPage.
        viewPager.addOnPageChangeListener(this);

        addView(view);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        timer.cancel();
    }

    class CarouselPagerAdapter extends PagerAdapter {
        private int lastPosition=-1;
        @Override
        public int getCount() {
            // Constant virtual count; data size enters only through pageCount in instantiateItem
            // and finishUpdate.
            return loopCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so changed
            // content from the data source is picked up.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Maps the virtual item to a real page, e.g. item 10 with 4 pages builds page 2.
            position = position % pageCount;

            View view = dataSource.createPageView(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            int current = viewPager.getCurrentItem();
            // Item 0 and the last item are edge buffers. Jumping without animation to an equal
            // page keeps a swipe in both directions possible. For pageCount 4: item 0 goes to 4,
            // item 999 goes to 7, the same page as 999 and not an edge.
            if (current == 0) {
                current = pageCount;
                viewPager.setCurrentItem(current, false);
            }
            else if (current == loopCount - 1) {
                current = pageCount + (loopCount - 1) % pageCount;
                viewPager.setCurrentItem(current, false);
            }

            //执行委托
            if (lastPosition != current % CarouselView.this.pageCount) {
                // Reports only when the real page changes; lastPosition starts at -1, so the first
                // update always reports.
                lastPosition = current % CarouselView.this.pageCount;
                dataSource.onPageSelected(lastPosition);
            }
            else if (CarouselView.this.pendingNotify) {
                // pendingNotify is cleared here, so a forced report happens once.
                CarouselView.this.pendingNotify = false;
                lastPosition = current % CarouselView.this.pageCount;
                dataSource.onPageSelected(lastPosition);
            }

        }
    }

    /*************************************** 轮播图片 **************************************/

    public interface CarouselDataSource {
        /**
         * Called by instantiateItem with a real page index from 0 to getCount minus 1; the
         * returned view is added to the pager.
         */
        View createPageView(int position);

        /**
         * Checked only by setupAdapter; true leaves the pager without an adapter.
         */
        boolean isEmpty();

        int getCount();

        /**
         * Receives the real page index from finishUpdate.
         */
        void onPageSelected(int selected);
    }

    public void setAdapter(CarouselDataSource dataSource) {
        this.dataSource = dataSource;
        // A null data source is stored without touching the pager.
        if(dataSource!=null){
            setupAdapter();

        }
    }

    /**
     * 捕获触摸事件处理过程中抛出的异常
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any exception from the frame's intercept handling is printed and swallowed, and the
        // event is then treated as not intercepted.
        boolean intercepted=false;
        try {
            intercepted= super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result=false;
        try {
            // Exceptions are printed and swallowed here too, and the event then counts as not
            // handled.
            result=super.onTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setCurrentPage(int index) {
        if(viewPager!=null){
            // index is a virtual item, not a real page; before inflation finishes the call does
            // nothing.
            viewPager.setCurrentItem(index);
        }
    }
}
