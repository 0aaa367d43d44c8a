/*
 * Sets up process-wide state at startup. Logs go both to Logcat and to the in-memory cache, the
 * settings repository is initialized, and CameraX gets the Camera2 default configuration.
 */
package de.norlevo.octocam

import android.app.Application
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import de.norlevo.octocam.logging.TimberCacheTree
import de.norlevo.octocam.repository.OctoCamSettingsRepository
import timber.log.Timber

class OctoCamApplication : Application(), CameraXConfig.Provider {

    override fun onCreate() {
        super.onCreate()
        // The trees are planted before the repository init runs, so any log line written during
        // init is already cached.
        Timber.plant(Timber.DebugTree(), TimberCacheTree)
        OctoCamSettingsRepository.init(this)
    }

    override fun getCameraXConfig(): CameraXConfig = Camera2Config.defaultConfig()
}
