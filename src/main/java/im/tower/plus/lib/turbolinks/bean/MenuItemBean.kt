/*
 * Title bar menu entry whose image name maps to a drawable.
 */
package im.tower.plus.lib.turbolinks.bean

import android.annotation.SuppressLint
import com.blankj.utilcode.util.StringUtils
import im.tower.plus.lib.turbolinks.R
import java.util.Arrays

class MenuItemBean {
    var name: String? = null
    var image: String? = null
    var callback: String? = null

    @get:SuppressLint("PrivateResource")
    val imageRes: Int get() {
        if (StringUtils.isEmpty(image)) {
            return 0
        }
        // Must stay sorted for binarySearch
        val images = arrayOf(
                "BarButton-Invite",
                "ic-more")
        val index = Arrays.binarySearch(images, image)
        // Array position picks the drawable, so new names need sorted insertion and renumbered
        // branches; an unknown name yields a negative index, hence 0.
        return when (index) {
            0 -> R.drawable.ic_member_add
            1 -> R.drawable.abc_ic_menu_overflow_material
            else -> 0
        }
    }
}
