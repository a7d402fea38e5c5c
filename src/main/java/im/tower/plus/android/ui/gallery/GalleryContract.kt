/*
 * Declares the gallery's view and presenter pair: the presenter saves a photo by URL, and the view
 * shows or hides the loading dialog and gets the saved file through fileScaner.
 */
package im.tower.plus.android.ui.gallery

import im.tower.plus.lib.base.ui.mvp.BasePresenter
import im.tower.plus.lib.base.ui.mvp.BaseView

import java.io.File

class GalleryContract {
    interface View : BaseView<Presenter> {
        fun showLoadingDialog()
        fun hideLoadingDialog()
        fun fileScaner(file: File)
    }

    interface Presenter : BasePresenter {
        fun savePhoto(url: String)
    }
}
