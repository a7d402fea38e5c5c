package im.tower.plus.android.data.source;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;

import im.tower.plus.android.data.Comment;
import im.tower.plus.android.data.Invitation;
import im.tower.plus.android.data.Link;
import im.tower.plus.android.data.Member;
import im.tower.plus.android.data.Notification;
import im.tower.plus.android.data.OauthToken;
import im.tower.plus.android.data.Project;
import im.tower.plus.android.data.SubGroup;
import im.tower.plus.android.data.Team;
import im.tower.plus.android.data.Todo;
import im.tower.plus.android.data.UnreadNotifications;
import im.tower.plus.android.data.UploadSignature;
import im.tower.plus.android.data.User;
import im.tower.plus.android.data.UserDevice;
import im.tower.plus.android.data.bean.CommentAttachment;
import im.tower.plus.android.data.bean.GAData;
import im.tower.plus.android.data.bean.Members;
import im.tower.plus.android.data.bean.Paginate;
import im.tower.plus.android.data.bean.UploadStatus;
import im.tower.plus.android.data.v1.CommentBean;
import im.tower.plus.android.data.v1.ProfileDisplayBean;
import im.tower.plus.android.data.v1.ProjectBean;
import im.tower.plus.android.data.v1.TodoAssignmentBean;
import im.tower.plus.android.data.v1.TodoDescBean;
import im.tower.plus.android.data.v1.TodoDueBean;
import im.tower.plus.android.data.v1.UploadRes;
import im.tower.plus.android.network.NetworkClient;
import im.tower.plus.android.network.okhttp.ProgressListener;
import im.tower.plus.android.network.okhttp.ProgressRequestBody;
import im.tower.plus.android.util.CacheManager;
import im.tower.plus.android.util.LoginUtils;
import im.tower.plus.android.util.RxUtils;
import im.tower.plus.android.util.TowerCookieObservable;
import im.tower.plus.android.util.TowerOauthObservable;
import im.tower.plus.android.util.TowerOauthResCacheObservable;
import im.tower.plus.lib.safety.ApiSafety;
import im.tower.plus.lib.util.PushUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.processors.FlowableProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import moe.banana.jsonapi2.ArrayDocument;
import moe.banana.jsonapi2.Document;
import moe.banana.jsonapi2.ObjectDocument;
import moe.banana.jsonapi2.Resource;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

public class TowerRepositoryImpl {

    /**
     * Written once, under the class lock in getInstance. It is volatile so that a thread skipping
     * the lock sees a fully constructed instance, not a partially published one.
     */
    private static volatile TowerRepositoryImpl sInstance;
    /**
     * Retrofit-generated proxy of TowerRepository. Every request in this class goes through it, so
     * its base URL and client settings come from NetworkClient.
     */
    private TowerRepository mRepository;
    /**
     * Returned from getLockObject for every observable that getMember2 builds, so all of them
     * share one object rather than each having its own.
     */
    private static final Object sMemberLock = new Object();

    /**
     * Double-checked locking. The unsynchronised null test keeps later calls lock-free, and the
     * second test inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static TowerRepositoryImpl getInstance() {
        if (sInstance == null) {
            synchronized (TowerRepositoryImpl.class) {
                if (sInstance == null) {
                    sInstance = new TowerRepositoryImpl();
                }
            }
        }
        return sInstance;
    }

    private TowerRepositoryImpl() {
        // Creates the interface proxy once; the private constructor is the only place mRepository
        // is assigned.
        mRepository = NetworkClient.getInstance()
                .getRetrofit()
                .create(TowerRepository.class);
    }

    /**
     * Each call returns a new TowerOauthObservable bound to mRepository. The other methods
     * subscribe to it first and build their request's authorization header from the OauthToken it
     * emits.
     */
    public Observable<OauthToken> getOauthToken() {
        return new TowerOauthObservable(mRepository);
    }

    /**
     * Exchanges a refresh token for a new OauthToken at the token endpoint, using grant type
     * refresh_token. The map stores the new token through LoginUtils before passing it downstream,
     * so subscribers see it only after it is saved. Errors pass through unchanged and nothing is
     * retried here.
     */
    public Observable<OauthToken> refreshToken(String refreshToken) {
        return mRepository
                .refreshToken("/oauth/token", refreshToken, "refresh_token")
                .map(new Function<OauthToken, OauthToken>() {
                    @Override
                    public OauthToken apply(OauthToken oauthToken) {
                        LoginUtils.getInstance().updateToken(oauthToken);
                        return oauthToken;
                    }
                });
    }

    /**
     * Password login, with an optional code. It emits true once the token is stored as the
     * logged-in session. Any failure in the chain clears the local login state before the error
     * reaches the subscriber.
     */
    public Observable<Boolean> login(String email, String password, String code) {
        // defer postpones building the request until subscription, so the two ApiSafety values are
        // read fresh for each subscriber or resubscription rather than once when login is called.
        return Observable.defer(new Callable<ObservableSource<? extends OauthToken>>() {
            @Override
            public ObservableSource<? extends OauthToken> call() {
                return mRepository.getOauthToken("/oauth/token", email, password, code, "password",
                        ApiSafety.INSTANCE.x(), ApiSafety.INSTANCE.y());
            }
        }).map(new Function<OauthToken, Boolean>() {
            @Override
            public Boolean apply(@NonNull OauthToken oauthToken) {
                // Saving the token is the only side effect on success, and the emitted Boolean is
                // always true.
                LoginUtils.getInstance().login(oauthToken);
                return true;
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Sits after the map, so it also fires when saving the token throws; either way
                // the subscriber ends up in a logged-out state.
                LoginUtils.getInstance().logout();
            }
        });
    }

    /**
     * Same flow as login, but trades a WeChat authorization code for a token, using the assertion
     * grant with type open_wechat. Success and failure handling through LoginUtils are identical.
     */
    public Observable<Boolean> loginByWechat(String code) {
        return Observable.defer(new Callable<ObservableSource<? extends OauthToken>>() {
            @Override
            public ObservableSource<? extends OauthToken> call() {
                return mRepository.getOauthTokenByWechat(code, "assertion", "open_wechat",
                        ApiSafety.INSTANCE.x(), ApiSafety.INSTANCE.y());
            }
        }).map(new Function<OauthToken, Boolean>() {
            @Override
            public Boolean apply(@NonNull OauthToken oauthToken) {
                LoginUtils.getInstance().login(oauthToken);
                return true;
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                LoginUtils.getInstance().logout();
            }
        });
    }

    /**
     * Binds the WeChat identity given by unionid to an existing account named by email and
     * password, using the sns_bind assertion with action bind. On success the returned token
     * becomes the session; on failure the session is cleared.
     */
    public Observable<Boolean> loginByBind(String email, String password, String unionid) {
        return Observable.defer(new Callable<ObservableSource<? extends OauthToken>>() {
            @Override
            public ObservableSource<? extends OauthToken> call() {
                return mRepository.getOauthTokenByBind(email, password, unionid,
                        "assertion",  "sns_bind", "bind",
                        ApiSafety.INSTANCE.x(), ApiSafety.INSTANCE.y());
            }
        }).map(new Function<OauthToken, Boolean>() {
            @Override
            public Boolean apply(@NonNull OauthToken oauthToken) {
                LoginUtils.getInstance().login(oauthToken);
                return true;
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                LoginUtils.getInstance().logout();
            }
        });
    }

    /**
     * Identical to loginByBind except that it sends the action value switch; token handling after
     * the response is the same.
     */
    public Observable<Boolean> loginBySwitch(String email, String password, String unionid) {
        return Observable.defer(new Callable<ObservableSource<? extends OauthToken>>() {
            @Override
            public ObservableSource<? extends OauthToken> call() {
                return mRepository.getOauthTokenBySwitch(email, password, unionid, "assertion"
                        , "sns_bind", "switch", ApiSafety.INSTANCE.x(), ApiSafety.INSTANCE.y());
            }
        }).map(new Function<OauthToken, Boolean>() {
            @Override
            public Boolean apply(@NonNull OauthToken oauthToken) {
                LoginUtils.getInstance().login(oauthToken);
                return true;
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                LoginUtils.getInstance().logout();
            }
        });
    }

    /**
     * Creates a new account and team from nickname and teamname for the unionid, with action
     * sign_up. As in the other sns_bind flows, the token is stored on success and the session is
     * cleared on error.
     */
    public Observable<Boolean> loginByCreate(String nickname, String teamname, String unionid) {
        return Observable.defer(new Callable<ObservableSource<? extends OauthToken>>() {
            @Override
            public ObservableSource<? extends OauthToken> call() {
                return mRepository.getOauthTokenByCreate(nickname, teamname, unionid, "assertion"
                        , "sns_bind", "sign_up", ApiSafety.INSTANCE.x(), ApiSafety.INSTANCE.y());
            }
        }).map(new Function<OauthToken, Boolean>() {
            @Override
            public Boolean apply(@NonNull OauthToken oauthToken) {
                LoginUtils.getInstance().login(oauthToken);
                return true;
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                LoginUtils.getInstance().logout();
            }
        });
    }

    /**
     * Registers this install's push device id with the server. The id is read from PushUtils and
     * the device description from UserDevice.create when the token arrives. retryWhen resubscribes
     * to the whole chain, so a retry fetches the token again as well as resending the request.
     */
    public Observable<Void> registerDevice() {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Void>>() {
                    @Override
                    public ObservableSource<Void> apply(OauthToken oauthToken) {
                        return mRepository.putDevicesId(oauthToken.authorizationToken(),
                                PushUtils.Companion.getPushDeviceId(), UserDevice.create());
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Removes the push device registration on the server and only then clears the local login
     * state. If the server call still fails once the retry policy stops, the error reaches the
     * subscriber and LoginUtils.logout is not called here.
     */
    public Observable<Boolean> logout() {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Void>>() {
                    @Override
                    public ObservableSource<Void> apply(OauthToken oauthToken) {
                        return mRepository.deleteDevicesId(oauthToken.authorizationToken(),
                                PushUtils.Companion.getPushDeviceId(), UserDevice.create());
                    }
                })
                .map(new Function<Void, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull Void aVoid) {
                        LoginUtils.getInstance().logout();
                        return true;
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Cookie refresh done inline: clears the stored cookies, asks the server's cookie endpoint to
     * issue new ones for the token, then tells LoginUtils to record them.
     */
    public Observable<Boolean> getCookie2() {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Void>>() {
                    @Override
                    public ObservableSource<Void> apply(@NonNull OauthToken oauthToken) {
                        // cleanCookie runs before the request is sent, so it has already taken
                        // effect even if that request then fails.
                        LoginUtils.getInstance().cleanCookie();
                        return mRepository.getCookie("/oauth/token/cookie", oauthToken.authorizationToken());
                    }
                })
                .map(new Function<Void, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull Void aVoid) {
                        // Runs only when the cookie request emits. Errors skip it and go to the
                        // retry policy instead.
                        LoginUtils.getInstance().updateCookie();
                        return true;
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }


    /**
     * Hands the cookie exchange to TowerCookieObservable, passing the repository and the token to
     * use, and applies the same retry policy as the other calls.
     */
    public Observable<Boolean> getCookie() {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Boolean>>() {
                    @Override
                    public ObservableSource<Boolean> apply(@NonNull OauthToken oauthToken) {
                        return new TowerCookieObservable(mRepository, oauthToken);
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Lists the teams visible to the token. asArrayDocument gives a list view of the document's
     * primary resources, and that list is emitted as is.
     */
    public Observable<List<Team>> getTeam() {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<List<Team>>>() {
                    @Override
                    public ObservableSource<List<Team>> apply(@NonNull OauthToken oauthToken) {
                        return mRepository.getTeam(oauthToken.authorizationToken())
                                .map(new Function<Document<Team>, List<Team>>() {
                                    @Override
                                    public List<Team> apply(@NonNull Document<Team> teamDocument) {
                                        return teamDocument.asArrayDocument();
                                    }
                                });
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Fetches the logged-in user. asObjectDocument().get() takes the document's single primary
     * resource.
     */
    public Observable<User> getUser() {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<User>>() {
                    @Override
                    public ObservableSource<User> apply(@NonNull OauthToken oauthToken) {
                        return mRepository.getUser(oauthToken.authorizationToken())
                                .map(new Function<Document<User>, User>() {
                                    @Override
                                    public User apply(@NonNull Document<User> userDocument) {
                                        return userDocument.asObjectDocument().get();
                                    }
                                });
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Lists the projects of the team currently selected in LoginUtils. The team id is read when
     * the token arrives, not when this method is called, so switching teams before subscription
     * changes which projects come back. The list then passes through
     * RxUtils.ComparatorProjectFunction before the retry stage.
     */
    public Observable<List<Project>> getProjects() {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<List<Project>>>() {
                    @Override
                    public ObservableSource<List<Project>> apply(@NonNull OauthToken oauthToken) {
                        return mRepository.getProjects(oauthToken.authorizationToken(),
                                LoginUtils.getInstance().getSelectedTeam().getId())
                                .map(new Function<Document<Project>, List<Project>>() {
                                    @Override
                                    public List<Project> apply(@NonNull Document<Project> projectDocument) {
                                        return projectDocument.asArrayDocument();
                                    }
                                });
                    }
                })
                .map(new RxUtils.ComparatorProjectFunction())
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * The anonymous TowerOauthResCacheObservable subclass supplies three hooks: the shared lock, a
     * document built from the member saved in LoginUtils, and a Retrofit Call for the selected
     * team. Whatever document it emits, the map saves that member back into LoginUtils, so a
     * fetched member becomes the saved one for later lookups.
     */
    public Observable<Member> getMember2() {
        return new TowerOauthResCacheObservable<Document<Member>>() {

            @Override
            protected Object getLockObject() {
                return sMemberLock;
            }

            @Override
            public Document<Member> getCache() {
                // Wraps the saved member in an ObjectDocument so it has the same shape as a
                // network response; returning null means no member is saved.
                Member member = LoginUtils.getInstance().getMember();
                if (member != null) {
                    ObjectDocument<Member> doc = new ObjectDocument<>();
                    doc.set(member);
                    return doc;
                } else {
                    return null;
                }
            }

            @Override
            public Call<Document<Member>> getCall(OauthToken oauthToken) {
                // The selected team is read each time a call is built, so the fetched member
                // belongs to whichever team is selected at that moment.
                String teamId = LoginUtils.getInstance().getSelectedTeam().getId();
                return mRepository.getMember2(oauthToken.authorizationToken(), teamId);
            }
        }.map(new Function<Document<Member>, Member>() {
            @Override
            public Member apply(Document<Member> memberDocument) {
                // Runs on every emitted document. If the cached one is emitted, saveMember simply
                // stores again the member that document was built from.
                Member member = memberDocument.asObjectDocument().get();
                LoginUtils.getInstance().saveMember(member);
                return member;
            }
        });
    }

    /**
     * Returns the member saved in LoginUtils without a network request when one is present. Only
     * when none is saved does it fetch the member for the selected team and save it. A token is
     * still obtained first in both cases, because the check happens inside flatMap.
     */
    public Observable<Member> getMember() {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Member>>() {
                    @Override
                    public ObservableSource<Member> apply(@NonNull OauthToken oauthToken) {
                        Member member = LoginUtils.getInstance().getMember();
                        if (member != null) {
                            return Observable.just(member);
                        }
                        return mRepository.getMember(oauthToken.authorizationToken(),
                                LoginUtils.getInstance().getSelectedTeam().getId())
                                .map(new Function<Document<Member>, Member>() {
                                    @Override
                                    public Member apply(@NonNull Document<Member> memberDocument) {
                                        Member member = memberDocument.asObjectDocument().get();
                                        LoginUtils.getInstance().saveMember(member);
                                        return member;
                                    }
                                });
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    public Observable<List<Todo>> getAssignedTodos() {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Member>>>() {
                    @Override
                    public ObservableSource<Document<Member>> apply(final OauthToken oauthToken) {
                        return getMember2().flatMap(new Function<Member, ObservableSource<Document<Member>>>() {
                            @Override
                            public ObservableSource<Document<Member>> apply(Member member) {
                                return mRepository.getAssignedTodos(oauthToken.authorizationToken(),
                                        member.getId());
                            }
                        });
                    }
                })
                .map(new Function<Document<Member>, Member>() {
                    @Override
                    public Member apply(Document<Member> memberDocument) {
                        CacheManager.putAssgnedTodos(memberDocument);
                        return memberDocument.asObjectDocument().get();
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1))
                .map(new RxUtils.ComparatorTodoFunction())
                .map(new RxUtils.TodoUiGenerateFunction())
                .map(new RxUtils.TodayTodoWidgetFunction());
    }

    public Observable<List<Todo>> getCreatedTodos() {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Member>>>() {
                    @Override
                    public ObservableSource<Document<Member>> apply(final OauthToken oauthToken) {
                        return getMember2()
                                .flatMap(new Function<Member, ObservableSource<Document<Member>>>() {
                                    @Override
                                    public ObservableSource<Document<Member>> apply(Member createdMember) {
                                        return mRepository.getCreatedTodos(oauthToken.authorizationToken(),
                                                createdMember.getId());
                                    }
                                });
                    }
                })
                .map(new Function<Document<Member>, Member>() {
                    @Override
                    public Member apply(Document<Member> memberDocument) {
                        CacheManager.putCreatedTodos(memberDocument);
                        return memberDocument.asObjectDocument().get();
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1))
                .map(new RxUtils.ComparatorTodoFunction())
                .map(new RxUtils.TodoUiGenerateFunction());
    }

    public Observable<List<Todo>> getAssignedCompletedTodos(String memberId) {
        return getTodos(1, null, memberId)
                .map(new RxUtils.TodoUiGenerateFunction());
    }

    /**
     * Only this list is reordered with ComparatorTodoFunctionByBox before the UI function; the
     * other lists keep the order the server returned.
     */
    public Observable<List<Todo>> getAssignedUncompletedTodos(String memberId) {
        return getTodos(2, null, memberId)
                .map(new RxUtils.ComparatorTodoFunctionByBox())
                .map(new RxUtils.TodoUiGenerateFunction());
    }

    public Observable<List<Todo>> getCreatedCompletedTodos(String memberId) {
        return getTodos(3, null, memberId)
                .map(new RxUtils.TodoUiGenerateFunction());
    }

    public Observable<List<Todo>> getCreatedUncompletedTodos(String memberId) {
        return getTodos(4, null, memberId)
                .map(new RxUtils.TodoUiGenerateFunction());
    }

    public Observable<List<Todo>> getTodosByUrl(String url) {
        return getTodos(5, url, null)
                .map(new RxUtils.TodoUiGenerateFunction());
    }

    /**
     * Picks the endpoint from repoSwitch, url and memberId in this order of priority: a non-empty
     * url with selector 5, then an explicit memberId, then the current member from getMember.
     * Worked case: getTodos(2, null, "") skips both early returns, waits for getMember, and calls
     * getAssignedUncompletedTodos with that member's id.
     */
    private Observable<List<Todo>> getTodos(final int repoSwitch, final String url, final String memberId) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Todo>>>() {
                    @Override
                    public ObservableSource<Document<Todo>> apply(final OauthToken oauthToken) {
                        // Any other selector with a url, or selector 5 with an empty url, ignores
                        // the url and falls through to the member-based branches.
                        if (repoSwitch == 5 && !StringUtils.isEmpty(url)) {
                            return mRepository.getTodosByUrl(oauthToken.authorizationToken(), url);
                        }

                        // An explicit member id skips the member lookup entirely. Selector values
                        // outside 1 to 4, including 5, use the assigned-completed endpoint.
                        if (!StringUtils.isEmpty(memberId)) {
                            switch (repoSwitch) {
                                case 1:
                                    return mRepository.getAssignedCompletedTodos(oauthToken.authorizationToken(), memberId);
                                case 2:
                                    return mRepository.getAssignedUncompletedTodos(oauthToken.authorizationToken(), memberId);
                                case 3:
                                    return mRepository.getCreatedCompletedTodos(oauthToken.authorizationToken(), memberId);
                                case 4:
                                    return mRepository.getCreatedUncompletedTodos(oauthToken.authorizationToken(), memberId);
                                default:
                                    return mRepository.getAssignedCompletedTodos(oauthToken.authorizationToken(), memberId);
                            }
                        }

                        // With no member id given, getMember supplies the logged-in member, taken
                        // from LoginUtils when saved, and the same selector switch is applied to
                        // that member's id.
                        return getMember()
                                .flatMap(new Function<Member, ObservableSource<Document<Todo>>>() {
                                    @Override
                                    public ObservableSource<Document<Todo>> apply(final Member member) {
                                        switch (repoSwitch) {
                                            case 1:
                                                return mRepository.getAssignedCompletedTodos(oauthToken.authorizationToken(), member.getId());
                                            case 2:
                                                return mRepository.getAssignedUncompletedTodos(oauthToken.authorizationToken(), member.getId());
                                            case 3:
                                                return mRepository.getCreatedCompletedTodos(oauthToken.authorizationToken(), member.getId());
                                            case 4:
                                                return mRepository.getCreatedUncompletedTodos(oauthToken.authorizationToken(), member.getId());
                                            default:
                                                return mRepository.getAssignedCompletedTodos(oauthToken.authorizationToken(), member.getId());
                                        }
                                    }
                                });
                    }
                })
                .map(new Function<Document<Todo>, List<Todo>>() {
                    @Override
                    public List<Todo> apply(Document<Todo> todoDocument) {
                        ArrayDocument<Todo> arrs = todoDocument.asArrayDocument();
                        if (todoDocument.getLinks() != null && arrs.size() > 0) {
                            Link link = (Link) todoDocument.getLinks()
                                    .get(new Link.Adapter());
                            Todo lastTodo = arrs.get(arrs.size() - 1);
                            lastTodo.setNextLink(link.getNext());
                        }
                        return arrs;
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    public Observable<Todo> getTodoDetail(final String todoId) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Todo>>>() {
                    @Override
                    public ObservableSource<Document<Todo>> apply(OauthToken oauthToken) {
                        return mRepository.getTodosDetail(oauthToken.authorizationToken(), todoId);
                    }
                })
                .map(new Function<Document<Todo>, Todo>() {
                    @Override
                    public Todo apply(Document<Todo> todoDocument) {
                        return todoDocument.asObjectDocument().get();
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Creates a project in the selected team from projectBean and emits the created project parsed
     * from the response. A retried attempt sends the POST again, because retryWhen resubscribes to
     * the whole chain.
     */
    public Observable<Project> postProject(final ProjectBean projectBean) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Project>>>() {
                    @Override
                    public ObservableSource<Document<Project>> apply(@NonNull OauthToken oauthToken) {
                        return mRepository.postProjects(oauthToken.authorizationToken(),
                                LoginUtils.getInstance().getSelectedTeam().getId(),
                                projectBean);
                    }
                })
                .map(new Function<Document<Project>, Project>() {
                    @Override
                    public Project apply(@NonNull Document<Project> projectDocument) {
                        return projectDocument.asObjectDocument().get();
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Emits the server's unread-count object directly. No document unwrapping is needed, because
     * the endpoint already yields UnreadNotifications.
     */
    public Observable<UnreadNotifications> getUnreadNotificationCounts() {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<UnreadNotifications>>() {
                    @Override
                    public ObservableSource<UnreadNotifications> apply(OauthToken oauthToken) {
                        return mRepository.getUnreadNotificationCounts(oauthToken.authorizationToken());
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    public Observable<Todo> closeTodo(final String todoId) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Todo>>>() {
                    @Override
                    public ObservableSource<Document<Todo>> apply(OauthToken oauthToken) {
                        return mRepository.closeTodo(oauthToken.authorizationToken(), todoId);
                    }
                })
                .map(new Function<Document<Todo>, Todo>() {
                    @Override
                    public Todo apply(Document<Todo> todoDocument) {
                        return todoDocument.asObjectDocument().get();
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    public Observable<Todo> reopenTodo(final String todoId) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Todo>>>() {
                    @Override
                    public ObservableSource<Document<Todo>> apply(OauthToken oauthToken) {
                        return mRepository.reopenTodo(oauthToken.authorizationToken(), todoId);
                    }
                })
                .map(new Function<Document<Todo>, Todo>() {
                    @Override
                    public Todo apply(Document<Todo> todoDocument) {
                        return todoDocument.asObjectDocument().get();
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    public Observable<Todo> patchTodoAssignment(final String todoId, final TodoAssignmentBean todoAssignmentBean) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Todo>>>() {
                    @Override
                    public ObservableSource<Document<Todo>> apply(OauthToken oauthToken) {
                        return mRepository.patchTodoAssignment(oauthToken.authorizationToken(),
                                todoId, todoAssignmentBean);
                    }
                })
                .map(new Function<Document<Todo>, Todo>() {
                    @Override
                    public Todo apply(Document<Todo> todoDocument) {
                        return todoDocument.asObjectDocument().get();
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    public Observable<Todo> patchTodoDue(final String todoId, final TodoDueBean todoDueBean) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Todo>>>() {
                    @Override
                    public ObservableSource<Document<Todo>> apply(OauthToken oauthToken) {
                        return mRepository.patchTodoDue(oauthToken.authorizationToken(),
                                todoId, todoDueBean);
                    }
                })
                .map(new Function<Document<Todo>, Todo>() {
                    @Override
                    public Todo apply(Document<Todo> todoDocument) {
                        return todoDocument.asObjectDocument().get();
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    public Observable<Todo> patchTodoDesc(final String todoId, final TodoDescBean todoDescBean) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Todo>>>() {
                    @Override
                    public ObservableSource<Document<Todo>> apply(OauthToken oauthToken) {
                        return mRepository.patchTodoDesc(oauthToken.authorizationToken(),
                                todoId, todoDescBean);
                    }
                })
                .map(new Function<Document<Todo>, Todo>() {
                    @Override
                    public Todo apply(Document<Todo> todoDocument) {
                        return todoDocument.asObjectDocument().get();
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    public Observable<Comment> postTodoComment(final String todoId, final CommentBean commentBean) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Comment>>>() {
                    @Override
                    public ObservableSource<Document<Comment>> apply(OauthToken oauthToken) {
                        return mRepository.postTodoComment(oauthToken.authorizationToken(), todoId, commentBean);
                    }
                })
                .map(new Function<Document<Comment>, Comment>() {
                    @Override
                    public Comment apply(Document<Comment> commentBeanDocument) {
                        return commentBeanDocument.asObjectDocument().get();
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Builds the comment URL from the target type, matched case-insensitively, then substitutes
     * the guid. Example: type "Upload" with guid "a1" lowercases to upload and posts to
     * /api/v1/files/a1/comments.
     */
    public Observable<Comment> postComment(final String type, final String guid, final CommentBean commentBean) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Comment>>>() {
                    @Override
                    public ObservableSource<Document<Comment>> apply(OauthToken oauthToken) {
                        String path = "";
                        // A null type throws here, inside flatMap, so it reaches the subscriber as
                        // an error rather than at call time.
                        switch (type.toLowerCase()) {
                            case "todo":
                                path = "/api/v1/todos/{guid}/comments";
                                break;
                            case "todolist":
                                path = "/api/v1/todolists/{guid}/comments";
                                break;
                            case "message":
                                path = "/api/v1/messages/{guid}/comments";
                                break;
                            case "document":
                                path = "/api/v1/documents/{guid}/comments";
                                break;
                            case "upload":
                                path = "/api/v1/files/{guid}/comments";
                                break;
                            case "calendar_event":
                                path = "/api/v1/calendar_events/{guid}/comments";
                                break;
                            // This key contains a slash and must match the whole type string
                            // exactly after lowercasing.
                            case "reports/answer":
                                path = "/api/v1/answers/{guid}/comments";
                                break;
                            default:
                                break;
                        }
                        path = path.replace("{guid}", guid);
                        return mRepository.postComment(oauthToken.authorizationToken(), path, commentBean);
                    }
                })
                .map(new Function<Document<Comment>, Comment>() {
                    @Override
                    public Comment apply(Document<Comment> commentBeanDocument) {
                        return commentBeanDocument.asObjectDocument().get();
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Project members and their groups from one request. The groups are the SubGroup resources
     * among the document's included resources, and groupMembers maps each group id to the members
     * that list that group, in document order.
     */
    public Observable<Members> getProjectMembers(final String projectId) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Member>>>() {
                    @Override
                    public ObservableSource<Document<Member>> apply(OauthToken oauthToken) {
                        return mRepository.getProjectMembers(oauthToken.authorizationToken(), projectId);
                    }
                })
                .map(new Function<Document<Member>, Members>() {
                    @Override
                    public Members apply(Document<Member> memberDocument) {
                        final List<SubGroup> subGroups = new ArrayList<>();
                        // Groups come only from the document's included resources. Unlike
                        // getMembersBatch, there is no paging.
                        for (Resource r : memberDocument.getIncluded()) {
                            if (r instanceof SubGroup) {
                                subGroups.add((SubGroup) r);
                            }
                        }

                        final List<Member> members = memberDocument.asArrayDocument();
                        final Map<String, List<Member>> groupMembers = new HashMap<>();
                        for (Member member : members) {
                            // Members without groups still appear in the members list; they are
                            // just in no group's list.
                            if (member.getGroups() == null) continue;
                            // A member in several groups is added to each group's list, so the
                            // same Member object can appear under more than one id.
                            for (SubGroup g : member.getGroups()) {
                                List<Member> ms = groupMembers.get(g.getId());
                                if (ms == null) {
                                    ms = new ArrayList<>();
                                    groupMembers.put(g.getId(), ms);
                                }
                                ms.add(member);
                            }
                        }
                        return new Members(subGroups, members, groupMembers);
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * The batch variants page through every result before emitting, unlike getTeamMembers, which
     * emits one Paginate page at a time.
     */
    public Observable<Members> getProjectMembersBatch(String projectId) {
        return getMembersBatch("project", projectId);
    }

    public Observable<Members> getTeamMembersBatch(String teamId) {
        return getMembersBatch("team", teamId);
    }

    /**
     * Any tag other than team uses the project endpoint for the first page. The map then blocks
     * its thread while it fetches the remaining pages one after another, so the emitted Members
     * holds every page that was read successfully.
     */
    private Observable<Members> getMembersBatch(final String tag, final String id) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Member>>>() {
                    @Override
                    public ObservableSource<Document<Member>> apply(OauthToken oauthToken) {
                        if (tag.equals("team")) {
                            return mRepository.getTeamMembers(oauthToken.authorizationToken(), id);
                        }
                        return mRepository.getProjectMembers(oauthToken.authorizationToken(), id);
                    }
                })
                .map(new Function<Document<Member>, Members>() {

                    // Merges one page into the running group data. A group not yet seen is
                    // appended to subGroups, using contains and therefore equals. Each member is
                    // appended to the list of every valid group it belongs to. Null groups, and
                    // groups whose id is null or blank, are skipped.
                    private void setupGroupMember(List<Member> collection, List<SubGroup> subGroups, Map<String, List<Member>> groupMembers) {
                        for (Member member : collection) {
                            List<SubGroup> gs = member.getGroups();
                            if (gs == null) {
                                continue;
                            }
                            for (SubGroup g : gs) {
                                if (g == null || StringUtils.isTrimEmpty(g.getId())) {
                                    continue;
                                }
                                if (!subGroups.contains(g)) {
                                    subGroups.add(g);
                                }
                                List<Member> ms = groupMembers.get(g.getId());
                                if (ms == null) {
                                    ms = new ArrayList<>();
                                    groupMembers.put(g.getId(), ms);
                                }
                                ms.add(member);
                            }
                        }
                    }

                    @Override
                    public Members apply(Document<Member> memberDocument) {
                        // collection is the first page. members is a separate copy, so later pages
                        // can be appended without changing the document's own list.
                        final List<Member> collection = memberDocument.asArrayDocument();
                        final List<SubGroup> subGroups = new ArrayList<>();
                        final Map<String, List<Member>> groupMembers = new HashMap<>();
                        final List<Member> members = new ArrayList<>(collection);

                        setupGroupMember(collection, subGroups, groupMembers);

                        // follow the pagination links until the last page
                        if (memberDocument.getLinks() != null) {
                            // The first page's Link starts the loop. Each pass replaces it with
                            // the links of the page just read, and a page without links or without
                            // a next URL ends the loop.
                            Link link = (Link) memberDocument.getLinks().get(new Link.Adapter());
                            while (link != null && link.getNext() != null) {
                                // Runs synchronously with the token saved in LoginUtils at that
                                // moment, not the token from this chain. clone gives a fresh,
                                // unexecuted Call for execute.
                                Call<Document<Member>> c = mRepository.getTeamMembersByUrl(LoginUtils.getInstance().getOauthToken().
                                        authorizationToken(), link.getNext()).clone();
                                try {
                                    Response<Document<Member>> res = c.execute();
                                    Document<Member> dres = res.body();
                                    // A response without a body, such as a non-success status,
                                    // stops paging and keeps what has been collected so far.
                                    if (dres == null) break;
                                    link = dres.getLinks() == null ? null : (Link) dres.getLinks().get(new Link.Adapter());
                                    List<Member> m = dres.asArrayDocument();
                                    setupGroupMember(m, subGroups, groupMembers);
                                    // Appended after grouping, so members ends up holding all
                                    // pages in the order they were fetched.
                                    members.addAll(m);
                                } catch (IOException e) {
                                    // A network failure on a later page does not become an error
                                    // of the Observable. The call is cancelled and the members
                                    // gathered so far are emitted.
                                    c.cancel();
                                    break;
                                }
                            }
                        }

                        // Groups are sorted by ascending position; for example, positions 3, 1, 2
                        // come out as 1, 2, 3. Members keep page order.
                        Collections.sort(subGroups, new Comparator<SubGroup>() {
                            @Override
                            public int compare(SubGroup t1, SubGroup t2) {
                                return t1.getPosition() - t2.getPosition();
                            }
                        });
                        return new Members(subGroups, members, groupMembers);
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1))
                .doOnDispose(new Action() {
                    @Override
                    public void run() {
                        LogUtils.d("doOnDispose");
                    }
                });
    }

    /**
     * Emits a single page wrapped by RxUtils.PaginateFunction; later pages are requested through
     * getTeamMembersByUrl.
     */
    public Observable<Paginate<Member>> getTeamMembers(final String teamId) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Member>>>() {
                    @Override
                    public ObservableSource<Document<Member>> apply(OauthToken oauthToken) {
                        return mRepository.getTeamMembers(oauthToken.authorizationToken(), teamId);
                    }
                })
                .map(new RxUtils.PaginateFunction<Member>())
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Takes a page URL, such as one from a previous Paginate, and uses the getTeamMembersByUrl2
     * endpoint. That endpoint yields an ObservableSource, unlike the Call-returning
     * getTeamMembersByUrl used in getMembersBatch.
     */
    public Observable<Paginate<Member>> getTeamMembersByUrl(final String url) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Member>>>() {
                    @Override
                    public ObservableSource<Document<Member>> apply(OauthToken oauthToken) {
                        return mRepository.getTeamMembersByUrl2(oauthToken.authorizationToken(), url);
                    }
                })
                .map(new RxUtils.PaginateFunction<Member>())
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Turns pending invitations into Member objects, so they can be listed alongside real members.
     * The role value invitation marks them, and only the id, gavatar, nickname and email fields
     * are copied.
     */
    public Observable<List<Member>> getTeamInvitations(final String teamId) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Invitation>>>() {
                    @Override
                    public ObservableSource<Document<Invitation>> apply(@NonNull OauthToken oauthToken) {
                        return mRepository.getTeamInvitations(oauthToken.authorizationToken(), teamId);
                    }
                })
                .map(new Function<Document<Invitation>, List<Member>>() {
                    @Override
                    public List<Member> apply(Document<Invitation> invitationDocument) {
                        List<Invitation> invitationList = invitationDocument.asArrayDocument();
                        List<Member> memberList = new ArrayList<>();
                        for (Invitation invitation : invitationList) {
                            Member member = new Member();
                            member.setId(invitation.getId());
                            member.setGavatar(invitation.getGavatar());
                            member.setNickname(invitation.getNickname());
                            member.setMailbox(invitation.getEmail());
                            member.setRole("invitation");
                            memberList.add(member);
                        }
                        return memberList;
                    }
                });
    }

    /**
     * First step of an attachment upload: requests an upload signature for the file name in the
     * given team, then attaches the CommentAttachment to it. upload later reads the file path,
     * MIME type and name from the signature rather than taking the attachment itself.
     */
    public Observable<UploadSignature> getUploadSignature(final String teamId, final CommentAttachment attachment) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<UploadSignature>>() {
                    @Override
                    public ObservableSource<UploadSignature> apply(OauthToken oauthToken) {
                        return mRepository.uploadSignature(oauthToken.authorizationToken(), teamId, attachment.getFileName());
                    }
                })
                .map(new Function<UploadSignature, UploadSignature>() {
                    @Override
                    public UploadSignature apply(UploadSignature uploadSignature) {
                        uploadSignature.setAttachment(attachment);
                        return uploadSignature;
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Second step, after getUploadSignature: posts the file as the multipart part named file to
     * the signature's URL, together with its key, access key id, policy, signature and callback
     * fields. No OAuth token is involved. Each progress callback pushes an UploadStatus with bytes
     * read and total length into processor, and completing or failing processor is left to the
     * caller.
     */
    public Observable<UploadRes> upload(final UploadSignature uploadSignature, final FlowableProcessor<UploadStatus> processor) {
        // just followed by flatMap keeps building the request body inside the stream, so
        // exceptions raised there arrive as onError instead of being thrown by upload.
        return Observable.just(uploadSignature)
                .flatMap(new Function<UploadSignature, ObservableSource<UploadRes>>() {
                    @Override
                    public ObservableSource<UploadRes> apply(UploadSignature uploadSignature) {
                        RequestBody fileBody = RequestBody.create(MediaType.parse(uploadSignature.getAttachment().getMimeType()),
                                new File(uploadSignature.getAttachment().getFilePath()));
                        ProgressRequestBody fileProgressRequestBody = new ProgressRequestBody(fileBody, new ProgressListener() {
                            @Override
                            public void onProgress(long bytesRead, long contentLength, boolean done) {
                                processor.onNext(new UploadStatus(bytesRead, contentLength, false, null));
                            }
                        });
                        MultipartBody.Part fileBodyPart = MultipartBody.Part.createFormData("file",
                                uploadSignature.getAttachment().getFileName(),
                                fileProgressRequestBody);
                        return mRepository.upload(uploadSignature.getUrl(),
                                uploadSignature.getKey(),
                                uploadSignature.getOSSAccessKeyId(),
                                uploadSignature.getPolicy(),
                                uploadSignature.getSignature(),
                                uploadSignature.getCallback(),
                                fileBodyPart);
                    }
                });
    }

    /**
     * First page of notifications for the selected team, wrapped by PaginateFunction and then
     * prepared by NotificationUiGenerateFunction. Further pages go through getNotificationsByUrl.
     */
    public Observable<Paginate<Notification>> getNotifications() {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Notification>>>() {
                    @Override
                    public ObservableSource<Document<Notification>> apply(OauthToken oauthToken) {
                        return mRepository.getNotifications(oauthToken.authorizationToken(),
                                LoginUtils.getInstance().getSelectedTeam().getId());
                    }
                })
                .map(new RxUtils.PaginateFunction<Notification>())
                .map(new RxUtils.NotificationUiGenerateFunction())
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Unlike getProjects, this reads the team id when the method is called. Example: selected team
     * id t1 gives /api/v1/teams/t1/read_notifications.
     */
    public Observable<Paginate<Notification>> getReadNotifications() {
        String url = "/api/v1/teams/{teamsId}/read_notifications"
                .replace("{teamsId}", LoginUtils.getInstance().getSelectedTeam().getId());
        return getNotificationsByUrl(url);
    }

    /**
     * Builds the URL for the unread list the same way, so a team switch between calling this and
     * subscribing still targets the earlier team.
     */
    public Observable<Paginate<Notification>> getUnReadNotifications() {
        String url = "/api/v1/teams/{teamsId}/unread_notifications"
                .replace("{teamsId}", LoginUtils.getInstance().getSelectedTeam().getId());
        return getNotificationsByUrl(url);
    }

    /**
     * Shared by the read and unread lists and by page links; the URL is passed to the repository
     * as given.
     */
    public Observable<Paginate<Notification>> getNotificationsByUrl(final String url) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Notification>>>() {
                    @Override
                    public ObservableSource<Document<Notification>> apply(OauthToken oauthToken) {
                        return mRepository.getNotificationsByUrl(oauthToken.authorizationToken(),
                                url);
                    }
                })
                .map(new RxUtils.PaginateFunction<Notification>())
                .map(new RxUtils.NotificationUiGenerateFunction())
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Marks one notification read. The server response carries no model, so success is reported as
     * true.
     */
    public Observable<Boolean> readNotification(final String guid) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Void>>() {
                    @Override
                    public ObservableSource<Void> apply(OauthToken oauthToken) {
                        return mRepository.readNotification(oauthToken.authorizationToken(),
                                guid);
                    }
                })
                .map(new Function<Void, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull Void aVoid) {
                        return true;
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Marks one notification unread. Errors are not retried here, so the first failure reaches the
     * subscriber.
     */
    public Observable<Boolean> unreadNotification(final String guid) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Void>>() {
                    @Override
                    public ObservableSource<Void> apply(OauthToken oauthToken) {
                        return mRepository.unreadNotification(oauthToken.authorizationToken(),
                                guid);
                    }
                })
                .map(new Function<Void, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull Void aVoid) {
                        return true;
                    }
                });
    }

    /**
     * Emits true once the request to mark notifications read in bulk for guid succeeds.
     */
    public Observable<Boolean> makeAllNotificationsRead(final String guid) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Void>>() {
                    @Override
                    public ObservableSource<Void> apply(OauthToken oauthToken) {
                        return mRepository.makeAllNotificationsRead(oauthToken.authorizationToken(),
                                guid);
                    }
                })
                .map(new Function<Void, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull Void aVoid) {
                        return true;
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Fetches one team by id, whether or not it is the selected team.
     */
    public Observable<Team> getTeamDetail(final String teamsId) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Team>>>() {
                    @Override
                    public ObservableSource<Document<Team>> apply(OauthToken oauthToken) {
                        return mRepository.getTeamDetail(oauthToken.authorizationToken(),
                                teamsId);
                    }
                })
                .map(new Function<Document<Team>, Team>() {
                    @Override
                    public Team apply(Document<Team> teamDocument) {
                        return teamDocument.asObjectDocument().get();
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * The GA endpoint answers with a member document. Six of its fields are copied into a GAData
     * value in this order: member id, user id, team id, team name, member count and plan.
     */
    public Observable<GAData> getGAData(final String teamsId) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Member>>>() {
                    @Override
                    public ObservableSource<Document<Member>> apply(OauthToken oauthToken) {
                        return mRepository.getGA(oauthToken.authorizationToken(), teamsId);
                    }
                })
                .map(new Function<Document<Member>, GAData>() {
                    @Override
                    public GAData apply(Document<Member> memberDocument) {
                        Member member = memberDocument.asObjectDocument().get();
                        return new GAData(member.getMemberId(),
                                member.getUserId(),
                                member.getTeamId(),
                                member.getTeamName(),
                                member.getTeamMemberCounts(),
                                member.getTeamPlan());
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    public Observable<Boolean> memberTodosSort(final String todoId, final ProfileDisplayBean sortBean) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Void>>() {
                    @Override
                    public ObservableSource<Void> apply(OauthToken oauthToken) {
                        return mRepository.memberTodosSort(oauthToken.authorizationToken(),
                                todoId, sortBean);
                    }
                })
                .map(new Function<Void, Boolean>() {
                    @Override
                    public Boolean apply(@NonNull Void aVoid) {
                        return true;
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }

    /**
     * Fetches any member by guid without reading or updating the member saved in LoginUtils.
     */
    public Observable<Member> getMemberById(final String guid) {
        return getOauthToken()
                .flatMap(new Function<OauthToken, ObservableSource<Document<Member>>>() {
                    @Override
                    public ObservableSource<Document<Member>> apply(OauthToken oauthToken) {
                        return mRepository.getMemberById(oauthToken.authorizationToken(),
                                guid);
                    }
                })
                .map(new Function<Document<Member>, Member>() {
                    @Override
                    public Member apply(Document<Member> memberDocument) {
                        return memberDocument.asObjectDocument().get();
                    }
                })
                .retryWhen(new RxUtils.RetryTimes(1, 1));
    }
}
