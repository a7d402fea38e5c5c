/*
 * Maps a project's numeric index to one of 25 lettered icon drawables (indexes 0 to 24) and to one
 * of 8 colors (indexes 0 to 7). Both lookups fall back to the entry for index 0 on any other
 * value, including negatives. The two ranges differ, so an index from 8 to 24 selects its own icon
 * but the default color.
 */
package im.tower.plus.android.util

import android.graphics.Color

import im.tower.plus.android.R

/**
 * A stateless singleton. Both functions are pure lookups that callers can combine using the same
 * index.
 */
object PorjectIconSwitcher {
    /**
     * 获取项目列表的ICON
     * @param id Int
     * @return Int
     */
    fun getIcon(id: Int): Int {
        // Index 25 or any negative index returns the same drawable as index 0,
        // ic_item_project_a_svg.
        return when (id) {
            0 -> R.drawable.ic_item_project_a_svg
            1 -> R.drawable.ic_item_project_b_svg
            2 -> R.drawable.ic_item_project_c_svg
            3 -> R.drawable.ic_item_project_d_svg
            4 -> R.drawable.ic_item_project_e_svg
            5 -> R.drawable.ic_item_project_f_svg
            6 -> R.drawable.ic_item_project_g_svg
            7 -> R.drawable.ic_item_project_h_svg
            8 -> R.drawable.ic_item_project_i_svg
            9 -> R.drawable.ic_item_project_j_svg
            10 -> R.drawable.ic_item_project_k_svg
            11 -> R.drawable.ic_item_project_l_svg
            12 -> R.drawable.ic_item_project_m_svg
            13 -> R.drawable.ic_item_project_n_svg
            14 -> R.drawable.ic_item_project_o_svg
            15 -> R.drawable.ic_item_project_p_svg
            16 -> R.drawable.ic_item_project_q_svg
            17 -> R.drawable.ic_item_project_r_svg
            18 -> R.drawable.ic_item_project_s_svg
            19 -> R.drawable.ic_item_project_t_svg
            20 -> R.drawable.ic_item_project_u_svg
            21 -> R.drawable.ic_item_project_v_svg
            22 -> R.drawable.ic_item_project_w_svg
            23 -> R.drawable.ic_item_project_x_svg
            24 -> R.drawable.ic_item_project_y_svg
            else -> R.drawable.ic_item_project_a_svg
        }
    }


    /**
     * 获取Icon的颜色
     */
    fun getColor(id: Int): Int {
        // The hex string is parsed on every call. For example, getColor(3) parses "#93d7d8", while
        // getColor(8) falls back to the same value as getColor(0).
        return when (id) {
            0 -> Color.parseColor("#ec8a89")
            1 -> Color.parseColor("#e4cc7f")
            2 -> Color.parseColor("#c3db8b")
            3 -> Color.parseColor("#93d7d8")
            4 -> Color.parseColor("#77b2e6")
            5 -> Color.parseColor("#989eeb")
            6 -> Color.parseColor("#efa9db")
            7 -> Color.parseColor("#b9c0c7")
            else -> Color.parseColor("#ec8a89")
        }
    }
}
