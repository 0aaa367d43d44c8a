package de.norlevo.octocam.server.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import de.norlevo.octocam.repository.OctoCamSettingsRepository

/**
 * Starts the camera server after a reboot when start after reboot is set.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && OctoCamSettingsRepository.value.startAfterBoot) {
            MainService.start(context)
        }
    }
}
