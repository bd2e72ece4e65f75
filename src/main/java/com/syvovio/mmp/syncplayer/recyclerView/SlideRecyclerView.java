/*
 * Lets the user swipe a row sideways to reveal a menu behind it. Only a row that is a ViewGroup
 * with exactly two children slides, and its second child's width sets how far it opens.
 * onInterceptTouchEvent picks the row on ACTION_DOWN and claims the gesture once motion is clearly
 * horizontal. onTouchEvent then drags the row and, on release, starts a Scroller animation that
 * computeScroll plays frame by frame to the open or closed end. The fields carry state from one
 * event to the next, and the casts to LinearLayoutManager require that layout manager.
 */
package com.syvovio.mmp.syncplayer.recyclerView;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SlideRecyclerView extends RecyclerView {

    private int touchSlop;// 判定为拖动的阈值
    private int slidingPosition;// 正在滑动的ViewPosition
    private boolean isSliding;// 是否正在滑动
    private float lastX; // 上次触发ACTION_MOVE事件的X值
    /**
     * Touch-down point, used to measure how far and in which direction the finger has moved.
     */
    private float downX;
    private float downY;
    private Rect childRect; // 点击区域的Rect
    private int menuWidth;// 需要滑动菜单的宽度
    /**
     * Kept after a gesture ends so that a later touch on another row can close this one.
     */
    private ViewGroup slidingView;

    private Scroller scroller;// 可进行滑动
    private VelocityTracker velocityTracker;// 判断滑动的速度

    public SlideRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 获取可以被认为是滑动的距离
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 初始化Scroller，可进行滚动操作
        scroller = new Scroller(context);
    }

    /**
     * 添加滑动速度监听
     */
    private void addVelocityTrackerEvent(MotionEvent event) {
        // Obtained lazily, so the first event of each gesture gets a fresh tracker after the
        // previous one was recycled on UP or CANCEL.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * 回收VelocityTracker
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        // While the settle animation runs, each frame moves the row to the scroller's current x
        // and invalidates to request the next frame. It stops once computeScrollOffset returns
        // false.
        if (scroller.computeScrollOffset()) {
            slidingView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        ViewGroup tempViewGroup;
        addVelocityTrackerEvent(motionEvent);
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stopping a running settle leaves the row wherever the animation had reached.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastX = downX = x;
                downY = y;
                slidingPosition = pointToPosition(x, y);
                // 无效的position, 不做任何处理
                if (slidingPosition == NO_POSITION) {
                    return super.onInterceptTouchEvent(motionEvent);
                }
                // 获取我们点击的item view; a row that is not a ViewGroup does not slide
                View touched = getChildAt(slidingPosition - ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition());
                tempViewGroup = touched instanceof ViewGroup ? (ViewGroup) touched : null;

                // 如果之前有打开过，则先将其隐藏
                if (slidingView != null && tempViewGroup != slidingView && slidingView.getScrollX() != 0) {
                    slidingView.scrollTo(0, 0);
                }

                // 更新slidingView
                slidingView = tempViewGroup;
                // 更新菜单可滚动宽度
                if (slidingView != null && slidingView.getChildCount() == 2) {
                    menuWidth = slidingView.getChildAt(1).getWidth();
                } else {
                    menuWidth = -1;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Units of 1000 give pixels per second. For example, xVelocity -800 with yVelocity
                // 200 claims the gesture; so does a 20 px horizontal move against 5 px vertical
                // when touchSlop is 8.
                velocityTracker.computeCurrentVelocity(1000);
                float xVelocity = velocityTracker.getXVelocity();
                float yVelocity = velocityTracker.getYVelocity();
                if (Math.abs(xVelocity) > 600 && Math.abs(xVelocity) > Math.abs(yVelocity)) {
                    isSliding = true;
                    // Returning true sends the rest of the gesture to onTouchEvent, and isSliding
                    // tells it to drag the row.
                    return true;
                } else if (Math.abs(x - downX) >= touchSlop && Math.abs(x - downX) > Math.abs(y - downY)) {
                    isSliding = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                recycleVelocityTracker();
                break;

            default:
                break;

        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // 正在滑动，则消费
        if (isSliding && slidingPosition != NO_POSITION) {
            // 获取motionEvent位置X
            float x = motionEvent.getX();
            addVelocityTrackerEvent(motionEvent);
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 可忽略
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (menuWidth == -1) {
                        break;
                    }
                    // dx is positive when the finger moves left, which raises scrollX and reveals
                    // the menu. For example, lastX 300 and x 290 give dx 10.
                    float dx = lastX - x;
                    // 最小滚动即最小View的左边
                    int minScrollX = 0;
                    // 最大滚动为删除菜单的宽度
                    int maxScrollX = menuWidth;

                    // 只在最小与最大滚动范围内滚动
                    if (slidingView.getScrollX() + dx <= maxScrollX && slidingView.getScrollX() + dx > minScrollX) {
                        slidingView.scrollBy((int) dx, 0);
                    }
                    // Updated even when the step was dropped, so a dropped distance is not added
                    // to the next move.
                    lastX = x;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled slide settles and resets like a lifted finger.
                    if (menuWidth != -1) {
                        int scrollX = slidingView.getScrollX();
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = velocityTracker.getXVelocity();

                        // 向左 显示删除
                        if (velocityX < -600) {
                            this.scroller.startScroll(scrollX, 0, menuWidth - scrollX, 0, Math.abs(menuWidth - scrollX));
                        } else if (velocityX >= 600) { // 向右 关闭删除
                            this.scroller.startScroll(scrollX, 0, -scrollX, 0, Math.abs(scrollX));
                        } else if (scrollX >= menuWidth / 2) {
                            this.scroller.startScroll(scrollX, 0, menuWidth - scrollX, 0, Math.abs(menuWidth - scrollX));
                        } else {
                            this.scroller.startScroll(scrollX, 0, -scrollX, 0, Math.abs(scrollX));
                        }
                        invalidate();
                    }
                    // The reset happens whether or not a settle was started. -1 equals
                    // NO_POSITION, so the next gesture must be claimed again in
                    // onInterceptTouchEvent.
                    menuWidth = -1;
                    // 重置
                    isSliding = false;
                    slidingPosition = -1;
                    recycleVelocityTracker();
                    break;

                default:
                    break;
            }
            return true;
        } else {
            // 如果之前有打开过，则自动关闭
            closeSlidingView();
            recycleVelocityTracker();

        }
        return super.onTouchEvent(motionEvent);
    }

    /**
     * Jumps straight to scrollX 0 with no animation; it does nothing if no row was ever touched.
     */
    public void closeSlidingView() {
        // 如果之前有打开过，则自动关闭
        if (slidingView != null && slidingView.getScrollX() != 0) {
            slidingView.scrollTo(0, 0);
        }
    }


    /**
     * Hit-tests visible children from the last index down, in this view's own coordinates. Returns
     * the child index plus the first visible position, or -1 if no child is hit. childRect is reused so each
     * touch allocates nothing.
     */
    public int pointToPosition(int x, int y) {
        // Without a layout manager there is nothing to hit-test.
        if (getLayoutManager() == null) return NO_POSITION;
        int firstVisiblePosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        Rect frame = childRect;
        if (childRect == null) {
            childRect = new Rect();
            frame = childRect;
        }

        final int count = getChildCount();
        // Going from the last index down gives the child drawn on top priority where hit rects
        // overlap.
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            // Hidden and gone children are skipped, so a touch over them can fall through to a
            // child below.
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(frame);
                if (frame.contains(x, y)) {
                    return firstVisiblePosition + i;
                }
            }
        }
        return -1;
    }
}
