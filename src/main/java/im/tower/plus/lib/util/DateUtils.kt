/*
 * Non-instantiable helper that turns clock times into milliseconds on the epoch day.
 */
package im.tower.plus.lib.util

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("SimpleDateFormat")
class DateUtils private constructor() {
    init {
        throw UnsupportedOperationException("u can't instantiate me...")
    }

    companion object {

        // Current time of day, truncated to minutes
        val timeByHHmm: Long
            get() {
                val dateFormat = SimpleDateFormat("HH:mm")
                val dd = dateFormat.format(Date())
                // Formatting then parsing drops the date, so 09:30 today becomes 09:30 on the
                // epoch day in local time, matching getTimeByHHmm("09:30").
                return dateFormat.parse(dd).time
            }

        fun getTimeByHHmm(time: String): Long {
            return SimpleDateFormat("HH:mm").parse(time).time
        }
    }
}
