// Stand-in for the RxDownload3 library (zlc.season.rxdownload3), written from this app's calls:
// the helper that disposes a Disposable which may be null or already disposed.
package zlc.season.rxdownload3.helper

import io.reactivex.disposables.Disposable

fun Disposable?.dispose() {
    if (this != null && !isDisposed) {
        dispose()
    }
}
