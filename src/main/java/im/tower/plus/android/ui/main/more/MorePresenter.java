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

/**
 * Presenter for the "more" screen. It requests the member and shows a fixed menu list.
 */
public class MorePresenter implements MoreContract.Presenter {

    private final CompositeDisposable mDisposables = new CompositeDisposable();
    MoreContract.View mView;

    public MorePresenter(MoreContract.View view) {
        mView = view;
        // The presenter registers with its view as soon as it is constructed, before any load
        // call.
        mView.setPresenter(this);
    }

    @Override
    public void unsubscribe() {
        // clear() disposes running requests but keeps the container usable for later loads, unlike
        // dispose().
        mDisposables.clear();
    }

    @Override
    public void subscribe() {

    }

    @Override
    public void loadData() {
        final Disposable disposable = TowerRepositoryImpl.getInstance()
                .getMember()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new RxUtils.TowerObserver2<Member>() {
                    @Override
                    public void onNext(@NonNull Member member) {
                        // Only a view refresh is triggered; the member object is not passed on.
                        mView.updateView();
                    }

                    @Override
                    public void onError2(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // Tracked so that unsubscribe cancels the request.
        mDisposables.add(disposable);
        // MoreItem(类型) 或 MoreItem(类型, 标题, 条目编号)
        List<MoreItem> data = new ArrayList<>();
        data.add(new MoreItem(1));
        data.add(new MoreItem(4, "全部通知", 1));
        data.add(new MoreItem(4, "我的关注", 2));
        data.add(new MoreItem(4, "我的汇报", 8));
        data.add(new MoreItem(4, "我的下载", 10));
        data.add(new MoreItem(3));
        data.add(new MoreItem(4, "使用帮助", 5));
        data.add(new MoreItem(4, "切换团队", 6));
        data.add(new MoreItem(4, "检测更新", 9));
        data.add(new MoreItem(4, "退出登录", 7));
        data.add(new MoreItem(2));
        mView.showList(data);
    }

    @Override
    public void logout() {
        // The dialog is shown before subscribing, and both the success and error paths hide it.
        mView.showLoadingDialog();
        final Disposable disposable = TowerRepositoryImpl.getInstance().logout()
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new RxUtils.TowerObserver2<Boolean>() {
                    @Override
                    public void onNext(@NonNull Boolean result) {
                        // onComplete is called directly so the dialog is hidden before navigating
                        // to login.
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
