package cn.altator.polaris

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.annotation.StyleRes
import android.support.v4.app.Fragment

/**
 * File picker: `Polaris.from(fragment).themeId(style).forResult(requestCode)` lets the user pick
 * one or more files of any type, and the fragment's onActivityResult hands the result to
 * `Polaris.obtainResult(data)` for their Uris.
 */
class Polaris private constructor(private val fragment: Fragment) {

    /**
     * The style the caller asks the chooser to use. The picker started here is the system's,
     * which draws with its own theme, so it is kept but not applied.
     */
    @StyleRes
    private var mThemeId: Int = 0

    fun themeId(@StyleRes themeId: Int): Polaris {
        mThemeId = themeId
        return this
    }

    /**
     * Opens the system document picker (the content picker before KitKat) with multiple
     * selection, for the fragment's onActivityResult under requestCode.
     */
    fun forResult(requestCode: Int) {
        val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            Intent.ACTION_OPEN_DOCUMENT
        else
            Intent.ACTION_GET_CONTENT
        val intent = Intent(action)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        fragment.startActivityForResult(intent, requestCode)
    }

    companion object {

        @JvmStatic
        fun from(fragment: Fragment): Polaris = Polaris(fragment)

        /**
         * The picked Uris: every item of the clip data for a multiple selection, else the single
         * data Uri. Null when the result carries neither.
         */
        @JvmStatic
        fun obtainResult(data: Intent?): ArrayList<Uri>? {
            if (data == null) {
                return null
            }
            val clipData = data.clipData
            if (clipData != null && clipData.itemCount > 0) {
                val uris = ArrayList<Uri>()
                for (i in 0 until clipData.itemCount) {
                    clipData.getItemAt(i).uri?.let { uris.add(it) }
                }
                return uris
            }
            val uri = data.data ?: return null
            return arrayListOf(uri)
        }
    }
}
