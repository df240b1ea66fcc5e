/*
 * A ListView that keeps the section row of the topmost visible item pinned at the top and lets the
 * next section row push it upward. An internal scroll listener, installed through super,
 * recomputes the pinned row on every scroll and forwards the callbacks to the caller's listener.
 * The pinned row is a separate view obtained from the adapter, measured and laid out by hand and
 * painted in dispatchDraw, and dispatchTouchEvent takes over gestures that start on it.
 * pinnedView, pinnedPosition and pinnedOffset are shared by drawing and touch handling; adapter
 * data changes drop them until the next scroll callback rebuilds them.
 */
package com.nordevio.imagetools.pixellab;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose section rows (view types the adapter reports as pinned) stay at the top while
 * their section scrolls under them; the next section row pushes the pinned one up. The pinned copy
 * is a view from the adapter drawn over the list; touches on it reach its clickable children, or
 * else count as a click on the section row.
 */
public class PinnedSectionListView extends ListView {
    /**
     * Pinning is decided per view type, not per position: every row whose type returns true here
     * is a section row.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    /**
     * The pinned copy, its adapter position (-1 when none) and its vertical shift; the shift is 0
     * or negative while the next section row pushes it up.
     */
    View pinnedView;
    int pinnedPosition = -1;
    int pinnedOffset = 0;
    /**
     * The caller's listener; the slot in the superclass is occupied by the internal one installed
     * in init.
     */
    OnScrollListener userScrollListener;
    ListAdapter observedAdapter;
    /**
     * Non-null while a gesture that began on the pinned row is being handled here instead of by
     * the list.
     */
    View touchTarget;
    float downY;
    /**
     * Copy of that gesture's DOWN, kept so it can be replayed to the list if the gesture turns
     * into a drag.
     */
    MotionEvent downEvent;
    int touchSlop;

    /**
     * After any data change the pinned view or its position may be stale; dropping it lets the
     * next scroll callback create it again.
     */
    final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dropPinned();
        }

        @Override
        public void onInvalidated() {
            dropPinned();
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        init();
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Goes through super so the overriding setOnScrollListener below cannot replace the
        // listener that keeps the pinned row up to date.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (userScrollListener != null)
                    userScrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (userScrollListener != null)
                    userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                updatePinned(firstVisibleItem, visibleItemCount);
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stored rather than installed; the internal listener forwards both callbacks to it before
        // updating the pinned row.
        userScrollListener = l;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The previous adapter must stop notifying this list, or its changes would keep dropping
        // the pinned row of the new one.
        if (observedAdapter != null)
            observedAdapter.unregisterDataSetObserver(dataObserver);
        observedAdapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(dataObserver);
        dropPinned();
        super.setAdapter(adapter);
    }

    void dropPinned() {
        pinnedView = null;
        pinnedPosition = -1;
        touchTarget = null;
    }

    boolean isPinnedType(ListAdapter adapter, int position) {
        // The cast relies on the adapter implementing PinnedSectionListAdapter; updatePinned
        // checks that with instanceof before calling here.
        return ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    void updatePinned(int first, int visibleCount) {
        ListAdapter adapter = getAdapter();
        // Nothing can be pinned without a pinning adapter, with no visible rows, or when the first
        // visible position lies past the adapter's end.
        if (!(adapter instanceof PinnedSectionListAdapter) || visibleCount == 0 || first >= adapter.getCount()) {
            dropPinned();
            return;
        }
        int section = first;
        // Walks back from the first visible position to the closest section row at or above it:
        // with first = 7 and section rows at 0 and 5 the pinned row is 5. No section row above
        // means nothing is pinned.
        while (section >= 0 && !isPinnedType(adapter, section))
            section--;
        if (section < 0) {
            dropPinned();
            return;
        }
        // A new copy is only made when the section changes or after a drop, so plain scrolling
        // within a section reuses the existing view.
        if (section != pinnedPosition || pinnedView == null)
            createPinned(adapter, section);

        // The next section row, if visible, pushes the pinned one up.
        pinnedOffset = 0;
        // bottom is where the pinned row ends. If the next section row's top is above it, the
        // overlap becomes a negative offset: top padding 0, pinned height 40 and next top 25 give
        // -15, so the pinned row is drawn 15 px higher.
        int bottom = getListPaddingTop() + pinnedView.getHeight();
        // Only the first section row after the first visible one matters, and the scan stays
        // within the visible range and the adapter's count.
        for (int i = first + 1; i < first + visibleCount && i < adapter.getCount(); i++) {
            if (isPinnedType(adapter, i)) {
                // Children start at the first visible position, so the child index is the position
                // minus first.
                View next = getChildAt(i - first);
                if (next != null && next.getTop() < bottom)
                    pinnedOffset = next.getTop() - bottom;
                break;
            }
        }
        invalidate();
    }

    void createPinned(ListAdapter adapter, int position) {
        // The old pinned view is passed as convertView only when its view type equals the new
        // row's, as adapters expect a view of the same type to recycle.
        View recycled = pinnedPosition >= 0 && pinnedPosition < adapter.getCount() && pinnedView != null
                && adapter.getItemViewType(pinnedPosition) == adapter.getItemViewType(position) ? pinnedView : null;
        View v = adapter.getView(position, recycled, this);
        // Width is exactly the list's content width, never negative; height is exact when the
        // row's layout params give a fixed height, otherwise unspecified so the row takes its
        // natural height.
        int widthSpec = MeasureSpec.makeMeasureSpec(
                Math.max(0, getWidth() - getListPaddingLeft() - getListPaddingRight()), MeasureSpec.EXACTLY);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, heightSpec);
        // Laid out at the origin because it is not a child of the list; dispatchDraw translates
        // the canvas to place it.
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        pinnedView = v;
        pinnedPosition = position;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the pinned copy lies on top of the row scrolling under it.
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            canvas.save();
            // The same left padding, top padding and offset are used by isOnPinned and by the
            // touch coordinates on ACTION_UP, so hits match what is drawn.
            canvas.translate(getListPaddingLeft(), getListPaddingTop() + pinnedOffset);
            canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight());
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }

    boolean isOnPinned(float x, float y) {
        float top = getListPaddingTop() + pinnedOffset;
        float left = getListPaddingLeft();
        return pinnedView != null && x >= left && x < left + pinnedView.getWidth()
                && y >= top && y < top + pinnedView.getHeight();
    }

    // The deepest visible clickable descendant of group under (x, y), in group coordinates.
    static View findClickable(ViewGroup group, float x, float y) {
        // Children are tried from last to first so the one drawn on top wins; coordinates are
        // moved into each child's space, and a clickable descendant is preferred over a clickable
        // parent.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View c = group.getChildAt(i);
            if (c.getVisibility() != VISIBLE || x < c.getLeft() || x >= c.getRight()
                    || y < c.getTop() || y >= c.getBottom())
                continue;
            if (c instanceof ViewGroup) {
                View inner = findClickable((ViewGroup) c, x - c.getLeft(), y - c.getTop());
                if (inner != null)
                    return inner;
            }
            if (c.isClickable() && c.isEnabled())
                return c;
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // A DOWN on the pinned area starts capturing the gesture; any copy kept from an earlier
        // gesture is recycled before a new one is taken.
        if (action == MotionEvent.ACTION_DOWN && isOnPinned(ev.getX(), ev.getY())) {
            touchTarget = pinnedView;
            downY = ev.getY();
            if (downEvent != null)
                downEvent.recycle();
            downEvent = MotionEvent.obtain(ev);
        }
        // Gestures that did not start on the pinned row get the normal list handling.
        if (touchTarget == null)
            return super.dispatchTouchEvent(ev);

        if (action == MotionEvent.ACTION_UP) {
            View target = touchTarget;
            int position = pinnedPosition;
            touchTarget = null;
            // Coordinates go into the pinned view's own space by undoing the draw translation. A
            // clickable child gets the click; otherwise the section row's position and item id go
            // to performItemClick.
            View clicked = target instanceof ViewGroup ? findClickable((ViewGroup) target,
                    ev.getX() - getListPaddingLeft(), ev.getY() - getListPaddingTop() - pinnedOffset) : null;
            if (clicked != null)
                clicked.performClick();
            else if (position >= 0 && getAdapter() != null)
                performItemClick(target, position, getAdapter().getItemId(position));
        } else if (action == MotionEvent.ACTION_CANCEL) {
            touchTarget = null;
        } else if (action == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - downY) > touchSlop) {
            // A drag that started on the pinned row scrolls the list.
            touchTarget = null;
            // The saved DOWN is replayed before the current MOVE so the list starts its scroll
            // from where the finger first touched; the gesture is no longer captured after this.
            super.dispatchTouchEvent(downEvent);
            super.dispatchTouchEvent(ev);
        }
        // Every event of a captured gesture is consumed here, so the list never sees a half
        // gesture.
        return true;
    }
}
