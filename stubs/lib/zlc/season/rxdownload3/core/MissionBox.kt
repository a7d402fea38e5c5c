// Part of the stand-in for the RxDownload3 library (zlc.season.rxdownload3): the missions known
// in this process, keyed by url, and (when DownloadConfig enables the db) their copy in
// SharedPreferences, so they are listed again after a restart.
package zlc.season.rxdownload3.core

import android.content.Context
import org.json.JSONObject

internal object MissionBox {
    private const val PREFS = "rxdownload3_missions"

    private val missions = LinkedHashMap<String, RealMission>()
    private var loaded = false

    /** The mission with this one's url, registered (and saved) on first sight. */
    @Synchronized
    fun get(mission: Mission): RealMission {
        load()
        missions[mission.tag]?.let { return it }
        if (mission.savePath.isEmpty()) {
            mission.savePath = DownloadConfig.defaultSavePath
        }
        val real = RealMission(mission)
        missions[mission.tag] = real
        save(real)
        return real
    }

    @Synchronized
    fun get(url: String): RealMission {
        load()
        return missions[url] ?: get(Mission(url, true))
    }

    @Synchronized
    fun all(): List<Mission> {
        load()
        return missions.values.map { it.actual }
    }

    @Synchronized
    fun remove(mission: RealMission) {
        missions.remove(mission.actual.tag)
        prefs()?.edit()?.remove(mission.actual.tag)?.apply()
    }

    @Synchronized
    fun save(mission: RealMission) {
        if (missions[mission.actual.tag] !== mission) {
            return
        }
        val prefs = prefs() ?: return
        val previous = prefs.getString(mission.actual.tag, null)
        val created = if (previous != null) JSONObject(previous).optLong("created") else System.currentTimeMillis()
        val json = JSONObject()
                .put("url", mission.actual.url)
                .put("rangeFlag", mission.actual.rangeFlag)
                .put("saveName", mission.actual.saveName)
                .put("savePath", mission.actual.savePath)
                .put("totalSize", mission.totalSize)
                .put("created", created)
        prefs.edit().putString(mission.actual.tag, json.toString()).apply()
    }

    private fun load() {
        if (loaded) {
            return
        }
        val prefs = prefs() ?: return
        loaded = true
        prefs.all.values
                .mapNotNull { value -> (value as? String)?.let { JSONObject(it) } }
                .sortedBy { it.optLong("created") }
                .forEach { json ->
                    val mission = Mission(json.getString("url"), json.optBoolean("rangeFlag", true))
                    mission.saveName = json.optString("saveName")
                    mission.savePath = json.optString("savePath")
                    if (!missions.containsKey(mission.tag)) {
                        val real = RealMission(mission)
                        real.totalSize = json.optLong("totalSize")
                        missions[mission.tag] = real
                    }
                }
    }

    /**
     * Missions are kept here in SharedPreferences, one JSON string per url. RxDownload3 instead
     * keeps them in an SQLite table through its db actor when the db is enabled.
     */
    private fun prefs() =
            if (DownloadConfig.dbEnabled) DownloadConfig.context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) else null
}
