package im.tower.plus.lib.util

import android.os.Build

/**
 * Tells which vendor ROM the device runs, from the ROM's system properties.
 */
object RomUtils {

    private const val KEY_MIUI = "ro.miui.ui.version.name"
    private const val KEY_FLYME = "ro.build.display.id"
    private const val KEY_SMARTISAN = "ro.smartisan.version"

    fun isMiui(): Boolean = prop(KEY_MIUI).isNotEmpty()

    fun isFlyme(): Boolean = prop(KEY_FLYME).contains("flyme", ignoreCase = true)

    fun isSmartisan(): Boolean = prop(KEY_SMARTISAN).isNotEmpty()

    /**
     * "MIUI", "Flyme", "Smartisan", or the device maker for any other ROM.
     */
    fun getName(): String = when {
        isMiui() -> "MIUI"
        isFlyme() -> "Flyme"
        isSmartisan() -> "Smartisan"
        else -> Build.MANUFACTURER ?: ""
    }

    fun getVersion(): String = when {
        isMiui() -> prop(KEY_MIUI)
        isFlyme() -> prop(KEY_FLYME)
        isSmartisan() -> prop(KEY_SMARTISAN)
        else -> Build.DISPLAY ?: ""
    }

    private fun prop(key: String): String = try {
        val get = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
        get.invoke(null, key) as String? ?: ""
    } catch (e: Exception) {
        ""
    }
}
