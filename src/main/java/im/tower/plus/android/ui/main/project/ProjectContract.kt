package im.tower.plus.android.ui.main.project

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView

import im.tower.plus.android.data.bean.Projects
import im.tower.plus.lib.base.ui.mvp.lce.MvpLcePresenter

/**
 * Pairs the project tab's presenter and view. The loaded content is the team's projects grouped
 * by project group.
 */
class ProjectContract {

    interface Presenter : MvpLcePresenter<View>

    interface View : MvpLceView<Projects>
}
