/*
 * Gives the shared external storage root, as a File or as an absolute path.
 */
package cn.altator.polaris.util

import android.os.Environment
import java.io.File

object DirUtils {
    fun rootDir(): File = Environment.getExternalStorageDirectory()

    fun rootDirPath(): String = rootDir().absolutePath
}
