/*
 * Saves a gallery image to pictures by showing the view's loading dialog, fetching the URL as a
 * bitmap, writing it on an IO thread through RxUtils, and reporting back on the main thread. Each
 * save's subscription is kept in one composite, so unsubscribe cancels pending saves.
 */
package im.tower.plus.android.ui.gallery

import android.graphics.Bitmap
import android.support.v4.app.Fragment

import im.tower.plus.android.util.RxUtils
import im.tower.plus.android.util.image.ImageLoader

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.io.File

class GalleryPresenter(private val mView: GalleryContract.View)
    : GalleryContract.Presenter {
    private val mDisposables: CompositeDisposable = CompositeDisposable()

    init {
        // Registering with the view here means that constructing the presenter alone wires both
        // sides together.
        mView.setPresenter(this)
    }

    override fun subscribe() {}

    override fun unsubscribe() {
        // clear rather than dispose, so the composite still accepts saves started afterwards.
        mDisposables.clear()
    }

    override fun savePhoto(url: String) {
        mView.showLoadingDialog()
        // The view must be a Fragment, or this cast throws.
        ImageLoader.getBitmap(mView as Fragment, url, object : ImageLoader.OnResourceReadyListener {
            override fun onResourceReady(bitmap: Bitmap) {
                RxUtils.saveToPictures(bitmap)
                        .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : DisposableObserver<File>() {
                            override fun onComplete() {
                                mView.hideLoadingDialog()
                            }

                            override fun onNext(file: File) {
                                // On a file the dialog is hidden and then the file is reported; on
                                // an error the dialog is only hidden.
                                onComplete()
                                mView.fileScaner(file)
                            }

                            override fun onError(e: Throwable) {
                                onComplete()
                            }
                        })
                        .also {
                            mDisposables.add(it)
                        }
            }
        })
    }
}
