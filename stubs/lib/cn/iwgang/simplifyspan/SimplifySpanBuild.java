// Stand-in for cn.iwgang.simplifyspan.SimplifySpanBuild (SimplifySpan): appends plain text and
// special units into one SpannableStringBuilder carrying the units' spans.
package cn.iwgang.simplifyspan;

import android.text.SpannableStringBuilder;

import cn.iwgang.simplifyspan.unit.BaseSpecialUnit;

public class SimplifySpanBuild {
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    public SimplifySpanBuild() {
    }

    public SimplifySpanBuild append(String text) {
        if (text != null) builder.append(text);
        return this;
    }

    public SimplifySpanBuild append(BaseSpecialUnit unit) {
        if (unit == null || unit.getText() == null || unit.getText().isEmpty()) return this;
        int start = builder.length();
        builder.append(unit.getText());
        unit.applyTo(builder, start, builder.length());
        return this;
    }

    public SpannableStringBuilder build() {
        return builder;
    }
}
