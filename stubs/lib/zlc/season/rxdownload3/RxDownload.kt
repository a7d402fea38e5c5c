// Stand-in for the RxDownload3 library (zlc.season.rxdownload3), written from this app's calls:
// the entry point. Missions are known by url; create() gives a mission's statuses (the current
// one first), start/stop/delete act on it, extension() runs one of the extensions added to
// DownloadConfig, getAllMission() lists the missions kept.
package zlc.season.rxdownload3

import io.reactivex.Flowable
import io.reactivex.Maybe
import zlc.season.rxdownload3.core.Mission
import zlc.season.rxdownload3.core.MissionBox
import zlc.season.rxdownload3.core.Status
import zlc.season.rxdownload3.extension.Extension

object RxDownload {

    fun create(mission: Mission): Flowable<Status> =
            Flowable.defer { MissionBox.get(mission).statuses() }

    fun start(mission: Mission): Maybe<Any> = Maybe.fromAction { MissionBox.get(mission).start() }

    fun start(url: String): Maybe<Any> = Maybe.fromAction { MissionBox.get(url).start() }

    fun stop(mission: Mission): Maybe<Any> = Maybe.fromAction { MissionBox.get(mission).stop() }

    fun delete(mission: Mission, deleteFile: Boolean): Maybe<Any> = Maybe.fromAction {
        val real = MissionBox.get(mission)
        MissionBox.remove(real)
        real.delete(deleteFile)
    }

    fun extension(mission: Mission, type: Class<out Extension>): Maybe<Any> =
            Maybe.defer { MissionBox.get(mission).extension(type).action() }

    fun extension(url: String, type: Class<out Extension>): Maybe<Any> =
            Maybe.defer { MissionBox.get(url).extension(type).action() }

    fun getAllMission(): Maybe<List<Mission>> = Maybe.fromCallable { MissionBox.all() }
}
