/*
 * Turns epoch timestamps into display strings drawn from string resources: a relative "time ago"
 * phrase chosen by elapsed span, and a date-plus-time string whose date can become a "today" or
 * "yesterday" label. The date and time formatters use the default locale, and the day checks rely
 * on DateUtils against the device's current time.
 */
package com.pritelio.client.extensions

import android.content.Context
import android.text.format.DateUtils
import androidx.annotation.StringRes
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

const val minuteInMillis = 60000
const val hourInMillis = minuteInMillis * 60
const val dayInMillis = hourInMillis * 24

/**
 * The input is in seconds but the clock reads milliseconds, so it is converted first. The first
 * matching unit wins: 90 minutes ago gives minutes 90 and hours 1, so the singular hour resource;
 * 3 hours gives the plural hours resource with 3. A future time yields negative seconds and lands
 * in the seconds branch.
 */
fun getRelativeTimeSpanString(
    timeInSeconds: Long,
    context: Context,
    @StringRes secondsAgoResId: Int,
    @StringRes minuteAgoResId: Int,
    @StringRes minutesAgoResId: Int,
    @StringRes hourAgoResId: Int,
    @StringRes hoursAgoResId: Int,
    @StringRes dayAgoResId: Int,
    @StringRes daysAgoResId: Int
): String {
    val time: Long = TimeUnit.SECONDS.toMillis(timeInSeconds)
    val timeSince: Long = System.currentTimeMillis() - time

    val seconds: Long = TimeUnit.MILLISECONDS.toSeconds(timeSince)
    val minutes: Long = TimeUnit.MILLISECONDS.toMinutes(timeSince)
    val hours: Long = TimeUnit.MILLISECONDS.toHours(timeSince)
    val days: Long = TimeUnit.MILLISECONDS.toDays(timeSince)

    return when {
        seconds < 60
        -> context.getString(secondsAgoResId, seconds)
        minutes < 2
        -> context.getString(minuteAgoResId)
        minutes < 60
        -> context.getString(minutesAgoResId, minutes)
        hours < 2
        -> context.getString(hourAgoResId)
        hours < 24
        -> context.getString(hoursAgoResId, hours)
        days < 2
        -> context.getString(dayAgoResId)
        else
        -> context.getString(daysAgoResId, days)
    }
}

/**
 * Short name of the default zone, using its daylight-time name when this date falls in daylight
 * time.
 */
val Date.timezone: String
    get() {
        val tz = TimeZone.getDefault()
        return tz.getDisplayName(tz.inDaylightTime(this), TimeZone.SHORT)
    }


fun Long.toFormattedTimestamp(
    context: Context,
    @StringRes formatResId: Int,
    dateFormat: String = "MMM d",
    timeFormat: String = "h:mm a",
    useRelativeDays: Boolean = true,
    @StringRes todayResId: Int,
    @StringRes yesterdayResId: Int,
): String {
    val date = Date(this)
    // Periods are stripped, such as those some locales put after abbreviated month names.
    var formattedDate = SimpleDateFormat(dateFormat, Locale.getDefault()).format(date).replace(".", "")
    if (useRelativeDays) {
        if (this.isToday()) {
            formattedDate = context.getString(todayResId)
        }
        // Both checks run, but one timestamp cannot be both today and yesterday, so at most one
        // label applies.
        if (this.isYesterday()) {
            formattedDate = context.getString(yesterdayResId)
        }
    }

    val time = SimpleDateFormat(timeFormat, Locale.getDefault()).format(date).uppercase(Locale.getDefault())
    return context.getString(formatResId, formattedDate, time)
}

fun Long.asDate(): Date = Date(this)

fun Long.isDateAfter(otherTimestamp: Long) = asDate().after(otherTimestamp.asDate())

//region Date properties
fun Long.isToday(): Boolean = DateUtils.isToday(this)
/**
 * Adding one day and testing for today means the timestamp lies in the calendar day before the
 * current one.
 */
fun Long.isYesterday(): Boolean {
    return DateUtils.isToday(this + DateUtils.DAY_IN_MILLIS)
}
//endregion
