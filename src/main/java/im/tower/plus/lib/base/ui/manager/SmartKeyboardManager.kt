package im.tower.plus.lib.base.ui.manager

import android.view.View

/**
 * Looks after an input bar whose extension panel opens in place of the soft keyboard. Back first
 * closes that panel, before the page handles it.
 */
class SmartKeyboardManager(private val extensionPanel: View) {

    /**
     * True when Back was used to close the open panel; false when there was nothing to close.
     */
    fun interceptBackPressed(): Boolean {
        if (extensionPanel.visibility == View.VISIBLE) {
            extensionPanel.visibility = View.GONE
            return true
        }
        return false
    }
}
