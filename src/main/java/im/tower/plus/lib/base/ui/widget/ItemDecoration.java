/*
 * Reserves and draws a divider after every RecyclerView item except the last, using the drawable
 * the theme gives for android:listDivider. getItemOffsets opens a strip of the divider's intrinsic
 * height below the item, or of its intrinsic width to its right, and onDraw paints the drawable
 * into that strip, so both must agree on size and on isLast. The drawable is read once in the
 * constructor, and when it is null no space is reserved and nothing is drawn.
 */
package im.tower.plus.lib.base.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * List divider drawn with the theme's android:listDivider. For a VERTICAL list it draws a line
 * under each row but the last; for any other orientation, a line right of each column but the
 * last.
 */
public class ItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Equal to LinearLayoutManager's constant, so a caller can pass the layout manager's
     * orientation as it is; every other value counts as horizontal.
     */
    public static final int VERTICAL = LinearLayoutManager.VERTICAL;

    /**
     * Null when no context was given or the theme has no listDivider; both onDraw and
     * getItemOffsets check it first.
     */
    private final Drawable mDivider;
    private final int mOrientation;
    /**
     * Reused for every child so drawing allocates nothing; getDecoratedBoundsWithMargins
     * overwrites it each time.
     */
    private final Rect mBounds = new Rect();

    public ItemDecoration(Context context, int orientation) {
        mOrientation = orientation;
        Drawable divider = null;
        // Without a context (fragment detached) the decoration draws nothing.
        if (context != null) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            divider = a.getDrawable(0);
            // The TypedArray must be recycled once the drawable has been taken from it.
            a.recycle();
        }
        mDivider = divider;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) {
            return;
        }
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (isLast(parent, child)) {
                continue;
            }
            // These bounds include the offset from getItemOffsets, so their bottom (or right) edge
            // is the far side of the reserved strip: a row whose decorated bottom is 200 with a
            // 2px divider gets the divider at 198 to 200.
            parent.getDecoratedBoundsWithMargins(child, mBounds);
            if (mOrientation == VERTICAL) {
                // Adding the translation keeps the divider with its row while the row is animated.
                final int bottom = mBounds.bottom + Math.round(child.getTranslationY());
                mDivider.setBounds(parent.getPaddingLeft(), bottom - mDivider.getIntrinsicHeight(),
                        parent.getWidth() - parent.getPaddingRight(), bottom);
            } else {
                final int right = mBounds.right + Math.round(child.getTranslationX());
                mDivider.setBounds(right - mDivider.getIntrinsicWidth(), parent.getPaddingTop(),
                        right, parent.getHeight() - parent.getPaddingBottom());
            }
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null || isLast(parent, view)) {
            outRect.set(0, 0, 0, 0);
        } else if (mOrientation == VERTICAL) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }

    /**
     * A child is last when its adapter position is itemCount - 1, so position 4 of 5 items gets no
     * divider; with no adapter set, every child counts as last.
     */
    private static boolean isLast(RecyclerView parent, View child) {
        final RecyclerView.Adapter adapter = parent.getAdapter();
        final int position = parent.getChildAdapterPosition(child);
        return adapter == null || position == adapter.getItemCount() - 1;
    }
}
