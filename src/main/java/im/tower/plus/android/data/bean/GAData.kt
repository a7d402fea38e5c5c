/*
 * Immutable value pairing member, user and team IDs with the team's name, member count and plan.
 */
package im.tower.plus.android.data.bean

data class GAData(
    val memberId: Int,
    val userId: Int,
    val teamId: Int,
    val teamName: String,
    val teamMemberCounts: Int,
    val teamPlan: String
)
