/*
 * Holds the string constants the app shares: preference key names, full page addresses built on
 * Host.get(), and relative server API paths. URL entries are absolute and use %s slots for
 * String.format, filled in the order they appear. API entries carry no host and name their slots
 * in braces, which String.format leaves untouched. LoginUtils reads and writes preferences under
 * the PreferenceKey names.
 */
package im.tower.plus.android.util;

public class Constants {
    /**
     * These are the preference names LoginUtils uses. KEY_TOKEN holds the token as Gson JSON, and
     * KEY_SELECT_TEAM holds the team's id, name and isPlus as JSON; for both, an empty string
     * means none. KEY_COOKIE_CREATE_TIME holds a millisecond timestamp, which is 0 after cookies
     * are cleaned.
     */
    public interface PreferenceKey {
        String KEY_TOKEN = "key_token";
        String KEY_SELECT_TEAM = "key_select_team";
        String KEY_CHECK_UPDATE_Ignore = "key_check_update_ignore";
        String KEY_COOKIE_CREATE_TIME = "key_cookie_create_time";
    }

    public interface URL {
        /**
         * This is read once, when the interface is first initialized, so every address below is
         * fixed for the life of the process; changing the tower.host property later does not
         * change them.
         */
        String base = Host.get();

        String signIn = base + "/users/sign_in";
        /**
         * For example, String.format(home, "abc") gives base + "/teams/abc".
         */
        String home = base + "/teams/%s";
        String forgotPassword = base + "/users/forgot_password";
        String signUp = base + "/users/sign_up/new";

        // 分配给我 & 我布置的
        String assignedTodos = base + "/members/%s";
        String createdTodos = base + "/members/%s/created_todos";

        String event = base + "/teams/%s/events";
        String calendar = base + "/teams/%s/calendars";

        // 通讯录
        String members = base + "/teams/%s/members";

        // 任务详情
        String todoDetail = base + "/projects/%s/todos/%s";
        // 项目页
        String project = base + "/teams/%s/projects";
        String dashboard = base + "/teams/%s/dashboard";

        // 邀请
        String memberAdd = base + "/teams/%s/invite/new";
        // 项目详情
        String projectDetail = base + "/projects/%s";
        String notification = base + "/teams/%s/notifications";
        /**
         * Its two slots are filled in order, team first and then notification:
         * String.format(notificationDetail, "t1", "n9") gives base + "/teams/t1/notifications/n9".
         */
        String notificationDetail = base + "/teams/%s/notifications/%s";
        String teamReports = base + "/teams/%s/reports";
        String star = base + "/members/%s/stars";
        String reports = base + "/members/%s/reports";
        String weekly = base + "/teams/%s/weekly_reports";
        String help = base + "/help";
        String search = base + "/teams/%s/search";
        /**
         * The keyword goes into the query string exactly as it is passed to String.format, after
         * the team value, and the page size is fixed at 10.
         */
        String searchByKeyWord = base + "/teams/%s/search?page_size=10&keyword=%s";
        String dispatch = base + "/oauth/dispatch";
        String settingsEmail = base + "/members/%s/settings/email";
        String settingsPassword = base + "/members/%s/settings/password";
        String userGuide = base + "/help/articles/65";
        String choices = base + "/choices";
        String roadmap = base + "/roadmap";
        String teamSettings = base + "/teams/%s/settings";
        String invitations = base + "/invitations/%s";
        String renewals = base + "/subscriptions/new";
        String teamsUpgrade = base + "/teams/%s/upgrade";
        String agreement = base + "/agreement";
        String howToJoinTeam = base + "/help/articles/25";
    }

    public interface API {
        /**
         * These paths carry no host, so whatever sends them supplies the server; {teamsId}-style
         * slots are not filled by String.format.
         */
        String baseApiV1 = "/api/v1";

        /**
         * The two OAuth paths sit directly under the root, outside baseApiV1.
         */
        String oauthCookie = "/oauth/token/cookie";
        String oauthToken = "/oauth/token";

        String user = baseApiV1 + "/user";
        String teams = baseApiV1 + "/teams";
        String teamsDetail = baseApiV1 + "/teams/{teamsId}";
        String invitations = baseApiV1 + "/teams/{teamsId}/invitations";
        String members = baseApiV1 + "/teams/{teamsId}/members";
        String membersDetail = baseApiV1 + "/members/{guid}";
        String member = baseApiV1 + "/teams/{teamsId}/member";

        String projects = baseApiV1 + "/teams/{teamsId}/projects";
        String projectMembers = baseApiV1 + "/projects/{projectId}/members";

        String assignedTodos = baseApiV1 + "/members/{memberId}/assigned_todos";
        String createdTodos = baseApiV1 + "/members/{memberId}/created_todos";
        String membersTodosSort = baseApiV1 + "/members/todos/{guid}/sort";
        String assignedCompletedItems = baseApiV1 + "/members/{memberId}/assigned_completed_items";
        String assignedCompletedTodos = baseApiV1 + "/members/{memberId}/assigned_completed_todos";
        String assignedUncompletedTodos = baseApiV1 + "/members/{memberId}/assigned_uncompleted_todos";
        String createdCompletedTodos = baseApiV1 + "/members/{memberId}/created_completed_todos";
        String createdUncompletedTodos = baseApiV1 + "/members/{memberId}/created_uncompleted_todos";

        String todosDetail = baseApiV1 + "/todos/{todosId}";
        String todosAssignment = baseApiV1 + "/todos/{todosId}/assignment";
        String todosCompletion = baseApiV1 + "/todos/{todosId}/completion";
        String todosDesc = baseApiV1 + "/todos/{todosId}/desc";
        String todosDue = baseApiV1 + "/todos/{todosId}/due";

        String unreadNotificationCounts = baseApiV1 + "/unread_notification_counts";
        String readNotification = baseApiV1 + "/notifications/{guid}/read";
        String notifications = baseApiV1 + "/teams/{teamsId}/notifications";
        String unreadNotifications = baseApiV1 + "/teams/{teamsId}/unread_notifications";
        String readNotifications = baseApiV1 + "/teams/{teamsId}/read_notifications";
        String makeAllNotificationsRead = baseApiV1 + "/teams/{teamsId}/notifications/read_all";

        String ga = baseApiV1 + "/teams/{teamsId}/ga_data";
        String attachmentsSignature = baseApiV1 + "/teams/{teamsId}/attachments";

        String todosComments = baseApiV1 + "/todos/{guid}/comments";
        String todoListsComments = baseApiV1 + "/todolists/{guid}/comments";
        String attachmentsComments = baseApiV1 + "/files/{guid}/comments";
        String messagesComments = baseApiV1 + "/messages/{guid}/comments";
        String calendarEventsComments = baseApiV1 + "/calendar_events/{guid}/comments";
        String documentsComments = baseApiV1 + "/documents/{guid}/comments";
        String answersComments = baseApiV1 + "/answers/{guid}/comments";

        String usersDevices = baseApiV1 + "/users/devices/avos/{devicesId}";
    }
}
