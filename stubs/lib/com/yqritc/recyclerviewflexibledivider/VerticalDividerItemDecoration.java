// Stand-in for com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration
// (RecyclerView-FlexibleDivider): a vertical divider of one colour and width after every item but
// the last, for horizontal lists.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VerticalDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int size;

    private VerticalDividerItemDecoration(int color, int size) {
        paint.setColor(color);
        this.size = size;
    }

    private static boolean isLast(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        return position == RecyclerView.NO_POSITION || adapter == null || position >= adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, isLast(view, parent) ? 0 : size, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (paint.getAlpha() == 0 || size == 0) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) continue;
            float left = child.getRight() + child.getTranslationX();
            c.drawRect(left, child.getTop(), left + size, child.getBottom(), paint);
        }
    }

    public static class Builder {
        private final Context context;
        /**
         * With no color set, this stub paints this solid color 1 px wide, unlike the library,
         * which falls back to the theme's listDivider drawable.
         */
        private int color = 0xFFDDDDDD;
        private int size = 1;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Builder sizeResId(int sizeResId) {
            size = context.getResources().getDimensionPixelSize(sizeResId);
            return this;
        }

        public VerticalDividerItemDecoration build() {
            return new VerticalDividerItemDecoration(color, size);
        }
    }
}
