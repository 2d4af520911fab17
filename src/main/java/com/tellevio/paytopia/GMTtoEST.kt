package com.tellevio.paytopia

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Writes a date out in US Eastern time.
 */
class GMTtoEST
{
    fun ReturnMeEst(date: Date): String
    {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("America/New_York")
        return format.format(date)
    }
}
