// Stand-in for com.hanks.lineheightedittext.LineHeightEditText (LineHeightEditText): the base
// EditText the code's MentionEditText extends.
package com.hanks.lineheightedittext;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * This stub keeps plain AppCompatEditText drawing, unlike the library's line-height cursor sizing.
 */
public class LineHeightEditText extends AppCompatEditText {
    public LineHeightEditText(Context context) {
        super(context);
    }

    public LineHeightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineHeightEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
