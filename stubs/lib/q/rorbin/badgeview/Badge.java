// Stand-in for q.rorbin.badgeview.Badge (BadgeView): a number badge bound to a view.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge bindTarget(View target);

    Badge setBadgeNumber(int number);

    Badge setBadgeGravity(int gravity);

    /** Offsets from the gravity's edges, in dp when isDpValue, else in pixels. */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge setExactMode(boolean exact);

    Badge setShowShadow(boolean showShadow);

    void hide(boolean animate);
}
