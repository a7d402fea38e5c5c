/*
 * Loads the selected team's members, invitations and detail through the shared repository and
 * hands each result to the attached view on the main thread. Members arrive first as one batch,
 * and only a successful batch starts the invitation request. The detail request runs alongside the
 * batch. Later member pages are fetched by following the next link, and their members are appended
 * to members.
 */
package im.tower.plus.android.ui.main.team

import im.tower.plus.android.data.Link
import im.tower.plus.android.data.Member
import im.tower.plus.android.data.SubGroup
import im.tower.plus.android.data.Team
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.RxUtils
import im.tower.plus.lib.base.ui.mvp.lce.TWMvpLcePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList

/**
 * Merges the member batch with visitors split into their own group. Invitations (after the
 * members) and team detail load too but report no errors.
 */
class TeamPresenter : TWMvpLcePresenter<TeamContract.View>(), TeamContract.Presenter {

    /**
     * Set before a next-page request and cleared in both its success and error callbacks, so
     * repeated scroll triggers start only one page request at a time.
     */
    private var isLoadingMore = false
    /**
     * Paging cursor: loadNextMember follows its next URL and replaces it with each fetched page's
     * link, and stops while next is null.
     */
    private var link: Link? = null
    /**
     * Pages fetched by loadNextMember are appended here; a pull-to-refresh in loadData and destroy
     * empty it.
     */
    private var members: java.util.ArrayList<Member> = ArrayList()

    override fun loadData(pullToRefresh: Boolean) {
        ifViewAttached { view -> view.showLoading(pullToRefresh) }
        if (pullToRefresh) members.clear()
        val d = TowerRepositoryImpl.getInstance().getTeamMembersBatch(LoginUtils.getInstance().selectedTeam?.id)
                .map { batch ->
                    val members = batch.members
                    // move visitors out of the member list into their own group
                    val visitors = members.filter { it.role == "visitor" }
                    members.removeAll(visitors)
                    // The group is added even when there are no visitors, with an empty list.
                    // Example: members A (admin), B (visitor) and C (member) leave A and C in the
                    // batch's members and map the new group's id to [B].
                    val visitGroup = SubGroup()
                    visitGroup.name = "访客"
                    // This id is also the key into groupMembers two lines down, so the group and
                    // its member list stay linked only while both use it.
                    visitGroup.id = "-1"
                    batch.groups.add(visitGroup)
                    batch.groupMembers[visitGroup.id] = visitors
                    batch
                }
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ members ->
                    ifViewAttached { view -> view.setData(members) }
                    // The invitations are appended to the members, so they load once these are set.
                    loadInvitation()
                }, { e ->
                    ifViewAttached { view -> view.showError(e, pullToRefresh) }
                })
        // Collected in mDisposables, as every request in this presenter is.
        mDisposables.add(d)
        // Errors from this request and the invitations' are swallowed, so a failure there never
        // replaces the member list with an error state.
        loadTeamDetail()
    }

    override fun loadInvitation() {
        val d = TowerRepositoryImpl.getInstance()
                .getTeamInvitations(LoginUtils.getInstance().selectedTeam?.id)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data: List<Member> ->
                    ifViewAttached { view -> view.setInvitationData(data) }
                }, {
                    /* skip */
                })
        mDisposables.add(d)
    }

    override fun loadTeamDetail() {
        val d = TowerRepositoryImpl.getInstance()
                .getTeamDetail(LoginUtils.getInstance().selectedTeam?.id)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ team: Team ->
                    ifViewAttached { view -> view.setTeamData(team) }
                }, {
                    /* skip */
                })
        mDisposables.add(d)
    }

    override fun loadNextMember() {
        // Returns silently when there is no further page or a page is still loading.
        if (link?.next == null || isLoadingMore) return
        isLoadingMore = true
        val d = TowerRepositoryImpl.getInstance()
                .getTeamMembersByUrl(link?.next)
                .map { page ->
                    link = page.link
                    // Runs on the io scheduler inside the chain. Only page.data, not the
                    // accumulated list, goes on to the conversion step.
                    members.addAll(page.data)
                    page.data
                }
                .map(RxUtils.Member2MembersFunction())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ members ->
                    isLoadingMore = false
                    ifViewAttached { view -> view.setData(members) }
                }, { e ->
                    isLoadingMore = false
                    // pullToRefresh is passed as false, so a failed page is reported as a
                    // non-refresh error.
                    ifViewAttached { view -> view.showError(e, false) }
                })
        mDisposables.add(d)
    }

    override fun destroy() {
        super.destroy()
        members.clear()
    }
}
