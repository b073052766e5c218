package pager;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Hosts a ViewPager (its first child in the layout XML) with clipChildren off, so the neighbour
 * pages stay visible at the sides. Touches on those side areas are passed on to the pager, and
 * the container redraws while pages scroll.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private final Point center = new Point();
    private final Point initialTouch = new Point();
    private boolean needsRedraw = false;

    public PagerContainer(Context context) {
        super(context);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Off so the neighbour pages, drawn outside the pager's bounds, are not cut off at the
        // container's edges.
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Checked before the cast, so a wrong layout fails here with a clear message rather than a
        // ClassCastException.
        if (!(getChildAt(0) instanceof ViewPager)) {
            throw new IllegalStateException("The first child of PagerContainer must be a ViewPager");
        }
        pager = (ViewPager) getChildAt(0);
        pager.addOnPageChangeListener(this);
    }

    public ViewPager getViewPager() {
        return pager;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The centre in this view's own coordinates; e.g. 1080 x 600 gives (540, 300).
        center.x = w / 2;
        center.y = h / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Shift the touch to the pager's centre, so a touch on a side page scrolls the pager.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Only the ACTION_DOWN point is stored. Every later event of the gesture gets the same
            // shift, so a drag keeps its relative movement.
            initialTouch.x = (int) ev.getX();
            initialTouch.y = (int) ev.getY();
        }
        ev.offsetLocation(center.x - initialTouch.x, center.y - initialTouch.y);
        return pager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Redraw so the side pages follow the scroll.
        if (needsRedraw) {
            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Redraw only while the pager is dragged or settling; once it is idle, no invalidate is
        // needed.
        needsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
    }
}
