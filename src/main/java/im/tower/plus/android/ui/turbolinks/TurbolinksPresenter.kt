/*
 * Presenter for a Turbolinks web view screen. It decides how each tapped URL is opened: in place,
 * in a new task, in a new top task, or on a dedicated screen for the launchpad, sign-out, member
 * pages and PDFs. It also makes sure a current cookie exists before visiting, and handles logout,
 * token refresh, file downloads and posting comments with mentions and attachments. Each RxJava
 * request except the attachment import works on the io scheduler, delivers on the main thread and
 * adds its disposable to one CompositeDisposable, which unsubscribe clears while popping the
 * shared URL stack. subscribe(location) must come first, because load, checkCookie and
 * visitWithCached dereference locationUrl with !!.
 */
package im.tower.plus.android.ui.turbolinks

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.MimeTypeMap

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.Utils
import com.tbruyelle.rxpermissions2.RxPermissions

import im.tower.plus.android.data.Comment
import im.tower.plus.android.data.OauthToken
import im.tower.plus.android.data.bean.CommentAttachment
import im.tower.plus.android.data.bean.Members
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.data.v1.CommentBean
import im.tower.plus.android.lib.downloader.FileExistCheckerExtension
import im.tower.plus.android.util.CommonUtils
import im.tower.plus.android.util.Constants
import im.tower.plus.android.util.Host
import im.tower.plus.android.util.LoginUtils
import im.tower.plus.android.util.RxUtils
import im.tower.plus.android.util.SPManager
import im.tower.plus.android.util.ThrowableUtils
import im.tower.plus.android.util.router.RouterParser
import im.tower.plus.android.widget.MentionEditText
import im.tower.plus.lib.turbolinks.bean.CommentViewBean
import im.tower.plus.lib.turbolinks.util.TurbolinksUrlStack
import im.tower.plus.lib.util.RomUtils

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream

import zlc.season.rxdownload3.RxDownload
import zlc.season.rxdownload3.core.Failed
import zlc.season.rxdownload3.core.Mission
import zlc.season.rxdownload3.core.Normal
import zlc.season.rxdownload3.core.Succeed
import zlc.season.rxdownload3.core.Suspend

/**
 * Holds the current URL, the cached member list and the pending attachments for one screen, and
 * reports every result through mView.
 */
class TurbolinksPresenter(private val mView: TurbolinksContract.View) : TurbolinksContract.Presenter {
    private var isLoadingMembers: Boolean = false
    /**
     * Every assignment, including the one made for a replace action in dispatchAction, makes the
     * view show the comment draft cached for that URL, so the draft follows the page.
     */
    var locationUrl: String? = null
        set(value) {
            field = value
            mView.showCommentTextCache(SPManager.getCommentCache(value))
        }
    /**
     * Supplied through setCommentViewBean; its project chooses which member list loads, and its
     * type and guid address posted comments; while null, all three are passed on as null.
     */
    private var mCommentViewBean: CommentViewBean? = null
    private var mTeamMember: Members? = null
    private val mDisposables = CompositeDisposable()
    /**
     * Shared between download and the status stream in doDownload: each download call resets it to
     * true, and the first Normal, Failed or Suspend status sets it to false.
     */
    private var isFirstClickDownload = true

    init {
        mView.setPresenter(this)
    }

    override fun subscribe() {}

    override fun subscribe(teamId: String, isPlus: Boolean) {
        val url = if (isPlus) {
            String.format(Constants.URL.home, teamId)
        } else {
            String.format(Constants.URL.home, teamId)
        }
        subscribe(url)
    }

    /**
     * locationUrl is set before the push and the load, so the draft restore and load both see the
     * new URL; each call pushes one stack entry, which unsubscribe pops.
     */
    override fun subscribe(location: String) {
        LogUtils.d("subscribe: $location")
        locationUrl = location
        TurbolinksUrlStack.instance.push(location)
        load()
    }

    /**
     * Dispatch URLs are visited at once without checking the cookie; any other URL goes through
     * checkCookie, which may fetch a cookie first.
     */
    private fun load() {
        if (CommonUtils.isDispatchUrl(locationUrl)) {
            mView.visit(locationUrl!!, false)
        } else {
            checkCookie()
        }
    }

    override fun getLocation(): String? {
        return locationUrl
    }

    /**
     * Pops the entry pushed by subscribe and disposes every request still tracked in mDisposables.
     */
    override fun unsubscribe() {
        TurbolinksUrlStack.instance.pop()
        mDisposables.clear()
    }

    /**
     * The first matching rule wins; empty and mailto links are ignored. For example, a URL ending
     * in ".pdf" reaches visitPDF only if it matched none of the launchpad, sign-out or member
     * rules above it.
     */
    override fun dispatchAction(location: String, action: String) {
        if (TextUtils.isEmpty(location)) {
            return
        }
        if (location.startsWith("mailto:")) {
            return
        }
        // Matches the launchpad path followed by anything, or exactly the teams path with nothing
        // after it.
        if(location.matches("${Host.urlPattern()}/launchpad.*".toRegex()) || location.matches("${Host.urlPattern()}/teams".toRegex())) {
            mView.gotoLaunchpad()
            return
        }
        if(location.matches("${Host.urlPattern()}/users/signout.*|${Host.urlPattern()}/users/sign_out.*|${Host.urlPattern()}/plus/sso_sign_out.*".toRegex())) {
            mView.signOut()
            return
        }
        if(CommonUtils.isMemberHomeUrl(location)) {
            // The member id is the parsed path without "members/", so the path "members/42" gives
            // "42"; if the parser finds no path, nothing opens, but routing still stops here.
            val from = RouterParser.parse(location)
            from.path?.let {
                mView.gotoMemberDetail(it.replace("members/", ""))
            }
            return
        }
        if (location.matches(".*\\.pdf$".toRegex())) {
            mView.visitPDF(location)
            return
        }
        // A replace keeps this screen: it updates locationUrl, which restores that URL's draft,
        // and it overwrites the top of the URL stack, so the stack depth does not change.
        if ("replace" == action) {
            locationUrl = location
            mView.visitLocationWithAction(location, action)
            TurbolinksUrlStack.instance.replaceTop(locationUrl!!)
        } else {
            // A new top task is used when leaving an sso or launchpad page for a teams URL, or
            // when the target is a team root; every other link opens a normal new task.
            if (checkRoot(location) || checkPlusRoot(location)) {
                mView.visitNewTopTask(location)
            } else {
                mView.visitNewTask(location)
            }
        }
    }

    /**
     * Progress shows first. With a stale cookie, the cookie request decides the outcome: true
     * visits the page, false shows the cookie empty view with code 0, and an error shows it with
     * the HTTP code.
     */
    override fun checkCookie() {
        mView.showProgress()
        if (LoginUtils.getInstance().needUpdateCookie()) {
            val cookieObserve = object : RxUtils.TowerObserver2<Boolean>() {
                override fun onNext(aBoolean: Boolean) {
                    if (aBoolean) {
                        mView.visit(locationUrl!!, false)
                    } else {
                        mView.showEmptyView(TurbolinksContract.View.Type_Cookies, 0)
                    }
                }

                override fun onError2(e: Throwable) {
                    mView.showEmptyView(TurbolinksContract.View.Type_Cookies, ThrowableUtils.getHttpErrorCode(e))
                }

                override fun onComplete() {}
            }
            val d = TowerRepositoryImpl.getInstance().cookie
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(cookieObserve)
            mDisposables.add(d)
        } else {
            mView.visit(locationUrl!!, false)
        }
    }

    override fun logout() {
        mView.showProgress()
        // Only a true result leads to login; a false result calls nothing on the view.
        val logoutObserver = object : RxUtils.TowerObserver2<Boolean>() {
            override fun onNext(aBoolean: Boolean) {
                if (aBoolean) {
                    mView.gotoLogin()
                }
            }

            override fun onError2(e: Throwable) {
                mView.run {
                    // Unauthorized errors show the Type_Cookies view; every other error shows
                    // Type_Turbolinks.
                    if(ThrowableUtils.isUnauthorized(e)) {
                        showEmptyView(TurbolinksContract.View.Type_Cookies, ThrowableUtils.getHttpErrorCode(e))
                    } else {
                        showEmptyView(TurbolinksContract.View.Type_Turbolinks, ThrowableUtils.getHttpErrorCode(e))
                    }
                }
            }

            override fun onComplete() {}
        }
        val d = TowerRepositoryImpl.getInstance().logout()
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(logoutObserver)
        mDisposables.add(d)
    }

    /**
     * Visits with the cached flag only on a Smartisan ROM, with a non-empty URL and a cookie that
     * does not need updating; otherwise it does nothing.
     */
    override fun visitWithCached() {
        if (!TextUtils.isEmpty(locationUrl)
            && !LoginUtils.getInstance().needUpdateCookie()
        ) {
            if (RomUtils.isSmartisan()) {
                mView.visit(locationUrl!!, true)
            }
        }
    }

    /**
     * Same as retry: both rerun load, so both check the cookie again for any URL that is not a
     * dispatch URL.
     */
    override fun refresh() {
        load()
    }

    override fun retry() {
        load()
    }

    override fun refreshToken() {
        mView.showProgress()
        // The token is marked invalid before it is requested; a new token reloads the current URL,
        // and an error shows the Turbolinks empty view with the HTTP code.
        LoginUtils.getInstance().setTokenInvalid(true)
        val refreshObserver = object : RxUtils.TowerObserver2<OauthToken?>() {
            override fun onNext(o: OauthToken) {
                load()
            }

            override fun onError2(e: Throwable) {
                mView.showEmptyView(TurbolinksContract.View.Type_Turbolinks, ThrowableUtils.getHttpErrorCode(e))
            }

            override fun onComplete() {}
        }
        val d = TowerRepositoryImpl.getInstance().oauthToken
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(refreshObserver)
        mDisposables.add(d)
    }

    override fun download(activity: Activity, url: String) {
        isFirstClickDownload = true
        // RxPermissions emits one combined result for both storage permissions, so the download
        // starts only if both are granted; a denial does nothing.
        val disposable = Observable.just(activity)
            .flatMap {
                RxPermissions(it)
                    .request(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    )
            }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { granted ->
                if (granted) {
                    doDownload(url)
                }
            }
        mDisposables.add(disposable)
    }

    private fun doDownload(url: String) {
        val mission = Mission(url, true)
        // The file is saved in the app's download directory.
        mission.savePath = CommonUtils.getDownloadDir()
        val disposable = RxDownload.create(mission)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { status ->
                Log.d(TAG, "accept: " + status + " " + status.formatString())

                // For a file that is already downloaded, the first status is Succeed while the
                // flag is still true, so loadFile runs. For a new file, the first Normal status
                // starts it and clears the flag, so its later Succeed does not call loadFile.
                when (status) {
                    is Normal, is Failed, is Suspend -> {
                        // A failure of the download started here is not started again.
                        if (status !is Failed || isFirstClickDownload) RxDownload.start(url).subscribe()
                        isFirstClickDownload = false
                    }
                    is Succeed -> {
                        if (isFirstClickDownload) {
                            loadFile(url)
                        }
                    }
                }
            }
        mDisposables.add(disposable)
    }

    /**
     * Runs the file-exist checker extension; only when it emits a File does the view show the
     * download tips, and errors are ignored.
     */
    private fun loadFile(url: String) {
        val disposable =
            RxDownload.extension(url, FileExistCheckerExtension::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ o ->
                    if (o is File) {
                        mView.showDownloadTips()
                    }
                }, { })
        mDisposables.add(disposable)
    }

    /**
     * True only when the current page is an sso auth page or the launchpad and the target contains
     * the authority followed by "/teams"; false when there is no current URL.
     */
    private fun checkRoot(location: String): Boolean {
        if (locationUrl == null) {
            return false
        }
        return if (locationUrl!!.contains("/users/auth/sso")
            || locationUrl!!.contains(Host.authority() + "/launchpad")
        ) {
            location.contains(Host.authority() + "/teams")
        } else false
    }

    /**
     * Matches a team root with or without a trailing slash, such as ".../teams/123" or
     * ".../teams/123/", but not ".../teams/123/projects"; at least one character must come before
     * the host.
     */
    private fun checkPlusRoot(location: String): Boolean {
        return location.matches(".+${Host.pattern()}/teams/[0-9]+$|.+${Host.pattern()}/teams/[0-9]+/$".toRegex())
    }

    /**
     * The cache comes first. Next, the isLoadingMembers guard drops calls made while a request is
     * in flight. Then project members load when the bean has a project, and the selected team's
     * members load otherwise.
     */
    override fun loadTeamMembers() {
        if (mTeamMember != null) {
            mView.showAtMemberDialog(mTeamMember!!)
            return
        }
        if (isLoadingMembers) {
            return
        }
        isLoadingMembers = true
        var observable: Observable<Members>? = null
        if (!StringUtils.isEmpty(mCommentViewBean?.project)) {
            observable =
                TowerRepositoryImpl.getInstance()
                    .getProjectMembersBatch(mCommentViewBean?.project)
        } else {
            observable =
                TowerRepositoryImpl.getInstance().getTeamMembersBatch(LoginUtils.getInstance().selectedTeam?.id)
        }
        if (null != observable) {
            val teamMembersObserver = object : RxUtils.TowerObserver2<Members?>() {
                // Clearing the flag without caching anything lets the next call try again.
                override fun onError2(e: Throwable?) {
                    isLoadingMembers = false
                }

                override fun onNext(value: Members) {
                    mTeamMember = value
                    mView.showAtMemberDialog(mTeamMember!!)
                    isLoadingMembers = false
                }
            }
            val d = observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(teamMembersObserver)
            mDisposables.add(d)
        }
    }

    /**
     * Posts without attachments; the null becomes an empty attachment string.
     */
    override fun todoComment(comment: List<Any>) {
        todoComment(comment, null)
    }

    /**
     * Builds the comment HTML from the parts in order. Strings are appended as they are, and each
     * Mention becomes a member link; parts of any other type are dropped.
     */
    override fun todoComment(comment: List<Any>, attachments: String?) {
        val commentAttach:String = attachments ?: ""
        val commentObserver = object : RxUtils.TowerObserver2<Comment?>() {
            // A successful post clears the pending attachments and refreshes their view before it
            // reports the comment.
            override fun onNext(t: Comment) {
                mAttachmentFile.clear()
                mView.showCommentAttachment(mAttachmentFile)
                mView.onCommented(t)
            }

            // A failure reports null and keeps the pending attachments.
            override fun onError2(e: Throwable?) {
                mView.onCommented(null)
            }
        }
        val d = Observable.just(comment)
            .map {
                val builder = StringBuilder()
                for (o in it) {
                    if (o is String) {
                        builder.append(o)
                    } else if (o is MentionEditText.Mention) {
                        // The first character is dropped and the rest trimmed, so "@Ann " gives
                        // "Ann"; each cached member whose trimmed nickname equals it adds one
                        // link, and if the members have not loaded, the mention is left out.
                        val name = o.text.substring(1).trim()
                        if (null != mTeamMember && null != mTeamMember!!.members) {
                            for (member in mTeamMember!!.members) {
                                if (member.nickname.trim() == name) {
                                    builder.append(
                                        String.format(
                                            "<a href=\"/members/%s\" data-mention=\"true\">@%s</a> ",
                                            member.id,
                                            name
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
                builder.toString()
            }
            .flatMap {
                TowerRepositoryImpl.getInstance().postComment(
                    mCommentViewBean?.type,
                    mCommentViewBean?.guid,
                        CommentBean(it, commentAttach)
                )
            }
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(commentObserver)
        mDisposables.add(d)
    }


    private val mAttachmentFile = mutableListOf<CommentAttachment>()
    @SuppressLint("CheckResult")
    override fun todoCommentAttachment(uris: java.util.ArrayList<Uri>) {
        Flowable.just(uris)
            .map {
                val attachments = mutableListOf<CommentAttachment>()
                for (uri: Uri in it) { //获取文件即可
                    val cr = Utils.getApp().contentResolver
                    val pfd = cr.openFileDescriptor(uri, "r")
                    val fis = FileInputStream(pfd.getFileDescriptor())
                    val path =
                        CommonUtils.getCacheDir() + File.separator + uri.getPath().hashCode()
                    // use closes the descriptor once the copy is done.
                    pfd.use { FileIOUtils.writeFileFromIS(File(path), fis, false) }
                    val fileName =
                        CommonUtils.getRealFileName(
                            Utils.getApp(),
                            uri
                        )
                    val fileExtension = FileUtils.getFileExtension(fileName)
                    val mimeType = if (null == fileExtension) null else
                        MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(fileExtension)
                    if (!StringUtils.isEmpty(fileName)) attachments.add(
                        CommentAttachment(
                            uri,
                            fileName,
                            path,
                            mimeType ?: "text/*",
                            fileExtension.toLowerCase()
                        )
                    )
                }
                return@map attachments
            }
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ attachments ->
                for (attachment in attachments) {
                    // Entries equal to one already pending are skipped, so picking the same file
                    // twice keeps one entry.
                    if (mAttachmentFile.find { it == attachment } == null) {
                        mAttachmentFile.add(attachment)
                    }
                }
                for (attachment in mAttachmentFile) {
                    println("${attachment.filePath} ${attachment.fileName}")
                }
                mView.showCommentAttachment(mAttachmentFile)
            }, {

            })
    }

    /**
     * Removes the first equal entry, then shows the updated list.
     */
    override fun todoCommentAttachmentClose(commentAttachment: CommentAttachment) {
        mAttachmentFile.remove(commentAttachment)
        mView.showCommentAttachment(mAttachmentFile)
    }

    override fun setCommentViewBean(commentViewBean: CommentViewBean?) {
        mCommentViewBean = commentViewBean
    }

    companion object {
        private val TAG = TurbolinksPresenter::class.java.simpleName
    }
}
