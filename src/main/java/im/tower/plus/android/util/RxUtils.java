package im.tower.plus.android.util;

import android.graphics.Bitmap;
import android.os.Environment;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;

import im.tower.plus.android.data.Link;
import im.tower.plus.android.data.Member;
import im.tower.plus.android.data.Notification;
import im.tower.plus.android.data.Progress;
import im.tower.plus.android.data.Project;
import im.tower.plus.android.data.ProjectGroup;
import im.tower.plus.android.data.SubGroup;
import im.tower.plus.android.data.Todo;
import im.tower.plus.android.data.bean.AddCheckItem;
import im.tower.plus.android.data.bean.Members;
import im.tower.plus.android.data.bean.MultiTypeItems;
import im.tower.plus.android.data.bean.Paginate;
import im.tower.plus.android.data.bean.Projects;
import im.tower.plus.lib.util.ThreeTenTimeUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import moe.banana.jsonapi2.Document;
import moe.banana.jsonapi2.ResourceIdentifier;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public class RxUtils {

    private RxUtils() {
    }

    /**
     * NetworkUtils.isAvailableByPing, which blocks, run on the io scheduler and answered on the
     * main thread.
     */
    public static Observable<Boolean> availableByPing() {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return NetworkUtils.isAvailableByPing();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Defer means nothing is written until subscription, and each subscription writes a new file
     * named by the current time in milliseconds. No scheduler is set, so the write runs on the
     * subscribing thread and failures reach onError.
     */
    public static Observable<File> saveToPictures(final Bitmap bitmap) {
        return Observable.defer(new Callable<ObservableSource<? extends File>>() {
            @Override
            public ObservableSource<? extends File> call() throws Exception {
                return Observable.just(bitmap).map(new Function<Bitmap, File>() {
                    @Override
                    public File apply(@NonNull Bitmap bitmap) throws Exception {
                        // 按照保存到相册的方式保存
                        String appDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/" + Environment.DIRECTORY_PICTURES + "/Tower";
                        File dir = new File(appDir);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        File file = new File(appDir, System.currentTimeMillis() + ".jpg");
                        OutputStream outStream = new FileOutputStream(file);
                        try {
                            // Quality 100 is the highest JPEG setting; finally closes the stream
                            // even when compress throws.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        } finally {
                            outStream.close();
                        }
                        return file;
                    }
                });
            }
        });
    }

    /**
     * Groups members by sub-group: a member in several sub-groups lands in each list, and the full
     * input list is also passed to Members. Example: A in g1 (position 2) and g2 (position 1), B
     * in g1 gives groups [g2, g1], g1 → [A, B], g2 → [A].
     */
    public static class Member2MembersFunction implements Function<List<Member>, Members> {

        @Override
        public Members apply(List<Member> members) throws Exception {
            List<SubGroup> groups = new ArrayList<>();
            Map<String, List<Member>> dataMap = new HashMap<>();
            for (Member m : members) {
                List<SubGroup> subGroups = m.getGroups();
                if (subGroups == null) {
                    continue;
                }

                for (SubGroup subGroup : subGroups) {
                    // Null sub-groups and blank ids are skipped because the id is the map key.
                    if (subGroup == null || StringUtils.isTrimEmpty(subGroup.getId())) {
                        continue;
                    }
                    if (!groups.contains(subGroup)) {
                        groups.add(subGroup);
                    }

                    List<Member> subMembers = dataMap.get(subGroup.getId());
                    if (subMembers == null) {
                        subMembers = new ArrayList<>();
                        dataMap.put(subGroup.getId(), subMembers);
                    }
                    subMembers.add(m);
                }
            }
            Collections.sort(groups, new Comparator<SubGroup>() {
                @Override
                public int compare(SubGroup o1, SubGroup o2) {
                    return o1.getPosition() - o2.getPosition();
                }
            });
            return new Members(groups, members, dataMap);
        }
    }

    /**
     * Builds the grouped project view: a pinned group with id "1" first, an all-projects group
     * with id "0" second, then each project group in first-met order, unsorted. The input list
     * itself, not a copy, becomes the all-projects entry.
     */
    public static class GroupifyProjectFunction implements Function<List<Project>, Projects> {

        @Override
        public Projects apply(List<Project> projects) throws Exception {
            // 对项目按照所属分组重新整理
            List<ProjectGroup> groups = new ArrayList<>();
            Map<String, List<Project>> dataMap = new HashMap<>();
            // 星标项目组
            ProjectGroup pinned = new ProjectGroup();
            pinned.setId("1");
            pinned.setName("星标");
            groups.add(pinned);
            dataMap.put(pinned.getId(), new ArrayList<Project>());

            // 新建全部项目组
            ProjectGroup all = new ProjectGroup();
            all.setId("0");
            all.setName("所有项目");
            groups.add(all);
            dataMap.put(all.getId(), projects);
            for (Project p : projects) {
                // A null pinned flag counts as not pinned; pinned projects still go into their own
                // groups too.
                if (Boolean.TRUE.equals(p.getPinned())) {
                    // 星标
                    dataMap.get(pinned.getId()).add(p);
                }
                // 普通项目
                if (p.getGroups() == null) continue;
                for (ProjectGroup group : p.getGroups()) {
                    // 构建PG
                    if (!groups.contains(group)) {
                        groups.add(group);
                    }

                    // 关联PG和P
                    List<Project> subList = dataMap.get(group.getId());
                    // Lists are made on first use per group id, so a project in two groups is
                    // added to both.
                    if (subList == null) {
                        subList = new ArrayList<>();
                        dataMap.put(group.getId(), subList);
                    }
                    subList.add(p);
                }
            }

            return new Projects(groups, dataMap);
        }
    }

    /**
     * The links object, when present, is read through Link.Adapter into the paging link; otherwise
     * the link is left unset. The data is the document taken as an array document.
     */
    public static class PaginateFunction<T extends ResourceIdentifier> implements Function<Document<T>, Paginate<T>> {

        @Override
        public Paginate<T> apply(Document<T> t) throws Exception {
            Paginate<T> paginate = new Paginate<>();
            if (t.getLinks() != null) {
                paginate.setLink(t.getLinks().get(new Link.Adapter()));
            }
            paginate.setData(t.asArrayDocument());
            return paginate;
        }
    }

    public static class TodoDetailFunction implements Function<Todo, MultiTypeItems> {

        @Override
        public MultiTypeItems apply(Todo t) throws Exception {
            MultiTypeItems items = new MultiTypeItems();
            items.add(t);
            if (t.getTodoCheckItem() != null) {
                items.addAll(t.getTodoCheckItem());
                items.add(new AddCheckItem());
            }
            if (t.getComments() != null) {
                items.addAll(t.getComments());
            }
            return items;
        }
    }

    public static class TodayTodoWidgetFunction implements Function<List<Todo>, List<Todo>> {

        @Override
        public List<Todo> apply(List<Todo> todos) throws Exception {
            List<Todo> todayList = new ArrayList<>();
            for (Todo t : todos) {
                if (!t.isDayAfter() && !t.isCompleted()) {
                    todayList.add(t);
                }
            }
            Config.sAppWidgetTodos = todayList;
            return todos;
        }
    }

    /**
     * Sets each notification's display subject from its raw subject run through
     * UITextUtils.parseTagTitle, changing the page in place; null data or a missing progress
     * leaves an entry as is.
     */
    public static class NotificationUiGenerateFunction implements Function<Paginate<Notification>, Paginate<Notification>> {
        @Override
        public Paginate<Notification> apply(Paginate<Notification> notificationPaginate) throws Exception {
            final List<Notification> data = notificationPaginate.getData();
            if (data == null) {
                return notificationPaginate;
            }
            for (Notification n : data) {
                Progress progress = n.getProgress();
                if (progress == null) {
                    continue;
                }
                progress.setSubjectStrUi(UITextUtils.INSTANCE.parseTagTitle(progress.getSubjectStr()));
            }
            return notificationPaginate;
        }
    }

    public static class TodoUiGenerateFunction implements Function<List<Todo>, List<Todo>> {

        @Override
        public List<Todo> apply(@NonNull List<Todo> todos) throws Exception {
            List<Todo> needRemove = new ArrayList<>();
            int nowCount = 0;
            int afterCount = 0;
            int newTodo = 0;
            int nextTodo = 0;
            for (Todo t : todos) {
                // Removal waits until after the loop, since removing from the list while iterating
                // it would throw ConcurrentModificationException; the list must therefore be
                // mutable.
                if (!t.isActive()) {
                    needRemove.add(t);
                    continue;
                }
                switch (t.getBox()) {
                    case 0: // new
                        newTodo++;
                        break;
                    case 1: // now
                        nowCount++;
                        break;
                    case 2: // next
                        nextTodo++;
                        break;
                    case 3: // after
                        afterCount++;
                        break;
                    default:
                        break;
                }
                // UI右侧提醒文本配置
                t.setDayBefore(ThreeTenTimeUtils.Companion.isDayBefore(t.getDueAt()));
                t.setDayAfter(ThreeTenTimeUtils.Companion.isDayAfter(t.getDueAt()));
                // 生成真实的Content
                t.setRealContent(UITextUtils.INSTANCE.parseTagTitle(t.getContent()));
            }
            todos.removeAll(needRemove);
            if (todos.size() > 0) {
                todos.get(0).setNowCount(nowCount);
                todos.get(0).setAfterCount(afterCount);
                todos.get(0).setNewCount(newTodo);
                todos.get(0).setNextCount(nextTodo);
            }
            return todos;
        }
    }

    /**
     * Sorts the given list in place and emits that same list, so the caller's list is reordered
     * and must be mutable.
     */
    public static class ComparatorProjectFunction implements Function<List<Project>, List<Project>> {

        @Override
        public List<Project> apply(@NonNull List<Project> projects) throws Exception {
            Collections.sort(projects, new CommonUtils.ComparatorProject());
            return projects;
        }
    }

    public static class ComparatorTodoFunctionByBox implements Function<List<Todo>, List<Todo>> {

        @Override
        public List<Todo> apply(@NonNull List<Todo> todos) throws Exception {
            Collections.sort(todos, new CommonUtils.ComparatorTodoByBox());
            return todos;
        }
    }

    public static class ComparatorTodoFunction implements Function<Member, List<Todo>> {

        @Override
        public List<Todo> apply(@NonNull Member m) throws Exception {
            List<Todo> todos = m.getTodos();
            Collections.sort(todos, new CommonUtils.ComparatorTodo());
            return todos;
        }
    }

    /**
     * Each upstream error either resubscribes after delay seconds or ends the stream. After times
     * retries the original error is passed on, or Oauth401Exception if two or more 401 answers
     * were seen. The counters live in the instance and never reset, so one instance should serve
     * one chain.
     */
    public static class RetryTimes implements Function<Observable<Throwable>, ObservableSource<?>> {

        private int currentTimes;
        private final int times;
        private final int delay;
        private int m401Times;

        public RetryTimes(int times, int delay) {
            this.times = times;
            this.delay = delay;
        }

        @Override
        public ObservableSource<?> apply(Observable<Throwable> observable) throws Exception {
            return observable
                    .flatMap(new Function<Throwable, ObservableSource<?>>() {
                        @Override
                        public ObservableSource<?> apply(Throwable throwable) throws Exception {
                            LogUtils.d(throwable);
                            if (throwable instanceof HttpException &&
                                    ((HttpException) throwable).code() == 401) {
                                // Each 401 marks the token invalid at once, before any retry.
                                LoginUtils.getInstance().setTokenInvalid(true);
                                m401Times++;
                            }

                            LogUtils.d("401 times: " + m401Times);
                            // The pre-increment counts this error. Example: times 3, delay 2 gives
                            // three retries two seconds apart; the fourth error ends the stream,
                            // as Oauth401Exception if at least two of the four were 401.
                            if (++currentTimes <= times) {
                                return Observable.timer(delay, TimeUnit.SECONDS);
                            } else {
                                if (m401Times >= 2) {
                                    // 登出
                                    return Observable.error(new Oauth401Exception());
                                } else {
                                    return Observable.error(throwable);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Empty onNext and onComplete let subclasses override only what they need; an
     * Oauth401Exception posts a Logout event on RxBus and skips onError2, while every other error
     * goes to onError2.
     */
    public static abstract class TowerObserver2<T> extends DisposableObserver<T> {

        @Override
        public void onNext(T t) {

        }

        @Override
        public void onError(Throwable e) {
            if (e instanceof Oauth401Exception) {
                RxBus.getInstance().post(new RxBusEvent.Logout());
            } else {
                onError2(e);
            }
        }

        @Override
        public void onComplete() {

        }

        public abstract void onError2(Throwable e);
    }

    /**
     * Only an HttpException whose response has an error body reaches onError(Error), with the body
     * parsed by Gson. Other throwables, a missing body, or a read or parse failure produce no
     * callback; the last only prints a stack trace.
     */
    public static abstract class TowerObserver<T> extends DisposableObserver<T> {

        @Override
        public void onError(Throwable e) {
            if (e instanceof HttpException) {
                try {
                    ResponseBody errorBody = ((HttpException) e).response().errorBody();
                    if (errorBody == null) {
                        return;
                    }
                    String errorJson = errorBody.string();
                    Gson gson = new Gson();
                    im.tower.plus.android.data.Error error = gson.fromJson(errorJson, im.tower.plus.android.data.Error.class);
                    onError(error);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        public abstract void onError(im.tower.plus.android.data.Error error);
    }
}
