// Stand-in for cn.iwgang.simplifyspan.unit.SpecialTextUnit (SimplifySpan): coloured text, with an
// optional size in sp, bold style and click handling.
package cn.iwgang.simplifyspan.unit;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;

public class SpecialTextUnit extends BaseSpecialUnit {
    private final int textColor;
    private final float textSizeSp;
    private boolean bold;
    private SpecialClickableUnit clickableUnit;

    public SpecialTextUnit(String text, int textColor) {
        this(text, textColor, 0f);
    }

    public SpecialTextUnit(String text, int textColor, float textSizeSp) {
        super(text);
        this.textColor = textColor;
        this.textSizeSp = textSizeSp;
    }

    public SpecialTextUnit useTextBold() {
        bold = true;
        return this;
    }

    public SpecialTextUnit setClickableUnit(SpecialClickableUnit unit) {
        clickableUnit = unit;
        return this;
    }

    @Override
    public void applyTo(SpannableStringBuilder builder, int start, int end) {
        int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        builder.setSpan(new ForegroundColorSpan(textColor), start, end, flags);
        if (textSizeSp > 0) {
            int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                    Resources.getSystem().getDisplayMetrics()));
            builder.setSpan(new AbsoluteSizeSpan(px), start, end, flags);
        }
        if (bold) builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, flags);
        if (clickableUnit != null) clickableUnit.applyTo(builder, start, end, textColor);
    }
}
