/*
 * Positions a CoordinatorLayout child as a bottom sheet by offsetting its top between minOffset
 * (expanded), maxOffset (collapsed) and parentHeight (hidden). onLayoutChild computes those
 * offsets from the parent and child heights and caches the weak references, the drag helper and
 * the scrolling child that every other method reads, so the sheet can only move after its first
 * layout. Direct drags go through ViewDragHelper and dragCallback, and nested scrolls of the
 * scrolling child go through onNestedPreScroll and onStopNestedScroll. Both paths end in a settle
 * that SettleRunnable animates frame by frame before setStateInternal reports the final state. The
 * touch fields (start point, pointer id, velocity tracker, ignoreEvents) are reset on each
 * ACTION_DOWN and shared by the touch and nested-scroll paths.
 */
package im.tower.plus.android.widget.bottomsheet;

import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Bottom sheet behavior for CustomBottomSheetDialog. The sheet rests collapsed (peekHeight
 * visible), expanded (its full height) or hidden, and follows drags on itself and nested scrolls
 * of its scrolling child. Unlike a behavior that picks the first scrolling child it finds, the
 * scrolling child can be set with setNestedScrollingChildRef, so a sheet holding several lists
 * can follow the one being touched; a relayout keeps that choice.
 */
public class CustomBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * These values go to BottomSheetCallback and into setState, which only moves the sheet to
     * COLLAPSED, EXPANDED or, when hideable, HIDDEN; DRAGGING and SETTLING are set only
     * internally.
     */
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    /**
     * Told each time the sheet comes to a new state.
     */
    public interface BottomSheetCallback {
        void onStateChanged(@NonNull View bottomSheet, int newState);
    }

    /**
     * HIDE_FRICTION turns the release velocity (pixels per second) into extra projected travel,
     * and HIDE_THRESHOLD is that travel past maxOffset as a fraction of peekHeight. Example:
     * peekHeight 200, top at maxOffset, yvel 1500 gives 150 px of travel, and 150 / 200 = 0.75 >
     * 0.5, so the sheet hides.
     */
    private static final float HIDE_THRESHOLD = 0.5f;
    private static final float HIDE_FRICTION = 0.1f;

    /**
     * Starts at 0, and then maxOffset equals parentHeight, so a collapsed sheet sits just below
     * the parent's bottom.
     */
    private int peekHeight;
    private boolean hideable;
    private boolean skipCollapsed;
    private int state = STATE_COLLAPSED;

    /**
     * Set in onLayoutChild. minOffset puts a sheet shorter than the parent flush with the parent's
     * bottom, or is 0 when the sheet is taller. maxOffset leaves peekHeight showing but is never
     * above minOffset. Example: parent 1000, sheet 600, peek 200 gives minOffset 400 and maxOffset
     * 800.
     */
    private int minOffset;
    private int maxOffset;
    private int parentHeight;

    /**
     * Null until the first layout, which is why the touch and settle paths check it.
     */
    private ViewDragHelper viewDragHelper;
    /**
     * Weak references do not keep the parent, the sheet or the scrolling child from being
     * collected, so every use checks get() for null.
     */
    private WeakReference<CoordinatorLayout> parentRef;
    private WeakReference<V> viewRef;
    private WeakReference<View> nestedScrollingChildRef;
    private BottomSheetCallback callback;

    /**
     * velocityTracker is obtained lazily in trackVelocity and recycled in resetTouch;
     * activePointerId, initialX and initialY come from the ACTION_DOWN seen in
     * onInterceptTouchEvent.
     */
    private VelocityTracker velocityTracker;
    private float maximumVelocity;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private int initialX;
    private int initialY;
    /**
     * Set when the current gesture began outside the sheet or the sheet was not shown; it blocks
     * interception and makes onTouchEvent return false for that gesture.
     */
    private boolean ignoreEvents;
    /**
     * onStopNestedScroll uses the sign of the last step to choose where to settle, and skips
     * settling when no pre-scroll from the scrolling child arrived.
     */
    private int lastNestedScrollDy;
    private boolean nestedScrolled;

    public int getPeekHeight() {
        return peekHeight;
    }

    /**
     * A collapsed sheet that is already laid out moves to the new height.
     */
    public void setPeekHeight(int peekHeight) {
        // Negative heights become 0. maxOffset is recomputed here only after a layout has set
        // parentHeight; before that, onLayoutChild computes it.
        this.peekHeight = Math.max(0, peekHeight);
        if (viewRef != null && parentHeight > 0) {
            maxOffset = Math.max(parentHeight - this.peekHeight, minOffset);
            V view = viewRef.get();
            if (view != null && state == STATE_COLLAPSED) {
                // The relayout reaches onLayoutChild, which offsets a collapsed sheet to the new
                // maxOffset; sheets in other states stay where they are.
                view.requestLayout();
            }
        }
    }

    public boolean isSkipCollapsed() {
        return skipCollapsed;
    }

    /**
     * When true, a sheet dragged down from expanded hides instead of stopping collapsed.
     */
    public void setSkipCollapsed(boolean skipCollapsed) {
        this.skipCollapsed = skipCollapsed;
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    public void setBottomSheetCallback(BottomSheetCallback callback) {
        this.callback = callback;
    }

    public int getState() {
        return state;
    }

    /**
     * Before the first layout only the state is recorded; afterwards the sheet slides there.
     */
    public void setState(int state) {
        // Asking for the current state does nothing and fires no callback.
        if (state == this.state) {
            return;
        }
        V child = viewRef == null ? null : viewRef.get();
        if (child == null) {
            // Before the first layout, DRAGGING, SETTLING and HIDDEN on a non-hideable sheet are
            // dropped. A recorded state is applied by the next onLayoutChild without a callback.
            if (state == STATE_COLLAPSED || state == STATE_EXPANDED || (hideable && state == STATE_HIDDEN)) {
                this.state = state;
            }
            return;
        }
        int top;
        if (state == STATE_COLLAPSED) {
            top = maxOffset;
        } else if (state == STATE_EXPANDED) {
            top = minOffset;
        } else if (hideable && state == STATE_HIDDEN) {
            top = parentHeight;
        } else {
            return;
        }
        // The callback fires when the slide ends, after an interim SETTLING.
        settleTo(child, top, state);
    }

    /**
     * Makes view the scrolling child whose nested scrolls move the sheet and whose area takes
     * touches for itself.
     */
    public void setNestedScrollingChildRef(View view) {
        // This replaces the automatic choice, and onLayoutChild searches again only once this
        // reference is empty. Passing null stores an empty reference, so the next layout falls
        // back to the search.
        nestedScrollingChildRef = new WeakReference<>(view);
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        // The top is read before the parent lays the child out again, so a sheet that is dragging
        // or settling can be put back where it was.
        int savedTop = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        parentHeight = parent.getHeight();
        minOffset = Math.max(0, parentHeight - child.getHeight());
        maxOffset = Math.max(parentHeight - peekHeight, minOffset);
        // Each offset is relative to where parent.onLayoutChild placed the child. With the child
        // at top 0, as CustomBottomSheetDialog's TOP gravity places it, a collapsed sheet with
        // maxOffset 800 moves from 0 to 800.
        if (state == STATE_EXPANDED) {
            ViewCompat.offsetTopAndBottom(child, minOffset);
        } else if (hideable && state == STATE_HIDDEN) {
            ViewCompat.offsetTopAndBottom(child, parentHeight);
        } else if (state == STATE_COLLAPSED) {
            ViewCompat.offsetTopAndBottom(child, maxOffset);
        } else {
            // DRAGGING, SETTLING, or HIDDEN on a sheet that is no longer hideable: the sheet
            // returns to the top it had before this layout.
            ViewCompat.offsetTopAndBottom(child, savedTop - child.getTop());
        }
        // The drag helper is created once; maximumVelocity caps the rate read in getYVelocity.
        if (viewDragHelper == null) {
            viewDragHelper = ViewDragHelper.create(parent, dragCallback);
            maximumVelocity = ViewConfiguration.get(parent.getContext()).getScaledMaximumFlingVelocity();
        }
        parentRef = new WeakReference<>(parent);
        viewRef = new WeakReference<>(child);
        // A scrolling child set through setNestedScrollingChildRef survives relayouts. The search
        // runs only when no child is held, and it may store null when the sheet has no
        // nested-scrolling view.
        if (nestedScrollingChildRef == null || nestedScrollingChildRef.get() == null) {
            nestedScrollingChildRef = new WeakReference<>(findScrollingChild(child));
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        // A sheet that is not shown takes no touches, and the gesture is marked as ignored.
        if (!child.isShown()) {
            ignoreEvents = true;
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Each new gesture drops the old pointer id and velocity tracker before its DOWN is
            // tracked.
            resetTouch();
        }
        trackVelocity(event);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On UP or CANCEL an ignored gesture ends here, and the flag is cleared for the
                // next gesture.
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                if (ignoreEvents) {
                    ignoreEvents = false;
                    return false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                initialX = (int) event.getX();
                initialY = (int) event.getY();
                activePointerId = event.getPointerId(event.getActionIndex());
                // Touches outside the sheet are not ours.
                ignoreEvents = !parent.isPointInChildBounds(child, initialX, initialY);
                break;
            default:
                break;
        }
        // The helper intercepts once it captures the sheet. tryCaptureView refuses the capture for
        // gestures that start on the scrolling child.
        if (!ignoreEvents && viewDragHelper != null && viewDragHelper.shouldInterceptTouchEvent(event)) {
            return true;
        }
        // A vertical drag on the sheet outside its scrolling child moves the sheet.
        View scroll = nestedScrollingChildRef == null ? null : nestedScrollingChildRef.get();
        // The DRAGGING check avoids stealing a gesture the sheet already follows, and the slop is
        // measured vertically from the DOWN point only.
        return action == MotionEvent.ACTION_MOVE && scroll != null && !ignoreEvents
                && state != STATE_DRAGGING
                && !parent.isPointInChildBounds(scroll, (int) event.getX(), (int) event.getY())
                && viewDragHelper != null
                && Math.abs(initialY - event.getY()) > viewDragHelper.getTouchSlop();
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull V child, @NonNull MotionEvent event) {
        if (!child.isShown()) {
            return false;
        }
        int action = event.getActionMasked();
        // A DOWN while the sheet is still dragging is consumed without reaching the drag helper.
        if (state == STATE_DRAGGING && action == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (viewDragHelper != null) {
            // Events go to the drag helper before the DOWN reset below, so the helper sees the
            // whole gesture.
            viewDragHelper.processTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_DOWN) {
            resetTouch();
        }
        trackVelocity(event);
        // Once the finger has moved past the touch slop from the DOWN point, the sheet is captured
        // directly, even when the helper did not capture it while intercepting.
        if (action == MotionEvent.ACTION_MOVE && !ignoreEvents && viewDragHelper != null
                && Math.abs(initialY - event.getY()) > viewDragHelper.getTouchSlop()) {
            viewDragHelper.captureChildView(child, event.getPointerId(event.getActionIndex()));
        }
        // Returning true keeps the rest of the gesture coming here; an ignored gesture returns
        // false.
        return !ignoreEvents;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Reset for each nested scroll; only scrolls with a vertical axis are accepted.
        lastNestedScrollDy = 0;
        nestedScrolled = false;
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    /**
     * Scrolling the child up first expands the sheet; scrolling down once the child is at its top
     * moves the sheet down.
     */
    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target,
                                  int dx, int dy, @NonNull int[] consumed, int type) {
        // Non-touch (fling) scroll steps never move the sheet.
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            return;
        }
        View scrollingChild = nestedScrollingChildRef == null ? null : nestedScrollingChildRef.get();
        // Only the chosen scrolling child moves the sheet; other nested-scrolling views scroll by
        // themselves.
        if (target != scrollingChild) {
            return;
        }
        int currentTop = child.getTop();
        // dy > 0 means the content is scrolling up. The sheet takes that scroll until it is
        // expanded. Example: top 800, minOffset 400, dy 500 gives newTop 300, so only 400 is
        // consumed, the sheet stops at 400 as EXPANDED, and the remaining 100 scrolls the list.
        int newTop = currentTop - dy;
        if (dy > 0) {
            if (newTop < minOffset) {
                consumed[1] = currentTop - minOffset;
                ViewCompat.offsetTopAndBottom(child, -consumed[1]);
                setStateInternal(STATE_EXPANDED);
            } else {
                consumed[1] = dy;
                ViewCompat.offsetTopAndBottom(child, -dy);
                setStateInternal(STATE_DRAGGING);
            }
        } else if (dy < 0 && !target.canScrollVertically(-1)) {
            if (newTop <= maxOffset || hideable) {
                consumed[1] = dy;
                ViewCompat.offsetTopAndBottom(child, -dy);
                setStateInternal(STATE_DRAGGING);
            } else {
                consumed[1] = currentTop - maxOffset;
                ViewCompat.offsetTopAndBottom(child, -consumed[1]);
                setStateInternal(STATE_COLLAPSED);
            }
        }
        // Recorded even when the list took the step, so onStopNestedScroll still settles the sheet
        // afterwards.
        lastNestedScrollDy = dy;
        nestedScrolled = true;
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                   @NonNull View target, int type) {
        // A sheet resting at minOffset counts as expanded whatever the target and nestedScrolled
        // are, and it is not animated.
        if (child.getTop() == minOffset) {
            setStateInternal(STATE_EXPANDED);
            return;
        }
        if (nestedScrollingChildRef == null || target != nestedScrollingChildRef.get() || !nestedScrolled) {
            return;
        }
        int top;
        int targetState;
        // The last step decides. Lifting expands; otherwise a hideable sheet that shouldHide
        // accepts hides; a zero step snaps to the nearer state; any other downward step collapses.
        if (lastNestedScrollDy > 0) {
            top = minOffset;
            targetState = STATE_EXPANDED;
        } else if (hideable && shouldHide(child, getYVelocity())) {
            top = parentHeight;
            targetState = STATE_HIDDEN;
        } else if (lastNestedScrollDy == 0) {
            targetState = nearestState(child.getTop());
            top = targetState == STATE_EXPANDED ? minOffset : maxOffset;
        } else {
            top = maxOffset;
            targetState = STATE_COLLAPSED;
        }
        settleTo(child, top, targetState);
        // Cleared so that another stop without new scrolling does not settle again.
        nestedScrolled = false;
    }

    /** Expanded or collapsed, whichever offset the sheet's top is nearer. */
    private int nearestState(int currentTop) {
        // Ties go to collapsed. Example: minOffset 400, maxOffset 800, top 600 gives COLLAPSED and
        // top 599 gives EXPANDED.
        return Math.abs(currentTop - minOffset) < Math.abs(currentTop - maxOffset) ? STATE_EXPANDED : STATE_COLLAPSED;
    }

    @Override
    public boolean onNestedPreFling(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                    @NonNull View target, float velocityX, float velocityY) {
        // While the sheet is not fully open a fling moves the sheet, not the list.
        return nestedScrollingChildRef != null && target == nestedScrollingChildRef.get()
                && (state != STATE_EXPANDED
                || super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY));
    }

    /**
     * Handles direct drags of the sheet: whether to capture, how far the sheet may move, and where
     * it rests on release.
     */
    private final ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // No new capture while a drag, including one driven by nested scrolling, is in
            // progress.
            if (state == STATE_DRAGGING) {
                return false;
            }
            // A touch on the scrolling child is left to it; the sheet follows its nested scrolls.
            View scroll = nestedScrollingChildRef == null ? null : nestedScrollingChildRef.get();
            CoordinatorLayout parent = parentRef == null ? null : parentRef.get();
            if (scroll != null && parent != null && parent.isPointInChildBounds(scroll, initialX, initialY)) {
                return false;
            }
            // Only the sheet itself can be captured.
            return viewRef != null && viewRef.get() == child;
        }

        @Override
        public void onViewDragStateChanged(int dragState) {
            // Only the start of a drag is reported here; onViewReleased and SettleRunnable set the
            // later states.
            if (dragState == ViewDragHelper.STATE_DRAGGING) {
                setStateInternal(STATE_DRAGGING);
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            int top;
            int targetState;
            // An upward release always expands. A downward release hides a hideable sheet when
            // shouldHide agrees and the sheet is below maxOffset or moving more down than
            // sideways. A still or mostly sideways release snaps to the nearer state, and any
            // other downward release collapses.
            if (yvel < 0) {
                top = minOffset;
                targetState = STATE_EXPANDED;
            } else if (hideable && shouldHide(releasedChild, yvel)
                    && (releasedChild.getTop() > maxOffset || Math.abs(xvel) < Math.abs(yvel))) {
                top = parentHeight;
                targetState = STATE_HIDDEN;
            } else if (yvel == 0f || Math.abs(xvel) > Math.abs(yvel)) {
                targetState = nearestState(releasedChild.getTop());
                top = targetState == STATE_EXPANDED ? minOffset : maxOffset;
            } else {
                top = maxOffset;
                targetState = STATE_COLLAPSED;
            }
            // When the sheet is already at the target, the state is set at once; otherwise
            // SettleRunnable advances the slide each frame.
            if (viewDragHelper.settleCapturedViewAt(releasedChild.getLeft(), top)) {
                setStateInternal(STATE_SETTLING);
                ViewCompat.postOnAnimation(releasedChild, new SettleRunnable(releasedChild, targetState));
            } else {
                setStateInternal(targetState);
            }
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // A hideable sheet can be dragged down to parentHeight and a non-hideable one down to
            // maxOffset; neither can go above minOffset.
            int max = hideable ? parentHeight : maxOffset;
            return Math.max(minOffset, Math.min(top, max));
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            // This range matches the vertical clamp above.
            return hideable ? parentHeight - minOffset : maxOffset - minOffset;
        }
    };

    private void settleTo(View child, int top, int targetState) {
        // Without a drag helper (before the first layout), or when there is nothing to animate,
        // the sheet jumps straight to top and the state is set at once.
        if (viewDragHelper != null && viewDragHelper.smoothSlideViewTo(child, child.getLeft(), top)) {
            setStateInternal(STATE_SETTLING);
            ViewCompat.postOnAnimation(child, new SettleRunnable(child, targetState));
        } else {
            if (child.getTop() != top) {
                ViewCompat.offsetTopAndBottom(child, top - child.getTop());
            }
            setStateInternal(targetState);
        }
    }

    private void setStateInternal(int state) {
        // Only real changes reach the callback, and only while the sheet view is still referenced.
        if (this.state == state) {
            return;
        }
        this.state = state;
        V bottomSheet = viewRef == null ? null : viewRef.get();
        if (bottomSheet != null && callback != null) {
            callback.onStateChanged(bottomSheet, state);
        }
    }

    /**
     * A sheet released below its collapsed position hides when it would travel more than half
     * the peek height further; with skipCollapsed it always hides.
     */
    private boolean shouldHide(View child, float yvel) {
        if (skipCollapsed) {
            return true;
        }
        // Unless skipCollapsed is set, a sheet above the collapsed position never hides.
        if (child.getTop() < maxOffset) {
            return false;
        }
        final float newTop = child.getTop() + yvel * HIDE_FRICTION;
        // Math.max guards against a zero peekHeight; then any projected travel over half a pixel
        // past maxOffset hides the sheet.
        return Math.abs(newTop - maxOffset) / (float) Math.max(peekHeight, 1) > HIDE_THRESHOLD;
    }

    private View findScrollingChild(View view) {
        // Depth-first in child order, taking the first view with nested scrolling enabled; the
        // sheet itself counts.
        if (ViewCompat.isNestedScrollingEnabled(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0, count = group.getChildCount(); i < count; i++) {
                View scrollingChild = findScrollingChild(group.getChildAt(i));
                if (scrollingChild != null) {
                    return scrollingChild;
                }
            }
        }
        return null;
    }

    /**
     * Called for every event the behavior sees, so the velocity covers the whole gesture since the
     * last DOWN.
     */
    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private float getYVelocity() {
        // Returns 0 when no gesture is tracked. The rate is in pixels per second and is capped at
        // the system's maximum fling velocity.
        if (velocityTracker == null || activePointerId == MotionEvent.INVALID_POINTER_ID) {
            return 0f;
        }
        velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
        return velocityTracker.getYVelocity(activePointerId);
    }

    private void resetTouch() {
        // The tracker is recycled and nulled, so the next trackVelocity obtains a fresh one.
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Reposts itself on each animation frame while the drag helper is still settling, then reports
     * the target state.
     */
    private class SettleRunnable implements Runnable {
        private final View view;
        private final int targetState;

        SettleRunnable(View view, int targetState) {
            this.view = view;
            this.targetState = targetState;
        }

        @Override
        public void run() {
            if (viewDragHelper != null && viewDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(view, this);
            } else {
                setStateInternal(targetState);
            }
        }
    }
}
