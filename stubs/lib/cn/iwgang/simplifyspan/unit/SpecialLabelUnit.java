// Stand-in for cn.iwgang.simplifyspan.unit.SpecialLabelUnit (SimplifySpan): text drawn as a label
// (own colour and pixel size, optional bold, rounded background, padding) and aligned in the line
// by gravity 1 top, 2 centre, 3 bottom.
package cn.iwgang.simplifyspan.unit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

public class SpecialLabelUnit extends BaseSpecialUnit {
    public static final int GRAVITY_TOP = 1;
    public static final int GRAVITY_CENTER = 2;
    public static final int GRAVITY_BOTTOM = 3;

    private final int textColor;
    private final int textSizePx;
    private final int bgColor;
    private boolean bold;
    private int gravity = GRAVITY_BOTTOM;
    private int radius;
    private int padding;

    public SpecialLabelUnit(String text, int textColor, int textSizePx, int bgColor) {
        super(text);
        this.textColor = textColor;
        this.textSizePx = textSizePx;
        this.bgColor = bgColor;
    }

    public SpecialLabelUnit useTextBold() {
        bold = true;
        return this;
    }

    public SpecialLabelUnit setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public SpecialLabelUnit setLabelBgRadius(int radiusPx) {
        radius = radiusPx;
        return this;
    }

    public SpecialLabelUnit setPadding(int paddingPx) {
        padding = paddingPx;
        return this;
    }

    @Override
    public void applyTo(SpannableStringBuilder builder, int start, int end) {
        builder.setSpan(new LabelSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private class LabelSpan extends ReplacementSpan {
        private Paint labelPaint(Paint base) {
            Paint p = new Paint(base);
            if (textSizePx > 0) p.setTextSize(textSizePx);
            p.setTypeface(bold ? Typeface.create(base.getTypeface(), Typeface.BOLD) : base.getTypeface());
            p.setFakeBoldText(bold);
            return p;
        }

        @Override
        public int getSize(Paint paint, CharSequence t, int start, int end, Paint.FontMetricsInt fm) {
            Paint p = labelPaint(paint);
            if (fm != null) {
                Paint.FontMetricsInt own = p.getFontMetricsInt();
                Paint.FontMetricsInt line = paint.getFontMetricsInt();
                fm.ascent = Math.min(line.ascent, own.ascent - padding);
                fm.top = Math.min(line.top, fm.ascent);
                fm.descent = Math.max(line.descent, own.descent + padding);
                fm.bottom = Math.max(line.bottom, fm.descent);
            }
            return Math.round(p.measureText(t, start, end)) + 2 * padding;
        }

        @Override
        public void draw(Canvas canvas, CharSequence t, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            Paint p = labelPaint(paint);
            Paint.FontMetrics own = p.getFontMetrics();
            float boxHeight = own.descent - own.ascent + 2 * padding;
            float boxTop;
            if (gravity == GRAVITY_TOP) boxTop = top;
            else if (gravity == GRAVITY_CENTER) boxTop = top + (bottom - top - boxHeight) / 2f;
            else boxTop = bottom - boxHeight;
            float width = p.measureText(t, start, end) + 2 * padding;
            if (bgColor != 0) {
                Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                bg.setColor(bgColor);
                canvas.drawRoundRect(new RectF(x, boxTop, x + width, boxTop + boxHeight), radius, radius, bg);
            }
            p.setColor(textColor);
            canvas.drawText(t, start, end, x + padding, boxTop + padding - own.ascent, p);
        }
    }
}
