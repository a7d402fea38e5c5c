package im.tower.plus.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped response of GET /api/v1/unread_notification_counts: the overall unread total and
 * the unread count of each team.
 */
public class UnreadNotifications {

    @SerializedName("total")
    private int total;
    @SerializedName("teams")
    private List<TeamCount> teams;

    public int getTotal() {
        return total;
    }

    /**
     * The unread count of the team, 0 when the team is not listed.
     */
    public int findCount(String teamId) {
        if (teams != null) {
            for (TeamCount team : teams) {
                if (team.teamId != null && team.teamId.equals(teamId)) {
                    return team.count;
                }
            }
        }
        return 0;
    }

    static class TeamCount {
        @SerializedName("team_id")
        String teamId;
        @SerializedName("count")
        int count;
    }
}
