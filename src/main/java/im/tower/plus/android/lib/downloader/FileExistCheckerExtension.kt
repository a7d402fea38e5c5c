/*
 * Checks whether a download mission's target file still exists on disk. init must be called before
 * action, because action reads the mission stored by init and signals IllegalAccessException if
 * none was set. When the file is present, the Maybe succeeds with that File. When it is missing,
 * the mission's downloaded size is reset to zero, a Deleted status is emitted, and the Maybe
 * completes empty.
 */
package im.tower.plus.android.lib.downloader

import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.MaybeOnSubscribe

import java.io.File

import zlc.season.rxdownload3.core.Deleted
import zlc.season.rxdownload3.core.RealMission
import zlc.season.rxdownload3.extension.Extension

class FileExistCheckerExtension : Extension {
    private var mRealMission: RealMission? = null

    override fun init(mission: RealMission) {
        mRealMission = mission
    }

    override fun action(): Maybe<Any> {
        return Maybe.create(object : MaybeOnSubscribe<Any> {
            @Throws(Exception::class)
            override fun subscribe(e: MaybeEmitter<Any>) {
                // Copying the field to a local val lets the null check smart-cast it for the rest
                // of the block.
                val realMission = mRealMission

                if (realMission == null) {
                    e.onError(IllegalAccessException())
                } else {
                    val savePath = realMission.actual.savePath
                    val saveName = realMission.actual.saveName
                    val file = File(savePath, saveName)

                    if (!file.exists()) {
                        realMission.status.downloadSize = 0L
                        realMission.emitStatus(Deleted(realMission.status))
                        e.onComplete()
                    } else {
                        e.onSuccess(file)
                    }
                }
            }
        })
    }
}
