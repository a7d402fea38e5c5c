// Stand-in for q.rorbin.badgeview.QBadgeView (BadgeView): draws a red badge with the number over
// the bound view (through the target's overlay). 0 hides it, a negative number shows a dot, and
// outside exact mode numbers above 99 show as "99+".
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

public class QBadgeView extends View implements Badge {
    private final float density;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View target;
    private final BadgeDrawable drawable = new BadgeDrawable();
    private int number;
    private int gravity = Gravity.END | Gravity.TOP;
    private float offsetX, offsetY;
    private boolean exact;
    private boolean shadow = true;

    public QBadgeView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        bgPaint.setColor(0xFFE84E40);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        offsetX = offsetY = 1 * density;
    }

    @Override
    public Badge bindTarget(View target) {
        if (this.target != null) this.target.getOverlay().remove(drawable);
        this.target = target;
        if (target != null) {
            target.getOverlay().add(drawable);
            target.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> refresh());
        }
        refresh();
        return this;
    }

    @Override
    public Badge setBadgeNumber(int number) {
        this.number = number;
        refresh();
        return this;
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        refresh();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        float f = isDpValue ? density : 1f;
        this.offsetX = offsetX * f;
        this.offsetY = offsetY * f;
        refresh();
        return this;
    }

    @Override
    public Badge setExactMode(boolean exact) {
        this.exact = exact;
        refresh();
        return this;
    }

    @Override
    public Badge setShowShadow(boolean showShadow) {
        shadow = showShadow;
        refresh();
        return this;
    }

    /**
     * The animate flag is ignored here and the badge just vanishes by setting the number to 0,
     * whereas QBadgeView plays its explode animation before hiding when animate is true.
     */
    @Override
    public void hide(boolean animate) {
        setBadgeNumber(0);
    }

    /** The text shown, "" for a dot, null when hidden. */
    private String badgeText() {
        if (number == 0) return null;
        if (number < 0) return "";
        return !exact && number > 99 ? "99+" : String.valueOf(number);
    }

    private void refresh() {
        if (target != null) {
            drawable.setBounds(0, 0, target.getWidth(), target.getHeight());
            target.invalidate();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBadge(canvas, getWidth(), getHeight());
    }

    private void drawBadge(Canvas canvas, int width, int height) {
        String text = badgeText();
        if (text == null) return;
        float h = text.isEmpty() ? 8 * density : textPaint.getTextSize() + 6 * density;
        float w = text.isEmpty() ? h : Math.max(h, textPaint.measureText(text) + 10 * density);
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        float left = horizontal == Gravity.LEFT ? offsetX
                : horizontal == Gravity.CENTER_HORIZONTAL ? (width - w) / 2f + offsetX
                : width - w - offsetX;
        float top = vertical == Gravity.BOTTOM ? height - h - offsetY
                : vertical == Gravity.CENTER_VERTICAL ? (height - h) / 2f + offsetY
                : offsetY;
        RectF box = new RectF(left, top, left + w, top + h);
        if (shadow) bgPaint.setShadowLayer(density, 0, density, 0x55000000);
        else bgPaint.clearShadowLayer();
        canvas.drawRoundRect(box, h / 2f, h / 2f, bgPaint);
        if (!text.isEmpty()) {
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(text, box.centerX(), box.centerY() - (fm.ascent + fm.descent) / 2f, textPaint);
        }
    }

    private class BadgeDrawable extends Drawable {
        @Override
        public void draw(Canvas canvas) {
            drawBadge(canvas, getBounds().width(), getBounds().height());
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
