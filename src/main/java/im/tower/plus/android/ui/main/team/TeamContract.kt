/*
 * Declares the team screen's MVP contract: the presenter loads team detail, the next page of
 * members and invitations, and the view receives Members plus separate invitation and team data.
 */
package im.tower.plus.android.ui.main.team

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView

import im.tower.plus.android.data.Member
import im.tower.plus.android.data.Team
import im.tower.plus.android.data.bean.Members
import im.tower.plus.lib.base.ui.mvp.lce.MvpLcePresenter

class TeamContract {

    interface Presenter : MvpLcePresenter<View> {
        fun loadTeamDetail()
        fun loadNextMember()
        fun loadInvitation()
    }

    interface View : MvpLceView<Members> {
        fun setInvitationData(members: List<Member>)
        fun setTeamData(team: Team)
    }

}
