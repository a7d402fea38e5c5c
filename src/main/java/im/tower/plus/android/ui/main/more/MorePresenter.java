/*
 * Drives the "More" screen. Loading fetches the current member in the background and asks the view
 * to refresh when it arrives. Meanwhile it immediately hands the view a fixed menu: header, four
 * items, a divider, four more items, then a footer. Logout shows a loading dialog, calls the
 * repository, hides the dialog on success or error, and goes to login only on success. Both
 * requests are tracked in one CompositeDisposable that unsubscribe clears.
 */
package im.tower.plus.android.ui.main.more;

import im.tower.plus.android.data.Member;
import im.tower.plus.android.data.MoreItem;
import im.tower.plus.android.data.source.TowerRepositoryImpl;
import im.tower.plus.android.util.RxUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class MorePresenter implements MoreContract.Presenter {

    /**
     * This collects every in-flight request so unsubscribe can cancel them together. clear()
     * leaves the container usable for later loadData or logout calls.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    MoreContract.View mView;

    public MorePresenter(MoreContract.View view) {
        mView = view;
        // The presenter registers itself with the view in the constructor, so the view has its
        // presenter as soon as this object exists.
        mView.setPresenter(this);
    }

    @Override
    public void unsubscribe() {
        mDisposables.clear();
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void loadData() {
        // The Member value is not passed on; updateView takes no argument and is only told that
        // fresh data arrived. Errors and completion are ignored.
        final Disposable disposable = TowerRepositoryImpl.getInstance()
                .getMember()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new RxUtils.TowerObserver2<Member>() {
                    @Override
                    public void onNext(@NonNull Member member) {
                        mView.updateView();
                    }

                    @Override
                    public void onError2(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
        mDisposables.add(disposable);
        // The menu is built synchronously and shown before the member request finishes; its order
        // sets the on-screen order. The ITEM_* constants tell the view which action each row
        // triggers.
        List<MoreItem> data = new ArrayList<>();
        data.add(new MoreItem(MoreItem.TYPE_HEADER));
        data.add(new MoreItem(MoreItem.TYPE_ITEM, "全部通知", MoreItem.ITEM_NOTIFICATION));
        data.add(new MoreItem(MoreItem.TYPE_ITEM, "我的关注", MoreItem.ITEM_STAR));
        data.add(new MoreItem(MoreItem.TYPE_ITEM, "我的汇报", MoreItem.ITEM_REPORTS));
        data.add(new MoreItem(MoreItem.TYPE_ITEM, "我的下载", MoreItem.ITEM_DOWNLOAD));
        data.add(new MoreItem(MoreItem.TYPE_DIVIDER));
        data.add(new MoreItem(MoreItem.TYPE_ITEM, "使用帮助", MoreItem.ITEM_HELP));
        data.add(new MoreItem(MoreItem.TYPE_ITEM, "切换团队", MoreItem.ITEM_LAUNCHPAD));
        data.add(new MoreItem(MoreItem.TYPE_ITEM, "检测更新", MoreItem.ITEM_CHECKUPDATE));
        data.add(new MoreItem(MoreItem.TYPE_ITEM, "退出登录", MoreItem.ITEM_LOGOUT));
        data.add(new MoreItem(MoreItem.TYPE_FOOTER));
        mView.showList(data);
    }

    @Override
    public void logout() {
        mView.showLoadingDialog();
        final Disposable disposable = TowerRepositoryImpl.getInstance().logout()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new RxUtils.TowerObserver2<Boolean>() {
                    @Override
                    public void onNext(@NonNull Boolean result) {
                        // The dialog is hidden before navigating to login. Both success and error
                        // route through onComplete, so the dialog never stays up after a response.
                        onComplete();
                        mView.gotoLogin();
                    }

                    @Override
                    public void onError2(@NonNull Throwable e) {
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        mView.hideLoadingDialog();
                    }
                });
        mDisposables.add(disposable);
    }
}
