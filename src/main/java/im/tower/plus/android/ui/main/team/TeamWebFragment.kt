/*
 * Shows a Turbolinks web page for the team and adapts the notification action menu: search and
 * mark-read are removed, and the switch-team item opens the launchpad.
 */
package im.tower.plus.android.ui.main.team

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import im.tower.plus.android.R
import im.tower.plus.android.ui.turbolinks.TurbolinksFragment
import im.tower.plus.android.util.ActivityRouter

class TeamWebFragment : TurbolinksFragment() {

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Inflated after super has added its own items. The two removals below must come after
        // this inflation to take effect.
        inflater?.inflate(R.menu.action_notification, menu)
        menu?.removeItem(R.id.action_search)
        menu?.removeItem(R.id.action_noti_markread)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_noti_switchteam -> {
                ActivityRouter.gotoLaunchpad(context, false)
                // Returning true consumes the tap; every other item falls through to super.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun newInstance(args: Bundle?): TeamWebFragment {
            // A null argument bundle becomes an empty one, so the fragment always gets non-null
            // arguments.
            val newArgs: Bundle = args ?: Bundle()
            val fragment = TeamWebFragment()
            fragment.arguments = newArgs
            return fragment
        }
    }
}
