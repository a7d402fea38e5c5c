/*
 * Turns ISO-8601 offset timestamps into Chinese display labels and calendar-day comparisons
 * against now, all in the device's default zone. Each public method parses with
 * OffsetDateTime.parse and converts to a LocalDateTime in ZoneId.systemDefault(). It then
 * truncates both sides to midnight, so comparisons count calendar days rather than elapsed 24-hour
 * spans. Everything lives in the companion object; the constructor throws, so no instance can
 * exist.
 */
package im.tower.plus.lib.util

import android.text.TextUtils
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.DayOfWeek
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit
import org.threeten.bp.temporal.WeekFields
import java.util.Locale

class ThreeTenTimeUtils private constructor() {

    init {
        throw UnsupportedOperationException("u can't instantiate me...")
    }

    companion object {
        private val TAG = ThreeTenTimeUtils::class.java.simpleName

        fun parseMMDD(time: String?): String {

            if (time == null) return ""
            // Malformed input throws DateTimeParseException; withZone shifts the instant into the
            // device zone before formatting, so month and day can differ from those written in the
            // string.
            val offsetDateTime = OffsetDateTime.parse(time)
            return DateTimeFormatter.ofPattern("MM月dd日").withZone(ZoneId.systemDefault()).format(offsetDateTime)

        }

        /**
         * Labels a timestamp as yesterday, tomorrow or today, else as a weekday when it falls in
         * the current week, else as month and day; unlike parseToOffset, today gets no time-of-day
         * detail.
         */
        fun parse(time: String): String {
            val instant = Instant.now()

            val offsetDateTime = OffsetDateTime.parse(time)

            val nowDate = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
            val localDate = LocalDateTime.ofInstant(offsetDateTime.toInstant(), ZoneId.systemDefault())

            // 比较天数差
            val nowDay = LocalDateTime.of(nowDate.year, nowDate.month, nowDate.dayOfMonth, 0, 0)
            val localDay = LocalDateTime.of(localDate.year, localDate.month, localDate.dayOfMonth, 0, 0)

            // DAYS.between on two midnights counts calendar days: 23:50 yesterday read at 00:10
            // today gives -1, not 0, though only twenty minutes apart.
            val days = ChronoUnit.DAYS.between(nowDay, localDay)

            // 判断 今天 昨天 明天
            if (days == -1L) {
                return "昨天"
            }
            if (days == 1L) {
                return "明天"
            }
            if (days == 0L) {
                return "今天"
            }

            // Moving both days to the Monday of their ISO week makes them match whenever they
            // share a Monday-to-Sunday week; the week number uses the default locale's WeekFields,
            // and the year check keeps equal week numbers of different years apart.
            if (nowDay.with(DayOfWeek.MONDAY).get(WeekFields.of(Locale.getDefault()).weekOfYear()) == localDay.with(DayOfWeek.MONDAY).get(WeekFields.of(Locale.getDefault()).weekOfYear())
                    && nowDay.with(DayOfWeek.MONDAY).year == localDay.with(DayOfWeek.MONDAY).year) {
                // DayOfWeek values run from 1 for Monday to 7 for Sunday.
                return "本周" + weekNum2Hans(localDay.dayOfWeek.value)
            }

            return DateTimeFormatter.ofPattern("MM月dd日").withZone(ZoneId.systemDefault()).format(offsetDateTime)
        }

        fun parseToLong(time: String): Long {
            val offsetDateTime = OffsetDateTime.parse(time)
            // Epoch milliseconds, independent of the device zone.
            return DateTimeUtils.toDate(offsetDateTime.toInstant()).time
        }

        /**
         * Same ladder as parse, except that a same-day time becomes a relative age.
         */
        fun parseToOffset(time: String): String {

            val instant = Instant.now()

            val offsetDateTime = OffsetDateTime.parse(time)

            val nowDate = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
            val localDate = LocalDateTime.ofInstant(offsetDateTime.toInstant(), ZoneId.systemDefault())

            // 比较天数差
            val nowDay = LocalDateTime.of(nowDate.year, nowDate.month, nowDate.dayOfMonth, 0, 0)
            val localDay = LocalDateTime.of(localDate.year, localDate.month, localDate.dayOfMonth, 0, 0)

            val days = ChronoUnit.DAYS.between(nowDay, localDay)

            // 判断 今天 昨天 明天
            if (days == -1L) {
                return "昨天"
            }
            if (days == 1L) {
                return "明天"
            }
            if (days == 0L) {
                // 距现在的时长

                val hours = ChronoUnit.HOURS.between(localDate, nowDate)

                return if (hours > 0) {
                    "$hours 小时前"
                } else {

                    val minutes = ChronoUnit.MINUTES.between(localDate, nowDate)
                    if (minutes > 0) {
                        "$minutes 分钟前"
                    } else {
                        val seconds = ChronoUnit.SECONDS.between(localDate, nowDate)
                        // A time later today makes every difference zero or negative, so it also
                        // ends here as 刚刚.
                        if (seconds > 0) "$seconds 秒前" else "刚刚"
                    }
                }

            }

            if (nowDay.with(DayOfWeek.MONDAY).get(WeekFields.of(Locale.getDefault()).weekOfYear()) == localDay.with(DayOfWeek.MONDAY).get(WeekFields.of(Locale.getDefault()).weekOfYear())
                    && nowDay.with(DayOfWeek.MONDAY).year == localDay.with(DayOfWeek.MONDAY).year) {
                return "本周" + weekNum2Hans(localDay.dayOfWeek.value)
            }

            return DateTimeFormatter.ofPattern("MM月dd日").withZone(ZoneId.systemDefault()).format(offsetDateTime)
        }

        private fun num2Hans(i: Int): String {
            return when (i) {
                1 -> "一"
                2 -> "二"
                3 -> "三"
                4 -> "四"
                5 -> "五"
                6 -> "六"
                7 -> "七"
                8 -> "八"
                9 -> "九"
                else -> i.toString()
            }
        }

        /**
         * Unlike num2Hans, 7 maps to 天 so Sunday reads as 本周天; values outside 1..7 fall back to
         * digits.
         */
        private fun weekNum2Hans(i: Int): String {
            return when (i) {
                1 -> "一"
                2 -> "二"
                3 -> "三"
                4 -> "四"
                5 -> "五"
                6 -> "六"
                7 -> "天"
                else -> i.toString()
            }
        }

        fun isDayAfter(time: String?): Boolean {

            // Null or empty yields true; a non-empty unparseable string throws instead.
            if (TextUtils.isEmpty(time)) return true

            val instant = Instant.now()

            val offsetDateTime = OffsetDateTime.parse(time)

            val nowDate = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
            val localDate = LocalDateTime.ofInstant(offsetDateTime.toInstant(), ZoneId.systemDefault())

            // 比较天数差
            val nowDay = LocalDateTime.of(nowDate.year, nowDate.month, nowDate.dayOfMonth, 0, 0)
            val localDay = LocalDateTime.of(localDate.year, localDate.month, localDate.dayOfMonth, 0, 0)

            // Strictly after, so any time within today gives false.
            return localDay.isAfter(nowDay)

        }

        fun isDayBefore(time: String?): Boolean {

            // Null or empty yields false here, the opposite default of isDayAfter.
            if (TextUtils.isEmpty(time)) return false

            val instant = Instant.now()

            val offsetDateTime = OffsetDateTime.parse(time)

            val nowDate = LocalDateTime.ofInstant(instant, ZoneId.systemDefault())
            val localDate = LocalDateTime.ofInstant(offsetDateTime.toInstant(), ZoneId.systemDefault())

            // 比较天数差
            val nowDay = LocalDateTime.of(nowDate.year, nowDate.month, nowDate.dayOfMonth, 0, 0)
            val localDay = LocalDateTime.of(localDate.year, localDate.month, localDate.dayOfMonth, 0, 0)

            return localDay.isBefore(nowDay)

        }
    }

}
