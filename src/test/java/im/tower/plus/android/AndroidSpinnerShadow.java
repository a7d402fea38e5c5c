package im.tower.plus.android;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's spinner calls its listener on every setSelection, even for the item already
 * selected; Android tells the listener only when the selection changes, after layout. The app's
 * spinner resets itself to item 0 from its listener, which Robolectric turns into endless calls.
 */
@Implements(AbsSpinner.class)
public class AndroidSpinnerShadow extends ShadowAbsSpinner {
    @RealObject
    private AbsSpinner spinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(Reflector.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface Reflector {
        @Direct
        void setSelection(int position);
    }
}
