/*
 * A ViewPager whose swiping stays off until setScrollable(true). While off, it neither intercepts
 * touches from its pages nor drags on them, so pages change only through calls in code.
 */
package com.ty.safepolice.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/*
禁止viewpager手动滑动
* */
public class ControlScrollViewPager extends ViewPager {
    private boolean scrollable = false;

    public ControlScrollViewPager(Context context) {
        super(context);
    }

    public ControlScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scroll) {
        this.scrollable = scroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true while disabled consumes the gesture, so no drag ever starts.
        if (!scrollable) {
            return true;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false while disabled leaves every touch to the child views.
        return scrollable ? super.onInterceptTouchEvent(event) : false;
    }
}
