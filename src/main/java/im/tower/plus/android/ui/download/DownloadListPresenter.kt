/*
 * Drives the download list screen: loadData fetches every RxDownload mission, keeps those saved in
 * the app's download directory and passes them to the view on the main thread, and checkFile runs
 * a file-exist extension on a mission and opens the file it yields. Every subscription goes into
 * one shared CompositeDisposable, which unsubscribe clears.
 */
package im.tower.plus.android.ui.download

import im.tower.plus.android.lib.downloader.FileExistCheckerExtension
import im.tower.plus.android.util.CommonUtils
import im.tower.plus.android.util.ThrowableUtils
import im.tower.plus.lib.base.ui.mvp.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.io.File

import zlc.season.rxdownload3.RxDownload
import zlc.season.rxdownload3.core.Mission

class DownloadListPresenter(internal var mView: DownloadListContract.View)
    : DownloadListContract.Presenter {

    companion object {
        /**
         * This lives in the companion object, so all presenter instances share it, and unsubscribe
         * on any instance disposes work that every instance started.
         */
        val mDisposables = CompositeDisposable()
    }

    init {
        mView.setPresenter(this)
    }

    override fun subscribe() {

    }

    override fun unsubscribe() {
        mDisposables.clear()
    }

    override fun loadData() {
        mView.showProgress()

        // Keep only the missions saved in the app's download directory
        val disposable = RxDownload
                .getAllMission()
                .map { list ->
                    val dir = CommonUtils.getDownloadDir()
                    val subList = ArrayList<Mission>()
                    list.forEach {
                        // Only missions whose savePath equals the directory value are kept, so a
                        // filtered result can be empty even when RxDownload has missions.
                        if (dir == it.savePath) {
                            subList.add(it)
                        }
                    }
                    subList
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    if (list.size > 0) {
                        mView.showList(list)
                    } else {
                        mView.showEmptyView()
                    }
                }, { e ->
                    mView.showErrorTips(ThrowableUtils.getHttpErrorCode(e), "")
                }, {

                })
        mDisposables.add(disposable)
    }

    override fun checkFile(mission: Mission) {
        val disposable = RxDownload.extension(mission, FileExistCheckerExtension::class.java)
                .subscribe({ obj ->
                    if (obj is File) {
                        // Results that are not a File, and any error, leave the view unchanged.
                        mView.openFile(obj)
                    }
                }, { })
        mDisposables.add(disposable)
    }

}
