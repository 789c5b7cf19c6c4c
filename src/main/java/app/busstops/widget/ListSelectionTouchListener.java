/*
 * A gesture is tracked only from an ACTION_DOWN that lands on a selectable visible row while the
 * list is not being dragged; the row, its position, the start point and a VelocityTracker are then
 * kept until reset. Later moves decide once between a vertical scroll, which drops the gesture,
 * and a sideways swipe, which takes the events from the list. On release the row goes to
 * onItemsSelected or animates back.
 */
package app.busstops.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Selects a row swiped sideways: the row follows the finger and fades; released past a third of
 * the list width, or flung, its position goes to the callbacks, otherwise it springs back. The
 * list's scroll listener should be makeScrollListener(), so no swipe starts while it scrolls.
 */
public class ListSelectionTouchListener implements View.OnTouchListener {

    public interface SelectionCallbacks {
        boolean canSelect(int position);

        /** Positions come in descending order. */
        void onItemsSelected(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final SelectionCallbacks callbacks;
    private final int slop, minFlingVelocity, maxFlingVelocity;

    private boolean paused, swiping;
    private float downX, downY;
    private View downView;
    private int downPosition;
    private VelocityTracker velocityTracker;

    public ListSelectionTouchListener(ListView listView, SelectionCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        this.slop = configuration.getScaledTouchSlop();
        // Sixteen times the system minimum, so only a fast flick counts, e.g. a system minimum of
        // 50 px/s gives 800 px/s.
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        this.listView = listView;
        this.callbacks = callbacks;
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger drag pauses; a fling or the idle state clears paused again.
                paused = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            reset();
            Rect rect = new Rect();
            // Stops at the first row hit, or does not run while paused, leaving downView null so
            // the following events are ignored.
            for (int i = 0; !paused && downView == null && i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                child.getHitRect(rect);
                int position = rect.contains((int) event.getX(), (int) event.getY())
                        ? listView.getPositionForView(child) : ListView.INVALID_POSITION;
                if (position != ListView.INVALID_POSITION && callbacks.canSelect(position)) {
                    downView = child;
                    downPosition = position;
                    downX = event.getX();
                    downY = event.getY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
            }
            // ACTION_DOWN is never consumed, so the list still gets it and can scroll or click.
            return false;
        }
        if (velocityTracker == null) {
            return false;
        }
        velocityTracker.addMovement(event);
        float deltaX = event.getX() - downX;
        float deltaY = event.getY() - downY;
        if (action == MotionEvent.ACTION_MOVE && !swiping) {
            // With slop 8, dx 5 and dy 12 is a scroll and ends tracking; dx 20 and dy 6 starts a
            // swipe since 6 < 10; dx 20 and dy 12 decides nothing yet.
            if (paused || (Math.abs(deltaY) > slop && Math.abs(deltaY) >= Math.abs(deltaX))) {
                reset(); // un desplazamiento vertical de la lista no selecciona
            } else if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                swiping = true;
                // Stops the list and its parents from intercepting the rest of the gesture.
                listView.requestDisallowInterceptTouchEvent(true);
                // The list drops its own press or click for this gesture.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                listView.onTouchEvent(cancel);
                cancel.recycle();
            }
        }
        if (!swiping) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                reset();
            }
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            downView.setTranslationX(deltaX);
            // Alpha falls linearly with distance, e.g. 270 px on a 1080 px list gives 0.75; the
            // max with 1 avoids dividing by zero before layout.
            downView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / Math.max(listView.getWidth(), 1)));
            return true;
        }
        // Other actions during a swipe, such as a second pointer, are consumed with no effect.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return true;
        }
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        float velocityX = velocityTracker.getXVelocity();
        // A fling must be fast enough, go the same way as the drag so far, and be more horizontal
        // than vertical.
        boolean fling = Math.abs(velocityX) >= minFlingVelocity && (velocityX < 0) == (deltaX < 0)
                && Math.abs(velocityTracker.getYVelocity()) < Math.abs(velocityX);
        // A cancel never selects; on a 900 px list a release more than 300 px away selects even
        // without a fling.
        boolean selected = action == MotionEvent.ACTION_UP
                && (Math.abs(deltaX) > listView.getWidth() / 3f || fling);
        // Copied first because reset clears downView.
        View row = downView;
        int position = downPosition;
        reset();
        if (selected) {
            // The row view is recycled, so it is put back before the list changes.
            row.setTranslationX(0);
            row.setAlpha(1);
            callbacks.onItemsSelected(listView, new int[] {position});
        } else {
            row.animate().translationX(0).alpha(1).setDuration(150);
        }
        // A release is consumed so the list does not also treat it as a click; a cancel is passed
        // on.
        return action == MotionEvent.ACTION_UP;
    }

    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        swiping = false;
        downView = null;
    }
}
