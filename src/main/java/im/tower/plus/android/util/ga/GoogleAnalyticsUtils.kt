/*
 * Sends screen-view hits to two Google Analytics trackers, one stored under "user" and one under
 * "team", held by a lazily created singleton. Both trackers must be registered before sendScreen,
 * because nothing is sent unless both are present. The setters return the instance so registration
 * can be chained. With forceGAData, sendScreen fetches GA data for the selected team on an IO
 * thread and sends each tracker a hit carrying custom dimensions. Otherwise only the user tracker
 * sends a plain hit.
 */
package im.tower.plus.android.util.ga

import com.blankj.utilcode.util.LogUtils
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker

import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.util.LoginUtils

import io.reactivex.schedulers.Schedulers

class GoogleAnalyticsUtils {

    /**
     * Trackers keyed "user" and "team"; no other key is read here.
     */
    val map = HashMap<String, Tracker>()
    /**
     * When false, sendScreen returns before logging or setting screen names, so nothing reaches
     * either tracker.
     */
    var globalSwitch = true

    fun setUserTracker(tracker: Tracker): GoogleAnalyticsUtils {
        map["user"] = tracker
        return this
    }

    fun setTeamTracker(tracker: Tracker): GoogleAnalyticsUtils {
        map["team"] = tracker
        return this
    }

    private fun getUserTracker() = map["user"]

    private fun getTeamTracker() = map["team"]

    fun sendScreen(name: String, forceGAData: Boolean) {
        if (!globalSwitch) return
        LogUtils.d("ga: sendScreen -> $name $forceGAData")
        getUserTracker()?.also { userTracker ->
            getTeamTracker()?.also { teamTracker ->
                userTracker.setScreenName(name)
                teamTracker.setScreenName(name)
                // In this branch the hits go out from the subscription after the repository
                // answers, so they may arrive after sendScreen has returned.
                if (forceGAData) {
                    // With no selected team, sendScreen returns without sending any hit, although
                    // both screen names are already set.
                    val team = LoginUtils.getInstance().selectedTeam ?: return
                    TowerRepositoryImpl.getInstance()
                            .getGAData(team.id)
                            .subscribeOn(Schedulers.io())
                            .subscribe({ gaData ->
                                userTracker.set("&uid", gaData.memberId.toString())
                                teamTracker.set("&uid", gaData.teamId.toString())

                                // Dimensions 1 to 4: team id and name joined by " : ", user id,
                                // team plan, and a fixed platform label.
                                userTracker.send(HitBuilders.ScreenViewBuilder()
                                        .setCustomDimension(1, "${gaData.teamId} : ${gaData.teamName}")
                                        .setCustomDimension(2, gaData.userId.toString())
                                        .setCustomDimension(3, gaData.teamPlan)
                                        .setCustomDimension(4, "Android 原生")
                                        .build())
                                teamTracker.send(HitBuilders.ScreenViewBuilder()
                                        .setCustomDimension(1, gaData.teamName)
                                        .setCustomDimension(2, gaData.teamMemberCounts.toString())
                                        .setCustomDimension(3, gaData.teamPlan)
                                        .setCustomDimension(4, "Android 原生")
                                        .build())
                            }, {
                                // errors are ignored
                            })
                } else {
                    // Only the user tracker sends here, with no custom dimensions; the team
                    // tracker just keeps the screen name.
                    userTracker.send(HitBuilders.ScreenViewBuilder().build())
                }
            }
        }
    }

    companion object {
        @Volatile
        private var instance: GoogleAnalyticsUtils? = null

        /**
         * The volatile read skips locking once the instance exists, and the second check inside
         * the lock stops two racing threads from each creating one.
         */
        fun getInstance(): GoogleAnalyticsUtils {
            return instance
                    ?: synchronized(this) {
                instance
                        ?: GoogleAnalyticsUtils().also { instance = it }
            }
        }
    }
}
