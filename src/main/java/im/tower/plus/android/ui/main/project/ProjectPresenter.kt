/*
 * Loads the project list for the view. It takes the list from the repository singleton on an IO
 * thread, regroups it through GroupifyProjectFunction and delivers it on the main thread. Only a
 * non-refresh load shows the loading view, and errors are reported along with the same refresh
 * flag. The subscription is added to the base presenter's mDisposables.
 */
package im.tower.plus.android.ui.main.project

import im.tower.plus.android.data.bean.Projects
import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.util.RxUtils
import im.tower.plus.lib.base.ui.mvp.lce.TWMvpLcePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ProjectPresenter: TWMvpLcePresenter<ProjectContract.View>(), ProjectContract.Presenter {
    override fun loadData(pullToRefresh: Boolean) {
        // A pull-to-refresh load skips this step, because the swipe spinner already shows
        // progress.
        ifViewAttached { view ->
            if (!pullToRefresh) view.showLoading(pullToRefresh)
        }

        val disposable = TowerRepositoryImpl.getInstance()
                .projects
                .map(RxUtils.GroupifyProjectFunction())
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : RxUtils.TowerObserver2<Projects>() {
                    override fun onNext(projects: Projects) {
                        // If the view detached while the request ran, the result is dropped.
                        ifViewAttached { view ->
                            view.setData(projects)
                        }
                    }

                    override fun onError2(e: Throwable) {
                        ifViewAttached { view ->
                            view.showError(e, pullToRefresh)
                        }
                    }

                    override fun onComplete() {
                    }
                })
        // The disposable goes into the presenter's shared collection rather than being kept in a
        // local variable.
        mDisposables.add(disposable)
    }
}
