/*
 * On each edit that changes the text length, sets the whole text again and restores the caret;
 * drawing is left to the superclass.
 */
package im.tower.plus.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class AutoLineEditText extends AppCompatEditText {

    public AutoLineEditText(Context context) {
        super(context);
    }

    public AutoLineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLineEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The setText call below re-enters here with equal old and new lengths, so this check also
        // ends the recursion; the saved start is restored because setText moves the caret.
        if (lengthBefore != lengthAfter) {
            int oldSelection = getSelectionStart();
            setText(text);
            setSelection(oldSelection);
        }
    }
}
