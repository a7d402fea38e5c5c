// Stand-in for the view lookup behind the Kotlin Android Extensions synthetic accessors
// (kotlinx.android.synthetic): the compiler plugin does not run in this build, so the accessors
// in the main/<layout> packages next to this file are written by hand and call these methods.
package kotlinx.android.synthetic;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Finds a view by id in an activity, a fragment's view or a view. Like the plugin's accessors,
 * the result is null when the view is not there (or the fragment has no view yet); the Kotlin
 * callers see it as a platform type, so they may use it with "." or "?.".
 */
public final class SyntheticViews {

    private SyntheticViews() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Fragment fragment, int id) {
        View view = fragment.getView();
        return view == null ? null : (T) view.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, int id) {
        return (T) view.findViewById(id);
    }
}
