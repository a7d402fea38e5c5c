// Stand-in for cn.iwgang.simplifyspan.unit.BaseSpecialUnit (SimplifySpan): a piece of text that
// puts its spans on the range it occupies.
package cn.iwgang.simplifyspan.unit;

import android.text.SpannableStringBuilder;

public abstract class BaseSpecialUnit {
    protected final String text;

    protected BaseSpecialUnit(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** Sets this unit's spans on builder[start, end). */
    public abstract void applyTo(SpannableStringBuilder builder, int start, int end);
}
