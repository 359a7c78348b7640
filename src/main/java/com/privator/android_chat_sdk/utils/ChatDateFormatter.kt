package com.privator.android_chat_sdk.utils

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.text.format.DateUtils

import com.privator.android_chat_sdk.R

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date formatter.
 *
 */
internal object ChatDateFormatter {

    val instance get() = this

    /**
     * UTC with a literal 'Z' and required milliseconds; input without milliseconds fails to parse.
     */
    private val iso8601UTC: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * The pattern is picked once from the locale at first use; later locale changes are not
     * applied.
     */
    private val timeFormat = SimpleDateFormat(if (usesAmPm(Locale.getDefault())) "hh:mm a" else "HH:mm", Locale.getDefault())

    private val weekdayFormat = SimpleDateFormat("EEEE", Locale.getDefault())

    val iso8601Format: SimpleDateFormat
        get() = iso8601UTC

    /**
     * formats a relative timestamp
     *
     * @param context context
     * @param timestamp date in milliseconds
     * @return formatted
     */
    fun formatRelativeTime(context: Context, timestamp: Long): String {
        // Within the last 7 days: today shows the time only; within the last 24 hours shows
        // "yesterday, time"; otherwise "weekday, time". Older dates show a short date plus time.
        // Example: at Tuesday 10:00, Monday 15:00 is "yesterday" and Monday 09:00 is "Monday".
        return if (isLastWeek(toDate(timestamp))) {
            when {
                android.text.format.DateUtils.isToday(timestamp) -> timeFormat.format(timestamp)
                timestamp >= System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS -> context.resources.getString(R.string.privator_chat_message_date_yesterday) + ", " + timeFormat.format(timestamp)
                else -> {
                    val cal = Calendar.getInstance()
                    cal.timeInMillis = timestamp
                    "${weekdayFormat.format(cal.time)}, ${timeFormat.format(timestamp)}"
                }
            }
        } else
            formatDateTime(timestamp)
    }

    /**
     * get current date in millis
     *
     * @return millis
     */
    fun currentUtcMillis(): Long = Calendar.getInstance(TimeZone.getTimeZone("UTC")).time.time

    /**
     * parse iso 8601 string to millis
     *
     * @param tstamp iso time string
     * @return millis
     */
    fun parseIso8601ToMillis(tstamp: String): Long = runCatching { iso8601UTC.parse(tstamp).time }.getOrElse { ChatDateFormatter.currentUtcMillis() }

    /**
     * convert millis to date value
     *
     * @param timestamp
     * @return date
     */
    private fun toDate(timestamp: Long) = try {
        val cal = Calendar.getInstance(Locale.getDefault())
        cal.time = Date(timestamp)
        cal.time
    } catch (e: Exception) {
        // Falls back to the current date if building the date fails.
        Date()
    }

    /**
     * format a date value
     *
     * @param context
     * @param iso8601 date
     * @return formatted date
     */
    fun formatDate(context: Context, iso8601: Date): String {
        val cal = Calendar.getInstance(Locale.getDefault())
        cal.time = iso8601
        return formatRelativeTime(context, cal.timeInMillis)
    }

    /**
     * check if the millis is on last week
     *
     * @param date
     * @return true/false is on last week
     */
    fun isLastWeek(date: Date) = date.time >= System.currentTimeMillis() - 604800000L

    /**
     * format day label
     *
     * @param context context
     * @param timestamp date in millis
     * @return formatted day label.
     */
    fun formatDayLabel(context: Context, timestamp: Long): String {
        // Yesterday means within the last 24 hours, not the previous calendar day.
        return when {
            android.text.format.DateUtils.isToday(timestamp) -> context.resources.getString(R.string.privator_chat_message_date_today)
            timestamp < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS -> ChatDateFormatter.formatDateOnly(timestamp)
            else -> context.resources.getString(R.string.privator_chat_message_date_yesterday)
        }
    }

    /**
     * check if the date is on yesterday
     *
     * @param date
     * @return is yesterday
     */
    fun isYesterday(date: Date) = date.time >= System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS

    /**
     * formats date only
     * @param timestamp date in millis
     * @return formatted date
     */
    private fun formatDateOnly(timestamp: Long): String {
        return ChatDateFormatter.formatLocaleDate(Locale.getDefault(), timestamp)
    }

    fun formatTime(timestamp: Long, mgtOffset: Boolean): String {
        // The time pattern was fixed when the object was first used.
        return timeFormat.format(timestamp)
    }

    /**
     * format date and time
     *
     * @param timestamp
     * @return formatted date
     */
    private fun formatDateTime(timestamp: Long): String {
        return ChatDateFormatter.formatLocaleDateTime(Locale.getDefault(), timestamp)
    }

    /**
     * format a locale date
     *
     * @param locale
     * @param timestamp
     * @return formatted date
     */
    private fun formatLocaleDate(locale: Locale, timestamp: Long): String {
        val localeDateFormatter = DateFormat.getDateInstance(DateFormat.LONG, locale)
        val date = Date()
        date.time = timestamp
        return localeDateFormatter.format(date)
    }

    /**
     * cached simple date format for time
     */
    private var cachedFormat: SimpleDateFormat? = null

    /**
     * cached best pattern
     */
    private var cachedBestPattern: String = ""


    /**
     * format a locale date and time
     *
     * @param locale
     * @param modified
     * @return formatted date
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun formatLocaleDateTime(locale: Locale, modified: Long): String {

        // Built on first call; the time part then ignores the locale of later calls, while the
        // date part uses the given locale.
        if (cachedFormat == null) {
            cachedFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                SimpleDateFormat(getBestTimePattern(locale), Locale.getDefault())
            else
                SimpleDateFormat(if (usesAmPm(Locale.getDefault())) "hh:mm:ss a" else "HH:mm:ss", Locale.getDefault())
        }

        val localeDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, locale)

        val date = Date()
        date.time = modified

        return localeDateFormatter.format(date) + " " + cachedFormat!!.format(Date(modified))
    }

    /**
     * get the best time pattern based on locale
     *
     * @param locale
     * @return pattern
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun getBestTimePattern(locale: Locale): String {
        // An empty string marks the pattern as not yet computed.
        if (ChatDateFormatter.cachedBestPattern != "")
            return ChatDateFormatter.cachedBestPattern

        val defaultTimeSkeleton = if (usesAmPm(Locale.getDefault())) "hh:mm a" else "HH:mm"
        ChatDateFormatter.cachedBestPattern = android.text.format.DateFormat.getBestDateTimePattern(locale, defaultTimeSkeleton)

        return ChatDateFormatter.cachedBestPattern
    }

    /**
     * does the local uses AM/PM format
     *
     * @param locale
     * @return is AM/PM
     */
    fun usesAmPm(locale: Locale): Boolean {
        var usesAmPm = false
        val fmt = DateFormat.getTimeInstance(DateFormat.FULL, locale)
        if (fmt is SimpleDateFormat) {
            val pattern = fmt.toPattern()
            // An 'a' in the full time pattern is the AM/PM marker. Formats other than
            // SimpleDateFormat give false.
            usesAmPm = pattern.contains("a")
        }
        return usesAmPm
    }

    /**
     * return now in iso 8601 format
     *
     * @return date
     */
    fun nowIso8601(): String = iso8601UTC.format(Date())
}
