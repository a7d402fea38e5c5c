/*
 * Hosts a Turbolinks web view for one location and adds a native comment bar with mentions and
 * file attachments. onActivityCreated reads the arguments, subscribes the presenter by team or by
 * URL, and wires the comment input. The presenter reaches back through the View methods here
 * (visit, showEmptyView, showCommentView, onCommented and the rest) to drive navigation, error
 * states and the comment bar. Work from the web or bus side that touches the UI or finishes
 * activities is posted to the main-looper handler. The fragment stays registered on RxBus from
 * onCreate to onDestroy so refreash can force a revisit of the current page.
 */
package im.tower.plus.android.ui.turbolinks

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.view.MenuItemCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.ShareActionProvider
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Toast

import cn.altator.polaris.Polaris

import com.basecamp.turbolinks.TurbolinksView
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.StringUtils
import com.hwangjr.rxbus.annotation.Subscribe
import com.tbruyelle.rxpermissions2.RxPermissions

import im.tower.plus.android.R
import im.tower.plus.android.data.Comment
import im.tower.plus.android.data.Member
import im.tower.plus.android.data.bean.CommentAttachment
import im.tower.plus.android.data.bean.Members
import im.tower.plus.android.util.ActivityRouter
import im.tower.plus.android.util.CommonUtils
import im.tower.plus.android.util.Constants
import im.tower.plus.android.util.Host
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.RxBus
import im.tower.plus.android.util.SPManager
import im.tower.plus.android.util.ServiceRouter
import im.tower.plus.android.widget.MentionEditText
import im.tower.plus.android.widget.SelectMemberDialog
import im.tower.plus.lib.base.ui.manager.SmartKeyboardManager
import im.tower.plus.lib.turbolinks.BaseTurbolinksFragment
import im.tower.plus.lib.turbolinks.bean.CommentViewBean

import kotlinx.android.synthetic.main.fragment_turblinks.*

open class TurbolinksFragment : BaseTurbolinksFragment(), TurbolinksContract.View {

    companion object {

        /**
         * Argument key read in onActivityCreated; when absent the title updates stay enabled
         * (default true).
         */
        const val IS_ACTIONBAR_TITLE = "is_actionbar_title"
        private val TAG = TurbolinksFragment::class.java.simpleName

        private val BASE_URL = Constants.URL.signIn

        private const val ATTACHMENT_FILE_CHOOSER_RESULT_CODE = 10001

        /**
         * A null bundle is replaced by an empty one, so later reads of the arguments fall back to
         * their defaults.
         */
        fun newInstance(args: Bundle?): TurbolinksFragment {
            val fragment = TurbolinksFragment()
            fragment.arguments = args ?: Bundle()
            // The presenter is not kept here; if setPresenter is never called, getPresenter builds
            // one on first use.
            TurbolinksPresenter(fragment)
            return fragment
        }

        const val INTENT_TEAM_ID = "intentTeam"
        const val INTENT_IS_PLUS = "intentIsPlus"
        /**
         * Flag for entry from the personal desktop; a team id also counts as home and hides the up
         * button.
         */
        const val INTENT_IS_HOME = "intentIsHome" //判断是否是个人桌面进来的
        const val INTENT_URL = "intentUrl"
    }

    // Bound to the main looper, so posted work runs on the UI thread whatever thread called
    // signOut, downloadFile or the pop methods.
    val mHandler: Handler = Handler(Looper.getMainLooper())
    private var mSmartKeyboardManager: SmartKeyboardManager? = null
    private var mEnableActionBarTitle = false
    private var mCommentAttachmentAdapter: CommentAttachmentAdapter? = null
    private var mIsPlus: Boolean = false
    private var mIsHome: Boolean = false
    // Set after a successful comment and cleared by visitCompleted, which then scrolls the
    // reloaded page to its end.
    private var isNeedToEnd: Boolean = false

    override fun bindView(): Int = R.layout.fragment_turblinks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy; while registered, the refreash subscriber
        // receives location events.
        RxBus.getInstance().register(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // This is a process-wide WebView setting, not one for this fragment alone.
        WebView.setWebContentsDebuggingEnabled(false)
        // The flags are set before the superclass call; setupActionBar and enableReceivedTitle
        // read them.
        mEnableActionBarTitle = arguments?.getBoolean(IS_ACTIONBAR_TITLE, true) ?: true

        mIsPlus = arguments?.getBoolean(INTENT_IS_PLUS, false) ?: false
        val teamId = arguments?.getString(INTENT_TEAM_ID)
        val defUrl = arguments?.getString(INTENT_URL)
        // Elvis binds tighter than ||, so this is (flag or false) || teamId != null: a team id
        // alone makes the page home.
        mIsHome = arguments?.let {
            it.getBoolean(INTENT_IS_HOME, false)
        } ?: false || teamId != null
        super.onActivityCreated(savedInstanceState)

        // With a team id the presenter subscribes by team and Plus flag; otherwise it uses the URL
        // argument, or the sign-in URL when none is given.
        teamId?.run { getPresenter().subscribe(teamId, mIsPlus) } ?: getPresenter().subscribe(defUrl ?: BASE_URL)
        //init empty view
        empty_view?.setPlus(mIsPlus)

        comment_input_enter.setOnClickListener {
            val s = comment_input_edit.getTextWithMention()
            // Sending needs text or at least one attachment; with neither, the tap does nothing.
            if (s.isNotEmpty() || mCommentAttachmentAdapter?.itemCount ?: 0 > 0) {
                //额外处理附件是否上传完毕,仅在附件数量大于0的时候进行校验
                mCommentAttachmentAdapter?.let {
                    if (it.itemCount > 0) {
                        mCommentAttachmentAdapter?.let {
                            // Inside let the adapter is non-null, so this blocks the send only
                            // while an attachment is still uploading; then GUIDs go with the text.
                            if (mCommentAttachmentAdapter?.haveUploading() != false) {
                                Toast.makeText(context, "还有附件尚未上传完毕", Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            } else {
                                getPresenter().todoComment(s, mCommentAttachmentAdapter?.getAttachGUIDs())
                            }
                        } ?: run {
                            getPresenter().todoComment(s)
                        }
                    } else {
                        getPresenter().todoComment(s)
                    }
                } ?: run {
                    getPresenter().todoComment(s)
                }
                // The send button is hidden and the spinner shown until onCommented restores them.
                it.visibility = View.GONE
                comment_input_progress.visibility = View.VISIBLE
            }
        }

        comment_input_edit.setOnMentionInputListener(object : MentionEditText.OnMentionInputListener {

            // Typing the mention character hides the keyboard, opens the member picker and starts
            // loading team members, which arrive via showAtMemberDialog.
            override fun onMentionCharacterInput(character: String) {
                KeyboardUtils.hideSoftInput(comment_input_edit)
                atMemberDialog.show()
                getPresenter().loadTeamMembers()
            }
        })

        comment_input_edit.setOnTextChangedListener(object : MentionEditText.OnTextChangedListener {

            override fun onTextChanged(text: CharSequence?) {
                updateCommentSendView()
            }
        })

        comment_input_attachment.setOnClickListener {
            openImageChooserActivity(ATTACHMENT_FILE_CHOOSER_RESULT_CODE)
            KeyboardUtils.hideSoftInput(comment_input_edit)
        }

        // Line spacing multiplier of 1.5 is applied only on Lollipop and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            comment_input_edit.setLineSpacing(1f, 1.5f)
        }

        mCommentAttachmentAdapter = CommentAttachmentAdapter(object : CommentAttachmentAdapter.OnItemClick {
            override fun onAddAttachmentClick() {
                openImageChooserActivity(ATTACHMENT_FILE_CHOOSER_RESULT_CODE)
            }

            override fun onAttachmentCloseClick(item: CommentAttachment) {
                getPresenter().todoCommentAttachmentClose(item)
            }
        })
        // Run after the adapter exists so the attachment count counts toward the send button's
        // first state.
        updateCommentSendView()
        comment_input_attachment_recycler.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        comment_input_attachment_recycler.adapter = mCommentAttachmentAdapter
    }

    override fun showCommentTextCache(cacheText: String) {
        comment_input_edit?.setText(cacheText)
    }

    override fun saveCommentTextCache() {
        val text = comment_input_edit?.text?.toString() ?: ""
        // The draft is keyed by the presenter's current location, so each page keeps its own
        // unsent text.
        SPManager.putCommentCache(getPresenter().getLocation(), text)
    }

    private fun updateCommentSendView() {
        val count = mCommentAttachmentAdapter?.itemCount ?: 0
        // Shown when there is text or at least one attachment; for example empty text with 0
        // attachments hides it, empty text with 1 shows it.
        if (StringUtils.isEmpty(comment_input_edit.text) && count < 1) {
            comment_input_enter.visibility = View.GONE
        } else {
            comment_input_enter.visibility = View.VISIBLE
        }
    }

    @SuppressLint("CheckResult")
    override fun openImageChooserActivity(code: Int) {
        // Nothing happens when the fragment is detached; both storage permissions must be granted
        // before the chooser opens, and a denial is silent.
        activity?.let {
            RxPermissions(it)
                    .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe {
                        if (it) {
                            Polaris.from(this)
                                    .themeId(R.style.AppTheme_FileChooser)
                                    .forResult(code)
                        }
                    }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the chooser's request code with RESULT_OK is handled; an empty list changes
        // nothing.
        if (requestCode == ATTACHMENT_FILE_CHOOSER_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val list = Polaris.obtainResult(data) ?: return
                if (list.isNotEmpty()) {
                    getPresenter().todoCommentAttachment(list)
                    //显示键盘
                    mHandler.postDelayed({ KeyboardUtils.showSoftInput(comment_input_edit) }, 100)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showCommentAttachment(attachments: List<CommentAttachment>) {
        mCommentAttachmentAdapter?.setData(attachments)
        // The attachment strip is shown only while the list is non-empty, then the send button is
        // re-evaluated.
        if (attachments.size > 0) {
            comment_input_ext.visibility = View.VISIBLE
        } else {
            comment_input_ext.visibility = View.GONE
        }
        updateCommentSendView()
    }

    override fun onPause() {
        super.onPause()
        // Each pause saves the draft, so leaving the page keeps the text for showCommentTextCache.
        saveCommentTextCache()
    }

    override fun onDestroy() {
        super.onDestroy()
        getPresenter().unsubscribe()
        RxBus.getInstance().unregister(this)
    }

    override fun enableAnalytics(): Boolean = false

    override fun analyticsTag(): String = TAG

    override fun onBackPressed(): Boolean {
        // Returns false when no keyboard manager is set, leaving back handling to the caller.
        return mSmartKeyboardManager?.let {
            it.interceptBackPressed()
        } ?: false
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // The open-in-browser entry is added only for third-party URLs.
        if (CommonUtils.isThirdUrl(getPresenter().getLocation())) {
            inflater?.inflate(R.menu.open_browser, menu)
        }
        getTurbolinksView()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_share -> {
                // The share intent carries the current location as plain text; the provider shows
                // the chooser.
                val shareProvider = MenuItemCompat.getActionProvider(item) as ShareActionProvider
                //设置分享文本内容
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, getPresenter().getLocation())
                //通过setShareIntent()方法将分享意图和ShareActionProvider绑定
                shareProvider.setShareIntent(intent)
                return true
            }
            R.id.action_open_browser -> {
                // With a null location the item falls through to the superclass handler.
                getPresenter().getLocation()?.let {
                    val url = Uri.parse(it)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = url
                    startActivity(intent)
                    return true
                }

            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRestart() {
        super.onRestart()
        //恢复的时候加载当前的Location先
        getPresenter().visitWithCached()
        getPresenter().refresh()
    }

    override fun signOut() {
        mHandler.post {
            setTitle(R.string.exit_login)
            getPresenter().logout()
        }
    }

    override fun downloadFile(url: String) {
        // Empty URLs are dropped before anything is posted.
        if (StringUtils.isEmpty(url)) return
        mHandler.post { doDownloadFile(url) }
    }

    override fun showDownloadTips() {
        ActivityRouter.gotoDownloadList(context)
    }

    private val atMemberDialog: SelectMemberDialog by lazy {
        SelectMemberDialog(context, object : SelectMemberDialog.OnItemClickListener {
            override fun onItemClick(member: Member) {
                // A single pick inserts "@" plus the trimmed nickname; multiple picks go through
                // the list overload.
                comment_input_edit.addMentionText("@" + member.nickname.trim())
            }

            override fun onSelect(selectMember: List<Member>) {
                comment_input_edit.addMentionText(selectMember)
            }

            override fun onCancel() {
                // Cancelling reopens the keyboard after 100 ms, undoing the hide done when the
                // mention character was typed.
                mHandler.postDelayed({
                    KeyboardUtils.showSoftInput(comment_input_edit)
                }, 100)
            }
        })
    }

    override fun showAtMemberDialog(members: Members) {
        atMemberDialog.showMembers(members)
    }

    private fun doDownloadFile(url: String) {
        activity ?: return
        // On Wi-Fi the download starts at once; on any other connection a dialog asks first.
        if (NetworkUtils.isWifiConnected() && activity != null) {
            getPresenter().download(requireActivity(), url)
        } else {
            activity?.let {
                AlertDialog.Builder(it)
                        .setMessage(resources.getString(R.string.download_network_tips))
                        .setNegativeButton(R.string.download_continue) { _, _ ->
                            activity?.let {
                                getPresenter().download(requireActivity(), url)
                            }

                        }
                        .create()
                        .show()
            }
        }
    }

    override fun gotoLogin() {
        ActivityRouter.gotoLogin(context)
    }

    override fun enableReceivedTitle(): Boolean {
        return mEnableActionBarTitle
    }

    override fun setupActionBar(actionBar: ActionBar) {
        super.setupActionBar(actionBar)
        if (enableReceivedTitle()) {
            //是否开启title的更新
            actionBar.setTitle("")
        }
        // The up arrow shows only when the page is not home.
        actionBar.setDisplayHomeAsUpEnabled(!mIsHome)
    }

    private var mPresenter: TurbolinksContract.Presenter? = null

    override fun setPresenter(presenter: TurbolinksContract.Presenter) {
        this.mPresenter = presenter
    }

    // Synchronized so concurrent first calls create a single presenter.
    @Synchronized
    override fun getPresenter(): TurbolinksContract.Presenter {
        if (mPresenter == null) {
            mPresenter = TurbolinksPresenter(this)
        }
        return mPresenter as TurbolinksContract.Presenter
    }

    override fun visit(location: String, isFromResume: Boolean) {
        // Returns when detached; otherwise the web view is shown and the empty and progress views
        // are hidden before loading.
        activity ?: return
        empty_view?.visibility = View.GONE
        progress_view?.visibility = View.GONE
        turbolinks_view?.visibility = View.VISIBLE
        //是否是apiUrl,增加特殊处理(修改Header就可访问)
        val headerMap = HashMap<String, String>()
        // Dispatch URLs get an Authorization header from the stored OAuth token so they load
        // without cookies.
        if (CommonUtils.isDispatchUrl(location)) {
            headerMap["Authorization"] = LoginUtils.getInstance().getOauthToken().authorizationToken()
        }
        //是否可以进行下拉刷新:添加附件界面
        isPullToRefreshEnabled = !location.matches(".+${Host.pattern()}/attachments.*/preview.*".toRegex())
                && !location.matches(".+${Host.pattern()}/teams.*/calendar_events/new".toRegex())
                && !location.matches(".+${Host.pattern()}/projects/.*".toRegex())
                && !location.matches(".+${Host.pattern()}/projects/.*/todos/.*".toRegex())//任务详情
                && !location.matches(".+${Host.pattern()}/projects/.*/lists/.*".toRegex())//任务列表
                && !location.matches(".+${Host.pattern()}/reports/questions/.*/new.*".toRegex())
        // The session is bound to this view; the cached snapshot is restored when coming from
        // resume, then the location is visited with the headers.
        getTurbolinksSession()?.view(turbolinks_view)?.run {
            restoreWithCachedSnapshot(isFromResume)?.visit(location, headerMap)
        }
    }

    override fun getTurbolinksView(): TurbolinksView {
        return turbolinks_view
    }

    override fun visitLocationWithAction(location: String, action: String) {
        activity ?: return
        // Unlike visit, no headers or pull-to-refresh rules are applied here.
        getTurbolinksSession()?.view(turbolinks_view)?.run {
            visitLocationWithAction(location, action)
        }
    }

    override fun visitNewTask(location: String) {
        // Opens the location in a new Turbolinks screen, passing false where visitNewTopTask
        // passes true and keeping the Plus flag.
        ActivityRouter.gotoTurbolinks(context, false, mIsPlus, location)
    }

    override fun visitNewTopTask(location: String) {
        ActivityRouter.gotoTurbolinks(context, true, mIsPlus, location)
    }

    override fun popToRootViewController() {
        mHandler.post {
            ActivityRouter.gotoMain(context)
        }
    }

    override fun popViewController() {
        mHandler.post {
            activity?.finish()
        }
    }

    override fun showCommentView(commentViewBean: CommentViewBean?) {
        // Guards against calls after detach or before the view exists; a null bean hides the bar,
        // a non-null one is stored in the presenter first.
        if (!isAdded) return
        if (comment_input_container == null) return
        if (commentViewBean == null) {
            comment_input_container?.visibility = View.GONE
        } else {
            getPresenter().setCommentViewBean(commentViewBean)
            comment_input_container?.visibility = View.VISIBLE
        }
    }

    override fun visitPDF(location: String) {
        ActivityRouter.gotoPDF(context, location)
    }

    override fun gotoLaunchpad() {
        ActivityRouter.gotoLaunchpad(context)
    }

    override fun gotoMemberDetail(memberId: String) {
        ActivityRouter.gotoMemberDetail(context, null, memberId)
    }

    //setPageImages回调到新页面
    override fun setPageImages(index: Int, images: Array<String>) {
        super.setPageImages(index, images)
        // After the superclass handles the images, the gallery opens at the given index.
        ActivityRouter.gotoGallery(activity, index, images)
    }


    // Retry for non-cookie errors: reloads from the cached snapshot and shows the web view again.
    private val mTurbolinksRetry = View.OnClickListener {
        getPresenter().visitWithCached()
        empty_view?.hide()
        turbolinks_view?.visibility = View.VISIBLE
    }

    // Retry for cookie-mode errors, used by onReceivedError and requestFailedWithStatusCode.
    private val mCookiesRetry = View.OnClickListener {
        getPresenter().retry()
    }

    override fun showProgress() {
        empty_view?.visibility = View.GONE
        progress_view?.visibility = View.VISIBLE
        turbolinks_view?.visibility = View.GONE
    }

    override fun showEmptyView(mode: Int, reason: Int) {
        // A 401 on a dispatch URL triggers a token refresh and shows no error; a 401 elsewhere, or
        // any other code, shows the error view.
        if (reason == 401 && CommonUtils.isDispatchUrl(getPresenter().getLocation())) {
            //Token过期需要自动刷新
            getPresenter().refreshToken()
            return
        }
        // The error view replaces both the spinner and the web view.
        empty_view?.showErrorByResponseCode(reason, "")
        // Type_Cookies, which onReceivedError also uses, retries through presenter.retry. Any other
        // mode revisits with the cached snapshot.
        if (mode == TurbolinksContract.View.Type_Cookies)
            empty_view?.setOnRetryClickListener(mCookiesRetry)
        else
            empty_view?.setOnRetryClickListener(mTurbolinksRetry)
        progress_view?.visibility = View.GONE
        turbolinks_view?.visibility = View.GONE
    }

    override fun onCommented(comment: Comment?) {
        // On success the page is refreshed, the scroll-to-end is armed, and attachments and text
        // are cleared; a null comment only shows a failure toast.
        if (comment != null) {
            //评论成功后刷新
            getPresenter().refresh()
            isNeedToEnd = true
            mCommentAttachmentAdapter?.setupInit()
            comment_input_edit.setText("")
        } else {
            Toast.makeText(context, "添加评论失败", Toast.LENGTH_SHORT).show()
        }
        // Runs in both cases so the spinner hides and the send button returns if content remains.
        comment_input_progress.visibility = View.GONE
        updateCommentSendView()
    }

    override fun onRefresh(): Boolean {
        // Returns true only when a cookie update is needed and a refresh was started; false leaves
        // the pull to the caller.
        if (LoginUtils.getInstance().needUpdateCookie()) {
            getPresenter().refresh()
            return true
        }
        return false
    }

    @Subscribe
    fun refreash(location: String?) {
        //强制刷新
        if (location != null && location == getPresenter().getLocation()) {
            LogUtils.d(TAG, "refreash: $location")
            visit(location, false)
        }
    }

    override fun onPageFinished() {
        LogUtils.d("onPageFinished: ")
    }

    override fun onReceivedError(errorCode: Int) {
        LogUtils.d("onReceivedError: errorCode=$errorCode")
        showEmptyView(TurbolinksContract.View.Type_Cookies, errorCode)
    }

    override fun pageInvalidated() {
        LogUtils.d("pageInvalidated: ")
    }

    override fun requestFailedWithStatusCode(statusCode: Int) {
        LogUtils.d("requestFailedWithStatusCode: statusCode=$statusCode")
        showEmptyView(TurbolinksContract.View.Type_Cookies, statusCode)
    }

    override fun visitCompleted() {
        LogUtils.d("visitCompleted: ")
        if (isNeedToEnd) {
            isNeedToEnd = false
            getTurbolinksSession()?.webView?.run {
                // Scrolls to the content's pixel height: with contentHeight 2000 and scale 1.5 the
                // animation runs from 0 to 3000 over 450 ms.
                val offset = (contentHeight * scale).toInt()
                ObjectAnimator.ofInt(this, "scrollY", 0, offset).setDuration(450).start()
            }

        }
        // Finishing a notification page rechecks notifications; finishing a member or team home
        // page refreshes the to-do widget.
        if (CommonUtils.isNotificationUrl(getPresenter().getLocation())) {
            //访问更新未读通知
            ServiceRouter.checkNotification(context)
        } else if (CommonUtils.isMemberHomeUrl(getPresenter().getLocation()) || CommonUtils.isTeamHomeUrl(getPresenter().getLocation())) {
            ServiceRouter.refreshLoadTodoWidget(context)
        }
    }

    override fun visitProposedToLocationWithAction(location: String, action: String) {
        LogUtils.d("visitProposedToLocationWithAction: location=$location, action=$action")
        if (CommonUtils.isNotificationUrl(location)) {
            ServiceRouter.checkNotification(context)
        } else if (CommonUtils.isSettingPasswordUrl(getPresenter().getLocation()) && CommonUtils.isSigninUrl(location)) {
            //修改密码成功后,直接进行退出登录处理
            if (LoginUtils.getInstance().isLogin) {
                Toast.makeText(context, "密码修改成功", Toast.LENGTH_SHORT).show()
                LoginUtils.getInstance().logout()
                ActivityRouter.gotoLogin(context)
                return
            }
        }
        getPresenter().dispatchAction(location, action)
    }
}
