/*
 * Keeps login state in static Config fields and mirrors the token and selected team into
 * preferences so they survive restarts. The constructor reloads both, printing and swallowing any
 * failure, and the getters reload them lazily whenever the Config field is null. login and
 * updateToken stamp the token with the current time before saving it. logout clears Config,
 * caches, the stored token and team, and cookies, then tells PushManager. isTokenInvalid and
 * needUpdateCookie use timestamps and in-memory flags to decide when a refresh is due.
 */
package im.tower.plus.android.util;

import android.text.TextUtils;

import im.tower.plus.android.data.Member;
import im.tower.plus.android.data.OauthToken;
import im.tower.plus.android.data.Team;
import im.tower.plus.android.data.UnreadNotifications;
import im.tower.plus.lib.pusher.PushManager;
import im.tower.plus.lib.util.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {
    private static LoginUtils sInstance;

    public static LoginUtils getInstance() {
        if (sInstance == null) {
            synchronized (LoginUtils.class) {
                if (sInstance == null) {
                    sInstance = new LoginUtils();
                }
            }
        }
        return sInstance;
    }

    private LoginUtils() {
        try {
            initToken();
            initTeam();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initToken() {
        String oauthToken = PreferencesUtils.Companion.getInstance().getString(Constants.PreferenceKey.KEY_TOKEN);
        // An empty string, as cleanToken writes, means logged out; PushManager is told in either
        // case.
        if (TextUtils.isEmpty(oauthToken)) {
            Config.sIsLogin = false;
            Config.sOauthToken = null;
        } else {
            Config.sIsLogin = true;
            Config.sOauthToken = GsonUtils.getInstance().fromJson(oauthToken, OauthToken.class);
        }

        PushManager.Companion.getInstance().setIsLogin(Config.sIsLogin);
    }

    private void initTeam() {
        String teamJson = PreferencesUtils.Companion.getInstance().getString(Constants.PreferenceKey.KEY_SELECT_TEAM);
        if (TextUtils.isEmpty(teamJson)) {
            Config.sSelectedTeam = null;
        } else {
            Config.sSelectedTeam = GsonUtils.getInstance().fromJson(teamJson, Team.class);
        }
    }

    public void login(OauthToken oauthToken) {
        Config.sIsLogin = true;
        Config.sOauthToken = oauthToken;
        saveToken(oauthToken);
        PushManager.Companion.getInstance().setIsLogin(Config.sIsLogin);
    }

    public void logout() {
        Config.sIsLogin = false;
        Config.sOauthToken = null;
        Config.sSelectedTeam = null; // 清空选中团队
        Config.sUnreadNotifications = null; // 清空通知计数
        Config.sAppWidgetTodos = null; // 清空小挂件的数据
        Config.sMember = null;

        // The Config fields are nulled first and the persisted token and team are emptied next, so
        // the lazy getters reload nothing afterwards.
        CacheManager.clear();
        cleanTeam();
        cleanToken();
        cleanCookie();
        SPManager.cleanCommentCache();
        PushManager.Companion.getInstance().setIsLogin(Config.sIsLogin);
    }

    public void selectedTeam(Team team) {
        // This compares by reference: passing the same object does nothing, but an equal copy
        // still resets the member and is saved. A null team clears the stored team.
        if (team == Config.sSelectedTeam) {
            return;
        }
        Config.sSelectedTeam = team;
        // The held member belongs to the previous team, so it is dropped.
        Config.sMember = null;
        saveTeam(team);
    }

    public boolean isLogin() {
        return Config.sIsLogin;
    }

    public void updateToken(OauthToken oauthToken) {
        Config.sOauthToken = oauthToken;
        setTokenInvalid(false);
        saveToken(oauthToken);
    }

    public Team getSelectedTeam() {
        // This reloads from preferences when the field is empty, so after logout it returns null.
        if (Config.sSelectedTeam == null) {
            initTeam();
        }
        return Config.sSelectedTeam;
    }

    public Member getMember() {
        Team t = getSelectedTeam();
        // This returns null whenever no team is selected, even if a member is still held.
        if (Config.sMember == null || t == null) {
            return null;
        } else {
            return Config.sMember;
        }
    }

    public void saveMember(Member member) {
        if (getSelectedTeam() == null) {
            return;
        }

        Config.sMember = member;
    }

    public void setUnreadNotifications(UnreadNotifications unreadNotifications) {
        Config.sUnreadNotifications = unreadNotifications;
    }

    public UnreadNotifications getUnreadNotifications() {
        return Config.sUnreadNotifications;
    }

    //region 各种自动刷新
    private int mTokenInvalidCount = 0;
    /**
     * These flags live only in memory and reset when the process restarts.
     */
    private boolean mTokenInvalid = false;
    private boolean mIsCookieUpdated = false;

    private void saveToken(OauthToken oauthToken) {
        // This stamps the passed token itself with the save time, and isTokenInvalid measures the
        // one-hour age from that time.
        oauthToken.setTime(System.currentTimeMillis());
        String data = GsonUtils.getInstance().toJson(oauthToken);
        PreferencesUtils.Companion.getInstance().putString(Constants.PreferenceKey.KEY_TOKEN, data);
    }

    private void cleanToken() {
        PreferencesUtils.Companion.getInstance().putString(Constants.PreferenceKey.KEY_TOKEN, "");
    }

    private void saveTeam(Team team) {
        if (team == null) {
            cleanTeam();
            return;
        }
        // Only id, name and isPlus are stored, so only those come back through initTeam. On a
        // JSONException, the fields already put are still saved.
        JSONObject json = new JSONObject();
        try {
            json.put("id", team.getId());
            json.put("name", team.getName());
            json.put("isPlus", team.isPlus());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = json.toString();
        PreferencesUtils.Companion.getInstance().putString(Constants.PreferenceKey.KEY_SELECT_TEAM, data);

    }

    private void cleanTeam() {
        PreferencesUtils.Companion.getInstance().putString(Constants.PreferenceKey.KEY_SELECT_TEAM, "");
    }

    public void updateCookie() {
        mIsCookieUpdated = true;
        PreferencesUtils.Companion.getInstance().putLong(Constants.PreferenceKey.KEY_COOKIE_CREATE_TIME, System.currentTimeMillis());
    }

    public void setCookieUpdated(boolean cookieUpdated) {
        mIsCookieUpdated = cookieUpdated;
    }

    public boolean needUpdateCookie() {
        long createTime = PreferencesUtils.Companion.getInstance().getLong(Constants.PreferenceKey.KEY_COOKIE_CREATE_TIME);
        long now = System.currentTimeMillis();
        // This is true until updateCookie runs in this process, or once the stored time is more
        // than 24 hours (86,400,000 ms) old. After cleanCookie stores 0, the age is huge, so it is
        // true.
        return !mIsCookieUpdated || now - createTime > 24 * 60 * 60 * 1000;
    }

    public void cleanCookie() {
        CookieUtils.clean();
        PreferencesUtils.Companion.getInstance().putLong(Constants.PreferenceKey.KEY_COOKIE_CREATE_TIME, 0);
    }

    public OauthToken getOauthToken() {
        if (Config.sOauthToken == null) {
            initToken();
        }
        return Config.sOauthToken;
    }

    public boolean isTokenInvalid() {
        // A token is invalid when there is none, when it is flagged, or when it was saved more
        // than 3,600,000 ms ago. For example, a token saved at 10:00 is invalid from 11:00:00.001.
        return getOauthToken() == null || mTokenInvalid || (System.currentTimeMillis() - getOauthToken().getTime()) > 60 * 60 * 1000L || (mTokenInvalidCount > 10);
    }

    public void setTokenInvalid(boolean invalid) {
        // Marking the token invalid counts up; clearing the mark resets the count to 0, as
        // updateToken does.
        mTokenInvalid = invalid;
        if (invalid) {
            mTokenInvalidCount++;
        } else {
            mTokenInvalidCount = 0;
        }
    }
}
