/*
 * Builds the ongoing notification that shows how many clients are connected; tapping it opens
 * MainActivity. On API 26 and later it first creates the low-importance "server" channel. Creating
 * a channel that already exists leaves it in place, so this can run on every count change.
 */
package de.norlevo.octocam.server.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.core.app.NotificationCompat
import de.norlevo.octocam.R
import de.norlevo.octocam.ui.main.MainActivity

class NotificationFactory(private val context: Context) {

    companion object {
        private const val CHANNEL_ID = "server"
    }

    @OptIn(ExperimentalAnimationApi::class)
    fun createServerActiveNotification(connectionCount: Int): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Camera server", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later. The fixed request
        // code 0 and the same intent resolve to one PendingIntent across calls.
        val openApp = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("OctoCam is running")
            .setContentText("$connectionCount clients connected")
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
    }
}
