/*
 * Defines the download list's presenter and view: the presenter loads missions and checks a chosen
 * one, while the view shows them, an empty state or a file.
 */
package im.tower.plus.android.ui.download

import im.tower.plus.lib.base.ui.mvp.BaseListView
import im.tower.plus.lib.base.ui.mvp.BasePresenter

import java.io.File

import zlc.season.rxdownload3.core.Mission

class DownloadListContract {
    interface Presenter : BasePresenter {
        fun loadData()
        fun checkFile(mission: Mission)
    }

    interface View : BaseListView<Mission, DownloadListContract.Presenter> {
        fun showEmptyView()
        fun openFile(file: File)
    }
}
