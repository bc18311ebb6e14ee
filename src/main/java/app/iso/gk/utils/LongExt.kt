/*
 * Formats a Long either as minutes and seconds of a millisecond value, or as a readable file size
 * through Android's Formatter.
 */
package app.iso.gk.utils

import android.content.Context
import android.text.format.Formatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun Long.getDuration(): String {
    return SimpleDateFormat("mm:ss", Locale.getDefault()).format(Date(this))
}

@get:JvmName("durationText")
val Long.duration: String get() = getDuration()

fun Long.getSize(context: Context): String {
    return Formatter.formatFileSize(context, this)
}
