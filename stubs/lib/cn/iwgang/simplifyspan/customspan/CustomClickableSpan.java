// Stand-in for cn.iwgang.simplifyspan.customspan.CustomClickableSpan (SimplifySpan): a
// ClickableSpan that keeps its unit's colour, draws no underline and calls the unit's listener.
package cn.iwgang.simplifyspan.customspan;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import cn.iwgang.simplifyspan.other.OnClickableSpanListener;

public class CustomClickableSpan extends ClickableSpan {
    private final TextView textView;
    private final OnClickableSpanListener listener;
    private final int textColor;

    public CustomClickableSpan(TextView textView, OnClickableSpanListener listener, int textColor) {
        this.textView = textView;
        this.listener = listener;
        this.textColor = textColor;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onClick(widget instanceof TextView ? (TextView) widget : textView, this);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(textColor);
        ds.setUnderlineText(false);
    }
}
