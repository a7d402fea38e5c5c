/*
 * Shows RxDownload missions as a list in which each row tracks its live download status, offers a
 * start, pause, retry or open button, and can be long-pressed to select rows for deletion. The
 * fragment creates its presenter lazily, subscribes it in onCreate, asks it to load data in
 * onActivityCreated and unsubscribes it in onDestroy. The adapter keeps selection in a
 * position-keyed SparseBooleanArray and acts as the ActionMode callback, so the contextual bar's
 * lifecycle turns selection mode on and off. Each ViewHolder watches its mission's status only
 * while attached to the window, and opening a finished file goes through ItemListener to the
 * presenter's checkFile.
 */
package im.tower.plus.android.ui.download

import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.util.SparseBooleanArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.FileUtils

import im.tower.plus.android.R
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.image.ImageLoader
import im.tower.plus.lib.base.ui.app.BaseListFragment
import im.tower.plus.lib.base.ui.app.BaseRecyclerAdapter
import im.tower.plus.lib.base.ui.app.BaseRecyclerViewHolder

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.File

import zlc.season.rxdownload3.RxDownload
import zlc.season.rxdownload3.core.Deleted
import zlc.season.rxdownload3.core.Downloading
import zlc.season.rxdownload3.core.Failed
import zlc.season.rxdownload3.core.Mission
import zlc.season.rxdownload3.core.Normal
import zlc.season.rxdownload3.core.Status
import zlc.season.rxdownload3.core.Succeed
import zlc.season.rxdownload3.core.Suspend
import zlc.season.rxdownload3.core.Waiting
import zlc.season.rxdownload3.helper.dispose

/**
 * Implements the contract's View over a BaseListFragment of Mission items, so the presenter
 * delivers results through showList, showEmptyView and openFile.
 */
class DownloadListFragment : BaseListFragment<Mission, DownloadListContract.Presenter, DownloadListFragment.ViewHolder>(), DownloadListContract.View {

    override fun setPresenter(presenter: DownloadListContract.Presenter) {
        mPresenter = presenter
    }

    /**
     * Synchronized so that two callers racing on a null mPresenter cannot each build a
     * DownloadListPresenter; the first one created is kept and returned on every later call.
     */
    @Synchronized
    override fun getPresenter(): DownloadListContract.Presenter {
        if (mPresenter == null) {
            mPresenter = DownloadListPresenter(this)
        }
        return mPresenter!!
    }

    /**
     * Set either through setPresenter or lazily by getPresenter.
     */
    internal var mPresenter: DownloadListContract.Presenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subscribing here, paired with unsubscribe in onDestroy, ties the presenter's work to the
        // fragment's whole lifetime rather than to its view.
        getPresenter().subscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        getPresenter().unsubscribe()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.setTitle(R.string.my_download)
        // Loading waits until onActivityCreated, after the title is set, so it starts only once
        // the hosting activity exists.
        getPresenter().loadData()
    }

    override fun setupActionBar(actionBar: ActionBar) {
        super.setupActionBar(actionBar)
        actionBar.setDisplayHomeAsUpEnabled(true)
    }

    override fun showList(list: List<Mission>) {
        super.showList(list)
        // Once a list is shown, the refresh layout is disabled.
        if (mRefreshLayout != null) {
            mRefreshLayout!!.isEnabled = false
        }
    }

    override fun showEmptyView() {
        // The base views are nullable, hence the safe calls; the progress view is hidden and the
        // retry button removed, leaving only the empty message.
        mEmptyView?.visibility = View.VISIBLE
        mProgressView?.visibility = View.GONE
        mEmptyView?.setEmptyIcon(R.drawable.ic_empty_download)
        mEmptyView?.setEmptyText(R.string.my_download_empty_text)
        mEmptyView?.setEmptyTitle(R.string.my_download)
        mEmptyView?.hideRetryBtn()
    }

    override fun openFile(file: File) {
        ActivityRouter.gotoOpenFile(context, file)
    }

    override fun analyticsTag(): String {
        return TAG
    }

    override fun enableAnalytics(): Boolean {
        return true
    }

    override fun forceGAnalyticsData(): Boolean {
        return true
    }

    override fun createAdapter(): BaseRecyclerAdapter<DownloadListFragment.ViewHolder, Mission> {
        // appCompatActivity lets the adapter start a support ActionMode and inflate its menu; when
        // it is null, neither happens.
        return Adapter(mItemListener, appCompatActivity)
    }

    /**
     * Open requests from finished rows arrive here and are forwarded to the presenter's checkFile.
     */
    private val mItemListener = object : ItemListener {
        override fun onItemClick(mission: Mission) {
            getPresenter().checkFile(mission)
        }
    }

    class Adapter(private val mItemListener: ItemListener, private val mAppCompatActivity: AppCompatActivity?) : BaseRecyclerAdapter<DownloadListFragment.ViewHolder, Mission>(), ActionMode.Callback {

        /**
         * True only between onCreateActionMode and onDestroyActionMode; plain taps select rows
         * only while it is set.
         */
        private var mIsMultiSelect: Boolean = false

        private var mActionMode: ActionMode? = null

        /**
         * Keys are adapter positions and only selected ones are stored, so size() equals the
         * number of selected rows.
         */
        private var mSelectArray = SparseBooleanArray()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadListFragment.ViewHolder {
            return ViewHolder(parent)
        }

        override fun onBindViewHolder(holder: DownloadListFragment.ViewHolder, position: Int) {
            val item = getItem(position)
                    ?: return
            holder.setItemListener(mItemListener)
            holder.setMission(item)
            // The position is stored on the view so the click handlers, which only receive the
            // view, can tell which row was touched.
            holder.itemView.setTag(R.id.multi_id, position)
            // Views are recycled, so the selected state is read back from mSelectArray on every
            // bind.
            holder.itemView.setSelected(mSelectArray.get(position))
            holder.itemView.setOnLongClickListener { v ->
                handleLongClick(v)
                // Returning true consumes the long press so it does not also count as a click.
                true
            }
            holder.itemView.setOnClickListener { v -> handleOnClick(v) }
        }

        private fun handleOnClick(v: View) {
            // Outside multi-select a tap on the row does nothing; the open button has its own
            // listener in the ViewHolder.
            if (!mIsMultiSelect) {
                return
            }
            select(v)
        }

        private fun handleLongClick(v: View) {
            if (mIsMultiSelect) {
                return
            }
            // startSupportActionMode calls onCreateActionMode, which sets mIsMultiSelect and
            // mActionMode before the first row is selected below.
            mAppCompatActivity?.startSupportActionMode(this)
            select(v)
        }

        private fun select(v: View) {
            val pos = v.getTag(R.id.multi_id) as Int
            // Toggles the stored state: an absent position 3 reads false and is put as true, and a
            // second tap deletes the key rather than storing false.
            val selected = !mSelectArray.get(pos)
            if (selected) {
                mSelectArray.put(pos, selected)
            } else {
                mSelectArray.delete(pos)
            }
            notifyItemChanged(pos)
            updateActionMode()
        }

        private fun updateActionMode() {
            // Clearing the last selection finishes the action mode, which leaves multi-select
            // through onDestroyActionMode; otherwise the title reads selected/total, e.g. 2 of 10
            // rows gives "2/10".
            if (mSelectArray.size() == 0) {
                mActionMode?.finish()
            } else {
                mActionMode?.title = mSelectArray.size().toString() + "/" + itemCount
            }
        }

        override fun onViewAttachedToWindow(holder: DownloadListFragment.ViewHolder) {
            super.onViewAttachedToWindow(holder)
            // Forwarding attach and detach lets each holder watch its mission's status only while
            // on screen.
            holder.onAttach()
        }

        override fun onViewDetachedFromWindow(holder: DownloadListFragment.ViewHolder) {
            super.onViewDetachedFromWindow(holder)
            holder.onDetach()
        }


        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mActionMode = mode
            mIsMultiSelect = true
            val inflater = mAppCompatActivity?.menuInflater
            inflater?.inflate(R.menu.action_mode, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false tells the framework the menu was not changed.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_delete -> {
                    val delete = ArrayList<Mission>()
                    // Missions are looked up by the stored positions before anything is removed,
                    // so the indices still match the list during the loop; positions with no item
                    // are skipped.
                    for (i in 0 until mSelectArray.size()) {
                        val mission: Mission = getItem(mSelectArray.keyAt(i)) ?: continue
                        // Each delete is subscribed without handlers, so its outcome is not
                        // reported here.
                        RxDownload.delete(mission, true).subscribe()
                        delete.add(mission)
                    }
                    if (delete.size > 0) {
                        // Clearing first makes updateActionMode finish the bar; afterwards the
                        // collected missions are removed from the adapter's list and every row is
                        // redrawn.
                        mSelectArray.clear()
                        updateActionMode()
                        (mList as MutableList<Mission>?)?.removeAll(delete)
                        notifyDataSetChanged()
                    }
                    return true
                }
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Runs however the bar closes, including the finish after a delete; all selection
            // marks are dropped and every row is rebound to clear its highlight.
            mIsMultiSelect = false
            mSelectArray.clear()
            notifyDataSetChanged()
        }
    }

    /**
     * Its labels follow the mission's live status, and the open button acts according to the last
     * status received.
     */
    class ViewHolder(parent: ViewGroup) : BaseRecyclerViewHolder(parent, R.layout.item_download_list) {

        private var mMission: Mission? = null

        private var mDisposable: Disposable? = null

        /**
         * Last status received from the subscription; dispatchClick branches on it, and it stays
         * null until the first emission.
         */
        private var mCurrentStatus: Status? = null

        private var mItemListener: ItemListener? = null

        init {
            // Set once at creation because the action is chosen at click time from mCurrentStatus,
            // so rebinding needs no new listener.
            itemView.findViewById<TextView>(R.id.open).setOnClickListener { dispatchClick() }
        }

        fun setMission(mission: Mission) {
            mMission = mission
            itemView.findViewById<TextView>(R.id.title)?.text = mission.saveName
        }

        fun setItemListener(itemListener: ItemListener) {
            this.mItemListener = itemListener
        }

        private fun setupStatus(status: Status) {
            mCurrentStatus = status
            // Zero means no text and hides that view below; e.g. Waiting leaves openViewString at
            // 0, hiding the button, while Normal leaves statusViewString at 0 and shows only the
            // download button.
            var statusViewString = 0
            var openViewString = 0
            // The when has no else branch, so a status of any other type leaves both values at 0
            // and hides both views.
            mCurrentStatus.let {
                when (it) {
                    is Normal -> {
                        openViewString = R.string.download
                    }//before start
                    is Suspend -> {
                        statusViewString = R.string.suspend
                        openViewString = R.string.resume
                    }//pause
                    is Waiting -> {
                        statusViewString = R.string.waiting
                    }//ready to download, before start
                    is Downloading -> {
                        statusViewString = R.string.downloading
                        openViewString = R.string.pause
                    }//downloading
                    is Failed -> {
                        statusViewString = R.string.failed
                        openViewString = R.string.retry
                    }//download failed
                    is Succeed -> {
                        openViewString = R.string.open
                    }//download succeed
                    is Deleted -> {
                        statusViewString = R.string.file_deleted
                        openViewString = R.string.retry
                    }//file have deleted
                }
            }
            if (statusViewString != 0) {
                itemView.findViewById<TextView>(R.id.status)?.setText(statusViewString)
            }
            if (openViewString != 0) {
                itemView.findViewById<TextView>(R.id.open)?.setText(openViewString)
            }
            itemView.findViewById<TextView>(R.id.status)?.visibility = if (statusViewString == 0) View.GONE else View.VISIBLE
            itemView.findViewById<TextView>(R.id.open)?.visibility = if (openViewString == 0) View.GONE else View.VISIBLE
            itemView.findViewById<TextView>(R.id.progress_text)?.text = status.formatString()
            // The icon asset is chosen by the saved file's extension, e.g. a saveName of
            // report.pdf gives file_extension_pdf.png.
            ImageLoader.load("file:///android_asset/file_extension_icons/file_extension_${FileUtils.getFileExtension(mMission?.saveName)}.png", itemView.findViewById<ImageView>(R.id.icon), R.drawable.file_extension_others)
        }

        private fun dispatchClick() {
            // Normal, Suspend, Failed and Deleted start the download, Downloading stops it and
            // Succeed opens the file; Waiting has no branch, so a click then does nothing,
            // matching its hidden button.
            mCurrentStatus.let {
                when (it) {
                    is Normal -> {
                        start()
                    }//before start
                    is Suspend -> {
                        start()
                    }//pause
                    is Failed -> {
                        start()
                    }//download failed
                    is Downloading -> {
                        stop()
                    }//downloading
                    is Succeed -> {
                        open()
                    }//already downloaded
                    is Deleted -> {
                        start()
                    }//need to redownload
                }
            }
        }

        private fun start() {
            if (mMission != null) {
                // The UI is not changed here; rows update only through the status subscription
                // made in onAttach.
                RxDownload.start(mMission!!).subscribe()
            }
        }

        private fun stop() {
            if (mMission != null) {
                RxDownload.stop(mMission!!).subscribe()
            }
        }

        private fun open() {
            if (mItemListener != null && mMission != null) {
                // Only opening goes through the listener; start and stop call RxDownload directly.
                mItemListener?.onItemClick(mMission!!)
            }
        }

        override fun onAttach() {
            super.onAttach()
            // Relies on onBindViewHolder having set the mission first; without one, nothing is
            // subscribed.
            if (mMission != null) {
                mDisposable = RxDownload.create(mMission!!)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { status ->
                            setupStatus(status)
                        }
            }
            if (mDisposable != null) {
                // The subscription is also registered in DownloadListPresenter.mDisposables, which
                // is reached through the class and so is shared by every holder.
                DownloadListPresenter.mDisposables.add(mDisposable!!)
            }
        }

        override fun onDetach() {
            super.onDetach()
            // Dropping the subscription on detach stops off-screen rows from updating; the next
            // attach subscribes again.
            mDisposable.dispose()
        }

    }

    companion object {

        /**
         * Returned by analyticsTag.
         */
        private const val TAG = "我的下载"

        fun newInstance(): DownloadListFragment {
            val args = Bundle()
            val fragment = DownloadListFragment()
            fragment.arguments = args
            // A presenter is built for the new fragment but not stored here; getPresenter still
            // creates one if mPresenter is null on first use.
            DownloadListPresenter(fragment)
            return fragment
        }

    }

    /**
     * Lets holders report an open request without holding a reference to the fragment.
     */
    interface ItemListener {
        fun onItemClick(mission: Mission)

    }

}
