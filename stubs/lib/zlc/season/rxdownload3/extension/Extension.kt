// Stand-in for the RxDownload3 library (zlc.season.rxdownload3), written from this app's calls:
// an extension class added with DownloadConfig.Builder.addExtension. Each mission gets its own
// instance, initialised with the mission, and RxDownload.extension(.., type) runs its action.
package zlc.season.rxdownload3.extension

import io.reactivex.Maybe
import zlc.season.rxdownload3.core.RealMission

interface Extension {
    fun init(mission: RealMission)

    fun action(): Maybe<Any>
}
