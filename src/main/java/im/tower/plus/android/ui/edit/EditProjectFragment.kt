/*
 * Provides the screen for creating a new project. The user types a name and a description, picks
 * members through a selection dialog, and saves from the action bar. Team members are fetched once
 * and cached in `members`. Before they are cached, the current user is removed from every list and
 * an "all members" group is put at the front. The dialog's selection fills a horizontal avatar
 * strip, and its adapter puts the current user first when known. Saving checks the name, posts a
 * `ProjectBean` built from the adapter's list, then opens the new project's page and finishes.
 * Every subscription goes into `mDisposables`, which `onDestroy` clears.
 */
package im.tower.plus.android.ui.edit

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.blankj.utilcode.util.KeyboardUtils
import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration

import im.tower.plus.android.R
import im.tower.plus.android.data.Member
import im.tower.plus.android.data.Project
import im.tower.plus.android.data.SubGroup
import im.tower.plus.android.data.bean.Members
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.data.v1.ProjectBean
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.Constants
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.RxUtils
import im.tower.plus.android.util.image.ImageLoader
import im.tower.plus.android.widget.LoadingDialog
import im.tower.plus.android.widget.SelectMemberDialog2
import im.tower.plus.lib.base.ui.app.BaseFragment
import im.tower.plus.lib.base.ui.app.BaseRecyclerAdapter
import im.tower.plus.lib.base.ui.app.BaseRecyclerViewHolder

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlin.math.min

/**
 * 功能：新建项目
 */
class EditProjectFragment : BaseFragment() {

    companion object {

        /**
         * Returned by `analyticsTag`, so it names this screen in analytics.
         */
        private var TAG = "新建项目"

        /**
         * Creates the fragment with an empty argument bundle; the screen reads no arguments.
         */
        fun newInstance(): EditProjectFragment {
            val args = Bundle()
            val fragment = EditProjectFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Each holder inflates one avatar tile, which holds an image and a hidden count badge.
     */
    class ViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(
        parent, R.layout.edit_project_member_item
    )

    /**
     * Adapter for the avatar strip; it never shows more than six tiles, whatever the list size.
     */
    class Adapter : BaseRecyclerAdapter<ViewHolder, Member>() {
        /**
         * Setting `me` clears the list and refills it through `setList`, which then holds only
         * `me`.
         */
        var me: Member? = null
            set(value) {
                field = value
                setList(mutableListOf()) // 重置列表，只保留自己
            }

        /**
         * Inserts `me` at index 0 of the list it is given, so the caller's own list gains that
         * entry. The list must be mutable. Both the dialog's selection and the lists loaded in
         * `getTeamMember` have the current user removed first, so `me` is not added twice.
         */
        override fun setList(list: List<Member>) {
            if (me != null) {
                (list as MutableList<Member>).add(0, me!!)
            }
            super.setList(list)
        }

        /**
         * Limits the visible tiles to six; the full count stays available through
         * `super.getItemCount()` for the "+N" badge.
         */
        override fun getItemCount(): Int {
            return min(super.getItemCount(), 6)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            getItem(position)?.let {
                val realCount = super.getItemCount()
                // Example: with 9 members in the list, the sixth tile (position 5) shows "+4"
                // instead of an avatar, and the rest are never bound because getItemCount caps at
                // 6.
                if (position == 5 && realCount > 6) { // 超过六个成员显示数量
                    holder.itemView.findViewById<ShapedImageView>(R.id.member_icon).visibility = View.GONE
                    holder.itemView.findViewById<FrameLayout>(R.id.member_count).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.member_count_text).text = "+${realCount - 5}"
                    return@let
                }
                // Both branches set both visibilities because holders are recycled. A tile that
                // once showed the badge must have its avatar restored.
                holder.itemView.findViewById<ShapedImageView>(R.id.member_icon).visibility = View.VISIBLE
                holder.itemView.findViewById<FrameLayout>(R.id.member_count).visibility = View.GONE
                ImageLoader.load(it.gavatar, holder.itemView.findViewById(R.id.member_icon))
            }
        }
    }

    /**
     * Created lazily on the first tap of the member picker. A confirmed selection replaces the
     * strip's content; cancelling changes nothing.
     */
    private val selectMemberDialog by lazy {
        SelectMemberDialog2(context, object : SelectMemberDialog2.OnItemClickListener {
            override fun onSelect(selectMember: List<Member>) {
                adapter.setList(selectMember)
            }

            override fun onCancel() {

            }
        })
    }

    /**
     * Cache of the loaded team members. `isLoadingMembers` stops repeated taps from starting
     * parallel requests.
     */
    private var members: Members? = null
    private var isLoadingMembers = false

    private val adapter by lazy { Adapter() }

    private val mDisposables = CompositeDisposable()

    /**
     * Clearing disposes the pending requests, so their callbacks do not touch this fragment's
     * views or dialogs after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDisposables.clear()
    }

    override fun enableAnalytics(): Boolean = true
    override fun analyticsTag(): String = TAG

    override fun forceGAnalyticsData(): Boolean = true

    override fun bindView(): Int = R.layout.fragment_edit_project

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<LinearLayout>(R.id.select_member).setOnClickListener { getTeamMember() }
        view.findViewById<RecyclerView>(R.id.select_member_recycler).layoutManager = LinearLayoutManager(
            context, LinearLayoutManager.HORIZONTAL, false
        )
        view.findViewById<RecyclerView>(R.id.select_member_recycler).adapter = adapter
        view.findViewById<RecyclerView>(R.id.select_member_recycler).addItemDecoration(
            VerticalDividerItemDecoration.Builder(
                context
            ).color(Color.TRANSPARENT).sizeResId(R.dimen.select_member_icon_item_spacing).build()
        )

        // Set after the adapter is attached, so the strip starts out showing only the current
        // user.
        LoginUtils.getInstance().member?.let { adapter.me = it }
    }

    override fun setupActionBar(actionBar: ActionBar) {
        super.setupActionBar(actionBar)
        actionBar.setTitle(R.string.title_new_project)
        actionBar.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.action_save, menu)
    }

    /**
     * Only the save item is handled here; every other item, including home-up, falls through to
     * the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_save -> {
                onNewProject()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Matches by `id`, not by object identity, so a different `Member` instance for the same user
     * is still found. If several entries share the id, only the last one is removed.
     */
    private fun ignoreMember(ignore: Member, members: MutableList<Member>) {
        var find: Member? = null
        members.forEach { if (it.id == ignore.id) find = it }
        find?.let { members.remove(it) }
    }

    /**
     * The dialog is shown before any data is ready. With a cached result it is filled at once.
     * While a request is in flight, the call returns and the dialog is filled when that request
     * ends.
     */
    private fun getTeamMember() {
        selectMemberDialog.show()
        if (members != null) {
            selectMemberDialog.showMembers(members!!)
            return
        }
        if (isLoadingMembers) return

        isLoadingMembers = true
        val disposable = TowerRepositoryImpl.getInstance().getTeamMembersBatch(LoginUtils.getInstance().selectedTeam?.id)
            .map {
                // Prepends a synthetic group with id "0". If `groups` is null, nothing is added.
                val group = SubGroup()
                group.name = "所有成员"
                group.id = "0"
                it.groups?.add(0, group)

                // The current user is removed from the flat list and from every group's list. The
                // adapter always adds them itself, so this keeps them from being selected a second
                // time.
                LoginUtils.getInstance().member?.let { member ->
                    ignoreMember(member, it.members) // 除去自己
                    for (entry in it.groupMembers) {
                        ignoreMember(member, entry.value)  // 除去自己
                    }
                }
                it
            }
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(
                object : RxUtils.TowerObserver2<Members>() {
                    // The result is cached only on success, so later taps reuse it without another
                    // request.
                    override fun onNext(t: Members) {
                        members = t
                        selectMemberDialog.showMembers(t)
                        isLoadingMembers = false
                    }

                    // Only resets the flag, so the next tap on the picker tries the request again.
                    override fun onError2(e: Throwable?) {
                        isLoadingMembers = false
                    }
                })
        mDisposables.add(disposable)
    }


    internal var mLoadingDialog: LoadingDialog? = null

    /**
     * Validates the name, then posts the project. An empty name shows an inline error on the field
     * and sends nothing.
     */
    private fun onNewProject() {
        val projectName = (view?.findViewById<EditText>(R.id.project_name)?.text).toString()
        if (TextUtils.isEmpty(projectName)) {
            view?.findViewById<EditText>(R.id.project_name)?.error =
                resources.getString(R.string.error_project_name_required)
            return
        }

        // One loading dialog is created and reused across save attempts.
        if (mLoadingDialog == null) {
            mLoadingDialog = LoadingDialog(activity)
        }
        mLoadingDialog?.show()

        KeyboardUtils.hideSoftInput(view?.findViewById(R.id.project_name) as EditText)
        val desc = (view?.findViewById<EditText>(R.id.project_desc)?.text).toString()
        // The adapter's list already starts with the current user when one is logged in, so the
        // request includes them.
        val selectedMembers = adapter.list

        val disposable = TowerRepositoryImpl.getInstance()
            .postProject(ProjectBean(projectName, desc, selectedMembers))
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : RxUtils.TowerObserver2<Project>() {
                // Calls `onComplete` first to hide the loading dialog before leaving. The new
                // project's id is formatted into the detail URL, which is opened, and then this
                // screen finishes.
                override fun onNext(t: Project) {
                    onComplete()
                    val projectUri = String.format(Constants.URL.projectDetail, t.id)
                    ActivityRouter.gotoTurbolinks(context, false, false, projectUri)
                    finish()
                }

                // On failure the dialog is hidden and the form stays as it was, so the user can
                // save again.
                override fun onError2(e: Throwable) {
                    onComplete()
                }

                override fun onComplete() {
                    if (mLoadingDialog != null) {
                        mLoadingDialog?.hide()
                    }
                }
            })
        mDisposables.add(disposable)
    }
}
