// Stand-in for cn.iwgang.simplifyspan.unit.SpecialClickableUnit (SimplifySpan): makes a text
// unit clickable inside the given TextView and reports clicks to the listener.
package cn.iwgang.simplifyspan.unit;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import cn.iwgang.simplifyspan.customspan.CustomClickableSpan;
import cn.iwgang.simplifyspan.other.OnClickableSpanListener;

public class SpecialClickableUnit {
    private final TextView textView;
    private final OnClickableSpanListener listener;

    public SpecialClickableUnit(TextView textView, OnClickableSpanListener listener) {
        this.textView = textView;
        this.listener = listener;
    }

    void applyTo(SpannableStringBuilder builder, int start, int end, int textColor) {
        builder.setSpan(new CustomClickableSpan(textView, listener, textColor), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Clicks on spans reach them only through a link movement method.
        if (textView != null && !(textView.getMovementMethod() instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
