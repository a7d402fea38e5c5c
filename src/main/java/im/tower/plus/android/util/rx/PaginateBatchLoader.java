/*
 * Loads every page of a paginated resource as one stream. A `BehaviorSubject` starts with
 * `firstLink`, `map` turns each link into a page request, and each page pushes its next link back
 * into the subject.
 */
package im.tower.plus.android.util.rx;

import com.blankj.utilcode.util.StringUtils;

import im.tower.plus.android.data.bean.Paginate;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;

public class PaginateBatchLoader {

    public static <T> Observable<Paginate<T>> create(String firstLink, Function<String, Observable<Paginate<T>>> map) {
        final BehaviorSubject<String> subject = BehaviorSubject.createDefault(firstLink);
        return subject.flatMap(map)
                .doOnNext(new Consumer<Paginate<T>>() {
                    @Override
                    public void accept(Paginate<T> tPaginate) {
                        // A page with no link object, or an empty next link, completes the subject
                        // and ends the chain.
                        if (tPaginate.getLink() == null || StringUtils.isEmpty(tPaginate.getLink().getNext())) {
                            subject.onComplete();
                        } else subject.onNext(tPaginate.getLink().getNext());
                    }
                });
    }


}
