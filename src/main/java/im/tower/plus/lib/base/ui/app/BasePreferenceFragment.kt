package im.tower.plus.lib.base.ui.app

import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceFragmentCompat

/**
 * Base for preference pages. Subclasses build their screen in onCreatePreferencesFix, and reach
 * the host's action bar through supportActionBar, as BaseFragment pages do.
 */
abstract class BasePreferenceFragment : PreferenceFragmentCompat() {

    /**
     * Null when the host is not an AppCompatActivity or has no action bar.
     */
    val supportActionBar: ActionBar?
        get() = (activity as? AppCompatActivity)?.supportActionBar

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        onCreatePreferencesFix(savedInstanceState, rootKey)
    }

    abstract fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?)
}
