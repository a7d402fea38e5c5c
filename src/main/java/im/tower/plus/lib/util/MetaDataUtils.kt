package im.tower.plus.lib.util

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.blankj.utilcode.util.Utils

class MetaDataUtils private constructor() {
    init {
        throw UnsupportedOperationException("u can't instantiate me...")
    }

    companion object {
        /**
         * Returns null when the package lookup fails, the app declares no meta-data or the key is
         * absent. Bundle.getString also returns null for a value stored under another type.
         */
        fun getMetaData(name: String): String? {
            var metaStr: String? = null
            try {
                val appInfo: ApplicationInfo = Utils.getApp().getPackageManager().getApplicationInfo(Utils.getApp().getPackageName(), PackageManager.GET_META_DATA)
                val bundle = appInfo.metaData
                metaStr = bundle?.getString(name)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return metaStr
        }
    }
}
