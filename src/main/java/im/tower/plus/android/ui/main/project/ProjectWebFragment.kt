/*
 * Web-based project screen: a TurbolinksFragment that adds the same new-project menu action as
 * ProjectFragment and routes it through ActivityRouter.
 */
package im.tower.plus.android.ui.main.project

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import im.tower.plus.android.R
import im.tower.plus.android.ui.turbolinks.TurbolinksFragment
import im.tower.plus.android.util.ActivityRouter

class ProjectWebFragment: TurbolinksFragment() {
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.add_project, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_new_project -> {
                ActivityRouter.gotoNewProject(context)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        fun newInstance(args: Bundle?): ProjectWebFragment {
            // A null args is replaced with an empty Bundle, so the fragment's arguments are never
            // null.
            val bundle = args ?: Bundle()
            val fragment = ProjectWebFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
