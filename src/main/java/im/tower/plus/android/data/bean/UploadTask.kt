/*
 * Runs one attachment upload as an Rx chain that fetches an upload signature for the selected team
 * and then uploads, off the main thread. Status goes out through a BehaviorProcessor of
 * UploadStatus that is also handed to upload, so late subscribers to getFlowable still receive the
 * latest status. isDone and getUploadRes change only when the upload succeeds, on the main thread.
 * Results appear only after start; cancel ends the stream.
 */
package im.tower.plus.android.data.bean

import im.tower.plus.android.data.source.TowerRepositoryImpl
import im.tower.plus.android.data.v1.UploadRes
import im.tower.plus.android.util.LoginUtils

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers

class UploadTask(private val attachment: CommentAttachment) {

    private val process: BehaviorProcessor<UploadStatus> = BehaviorProcessor.create()
    private var disposable: Disposable? = null

    private var isDone: Boolean = false
    private var uploadRes: UploadRes? = null

    fun start() {
        // A second start is ignored, so each task uploads at most once.
        if (disposable != null) return
        disposable = Observable.just(attachment).flatMap { attachment1 ->
            TowerRepositoryImpl.getInstance().getUploadSignature(LoginUtils.getInstance().getSelectedTeam().id, attachment1)
        }.flatMap { uploadSignature ->
            TowerRepositoryImpl.getInstance().upload(uploadSignature, process)
        }
            .subscribeOn(Schedulers.io())
            .unsubscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { uploadRes ->
                    isDone = true
                    this@UploadTask.uploadRes = uploadRes
                    // The final status reports 1 of 1 bytes, so progress reads as complete.
                    process.onNext(UploadStatus(1, 1, true, uploadRes))
                    process.onComplete()
                }, {error ->
                    process.onError(error)
                    process.onComplete()
                }
            )
    }

    fun cancel() {
        disposable?.dispose()
        // Completes the processor so subscribers stop waiting, even though no result arrived.
        process.onComplete()
    }

    fun getFlowable(): Flowable<UploadStatus> {
        return process
    }

    fun isDone(): Boolean {
        return isDone
    }

    fun getUploadRes(): UploadRes? {
        return uploadRes
    }
}
