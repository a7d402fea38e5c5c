package im.tower.plus.android.util;

import im.tower.plus.android.data.Member;
import im.tower.plus.android.data.OauthToken;
import im.tower.plus.android.data.Team;
import im.tower.plus.android.data.Todo;
import im.tower.plus.android.data.UnreadNotifications;

import java.util.List;

/**
 * Process-wide static state. sAppWidgetTodos is the list the widget factory reads on create and on
 * each data change.
 */
public class Config {

    static boolean sIsLogin;
    static Member sMember;
    static Team sSelectedTeam;
    static OauthToken sOauthToken;
    static UnreadNotifications sUnreadNotifications;
    public static List<Todo> sAppWidgetTodos;

}
