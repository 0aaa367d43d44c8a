/*
 * Keeps a bounded in-memory queue of formatted log lines, which every Timber call appends to and
 * logs reads back as one newline-joined string. Both sides lock the same deque.
 */
package de.norlevo.octocam.logging

import android.util.Log
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps the app's most recent log lines in memory, so they can be attached to feedback.
 */
object TimberCacheTree : Timber.Tree() {

    private const val MAX_LINES = 2000
    private val lines = ArrayDeque<String>()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    val logs: String
        get() = synchronized(lines) { lines.joinToString("\n") }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Maps Android priorities to a letter by their offset from VERBOSE (2). For example, WARN
        // 5 - 2 = 3 gives 'W'; a priority outside 2..7 gives '?'.
        val level = "VDIWEA".getOrElse(priority - Log.VERBOSE) { '?' }
        synchronized(lines) {
            lines.addLast("${dateFormat.format(Date())} $level/${tag ?: "-"}: $message")
            // Drops the oldest line once there are more than MAX_LINES, so at most 2000 lines are
            // kept.
            if (lines.size > MAX_LINES) lines.removeFirst()
        }
    }
}
