package im.tower.plus.android.data.source;

import im.tower.plus.android.data.Member;
import im.tower.plus.android.data.Todo;
import im.tower.plus.android.util.CacheManager;
import im.tower.plus.android.util.RxUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.List;

import moe.banana.jsonapi2.ObjectDocument;

public class TowerCacheRepository {

    /**
     * 指派给我的任务
     */
    public static Observable<List<Todo>> getAssignedTodos() {
        return Observable.create(new ObservableOnSubscribe<Member>() {
            @Override
            public void subscribe(ObservableEmitter<Member> e) throws Exception {
                try {
                    ObjectDocument<Member> objectDocument = CacheManager.getAssignedTodos().asObjectDocument();

                    e.onNext(objectDocument.get());
                } catch (Exception ex) {
                    // Any failure reading or parsing the cache ends the stream with onComplete
                    // instead of onError, so a subscriber sees no item and no error.
                    e.onComplete();
                }
            }
        }).map(new RxUtils.ComparatorTodoFunction())
                .map(new RxUtils.TodoUiGenerateFunction())
                .map(new RxUtils.TodayTodoWidgetFunction());
    }

    /**
     * 我创建的任务
     */
    public static Observable<List<Todo>> getCreatedTodos() {
        return Observable.create(new ObservableOnSubscribe<Member>() {
            @Override
            public void subscribe(ObservableEmitter<Member> e) throws Exception {
                try {
                    ObjectDocument<Member> objectDocument = CacheManager.getCreatedTodos().asObjectDocument();

                    e.onNext(objectDocument.get());
                } catch (Exception ex) {
                    e.onComplete();
                }
            }
        }).map(new RxUtils.ComparatorTodoFunction())
                .map(new RxUtils.TodoUiGenerateFunction());
    }

}
