/*
 * Runs a foreground Android service that keeps an HTTP server, a DnsSdServer advertisement and
 * camera use cases alive together, holding a partial wake lock from onCreate to onDestroy.
 * onCreate observes settings and, in a lifecycle coroutine, enters the foreground, seeds
 * mutableServiceState, starts the server, advertises it and starts the camera. Settings changes,
 * preview binding through the binder and connection-count callbacks from the server each update
 * analyzeUseCase or previewUseCase and then call startCameraAfterChecks. That method hands the
 * current pair to cameraManager, or stops the service when permissions are missing. Several fields
 * are initialized from other fields, so their declaration order matters.
 */
package de.norlevo.octocam.server.service

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.map
import androidx.lifecycle.lifecycleScope
import de.norlevo.octocam.ext.allPermissionsGranted
import de.norlevo.octocam.ext.postStateUpdate
import de.norlevo.octocam.models.NetworkAddress
import de.norlevo.octocam.models.ServiceState
import de.norlevo.octocam.repository.OctoCamSettingsRepository
import de.norlevo.octocam.server.camera.ImageMediator
import de.norlevo.octocam.server.http.HttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.net.NetworkInterface
import java.util.Collections

class MainService : LifecycleService() {

    companion object {
        private const val NOTIFICATION_ID = 3

        /**
         * Process-wide flag for isRunning, set in onCreate and cleared in onDestroy.
         */
        private var running = false

        fun isRunning() = running

        fun start(context: Context) {
            val intent = Intent(context, MainService::class.java)
            // From API 26 a started background service must be launched through
            // startForegroundService and must then call startForeground, which moveToForeground
            // does in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Timber.i("Starting MainService")
        running = true
        // Released in onDestroy.
        wakeLock.acquire()

        // LiveData delivers the current settings on observe, and activeCameraId and
        // activeResolution start from those same values, so the first emission does not rebind the
        // camera.
        OctoCamSettingsRepository.liveValue.observe(this) {
            // Camera or resolution has changed
            if (activeResolution != it.streamResolution || activeCameraId != it.cameraId) {
                Timber.i("Updating resolution and camera")
                activeResolution = it.streamResolution
                activeCameraId = it.cameraId
                // activeResolution is assigned first because createAnalyzeUseCase reads it. A null
                // analysis stays null, so a settings change alone never creates analysis while no
                // client is connected.
                analyzeUseCase = analyzeUseCase?.let { createAnalyzeUseCase() }
                startCameraAfterChecks()
            }
        }

        lifecycleScope.launchWhenCreated {
            moveToForeground()
            // Seeds the state that the binder exposes, with no connections and lights off.
            mutableServiceState.value = ServiceState(
                addresses = createAddresses(),
                port = httpServer.port,
                protocol = "http",
                connectionCount = 0,
                lightsOn = false
            )
            // Copies each camera light change into the published state.
            mutableServiceState.addSource(cameraManager.liveLightState) {
                mutableServiceState.postValue(mutableServiceState.value?.copy(lightsOn = it))
            }
            httpServer.start(lifecycleScope)
            dnsSdServer.advertise(this@MainService)
            startCameraAfterChecks()
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // LifecycleService's onBind must run so its lifecycle records the bind.
        super.onBind(intent)
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()
        httpServer.stop()
        wakeLock.release()
        running = false
        Timber.i("Stopping MainService")
    }

    private var analyzeUseCase: ImageAnalysis? = null
    private var previewUseCase: Preview? = null
    /**
     * Snapshot of the settings the camera is currently bound with, compared on every settings
     * emission.
     */
    private var activeCameraId = OctoCamSettingsRepository.value.cameraId
    private var activeResolution = OctoCamSettingsRepository.value.streamResolution
    /**
     * Any camera error stops the whole service.
     */
    private val cameraManager = CameraManager(
        this,
        this
    ) {
        // Stop on camera error
        stopSelf()
    }


    private val wakeLock: PowerManager.WakeLock by lazy {
        (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "OctoCam::Server"
        )
    }

    private val binder = object : MainServiceBinder() {
        // Exposes the mediator as plain LiveData so binder clients can only read it.
        override fun getServiceState(): LiveData<ServiceState> = mutableServiceState.map { it }

        override fun bindPreview(preview: Preview) {
            previewUseCase = preview
            startCameraAfterChecks()
        }

        override fun setLightOn(on: Boolean) = cameraManager.setLightState(on)

        override fun unbindPreview() {
            previewUseCase = null
            startCameraAfterChecks()
        }

        override fun stopService() {
            stopSelf()
        }
    }

    private val httpServer = HttpServer(binder) { connections ->
        Timber.i("Update connection count: $connections")

        // Analysis exists only while at least one client is connected, and the existing instance
        // is reused so a count change from 2 to 3 does not rebind the camera. This runs on the main
        // looper, as the settings observer that also replaces the analysis does.
        handler.post {
            // For example, going from 1 connection to 0 gives null, which differs from the current
            // instance, so analysis is dropped and the camera is rebound with only the preview.
            val desiredAnalyze = if (connections > 0) analyzeUseCase ?: createAnalyzeUseCase() else null
            if (desiredAnalyze != analyzeUseCase) {
                analyzeUseCase = desiredAnalyze
                startCameraAfterChecks()
            }
        }

        // Update light state
        if (OctoCamSettingsRepository.value.automaticLights) {
            // With automatic lights, they are on exactly while at least one client is connected.
            cameraManager.setLightState(connections > 0)
        }

        // Refreshes the notification, which reads httpServer.connectionCount.
        moveToForeground()

        handler.post {
            mutableServiceState.postStateUpdate {
                copy(connectionCount = connections)
            }
        }
    }

    /**
     * Declared after httpServer because it reads httpServer.port during construction.
     */
    private val dnsSdServer = DnsSdServer(this,
        OctoCamSettingsRepository.value.serviceName,
        port = httpServer.port,
        nameChanged = {
            lifecycleScope.launchWhenCreated {
                // Saves the name that the advertiser reports, then recomputes the addresses
                // published in the state.
                OctoCamSettingsRepository.update { s ->
                    s.copy(serviceName = it)
                }
                val addr = createAddresses()
                mutableServiceState.postStateUpdate {
                    copy(addresses = addr)
                }
            }
        },
        failed = {
            stopSelf()
        })

    private val handler = Handler(Looper.getMainLooper())
    private val mutableServiceState = MediatorLiveData<ServiceState>()

    private suspend fun createAddresses(): List<NetworkAddress> = withContext(Dispatchers.IO) {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses).filter { !it.isLoopbackAddress } }
            .flatMap { listOfNotNull(it.hostName, it.hostAddress) }
            .distinct()
            .filter { !it.contains(':') } // No IPv6
            .map { NetworkAddress(5, it) }.toMutableList().apply {
                // Add the configured hostname if there is one
                OctoCamSettingsRepository.value.hostname?.let {
                    // A configured hostname is appended last, with 10 instead of 5.
                    add(NetworkAddress(10, it))
                }
            }.toList()
    }

    private fun moveToForeground() {
        startForeground(
            NOTIFICATION_ID,
            NotificationFactory(this).createServerActiveNotification(httpServer.connectionCount)
        )
    }

    /**
     * KEEP_ONLY_LATEST hands the analyzer only the newest frame, so a slow consumer skips frames
     * instead of queuing them. The target size comes from activeResolution and the sensor
     * rotation.
     */
    private fun createAnalyzeUseCase() = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .setTargetResolution(activeResolution.size(OctoCamSettingsRepository.value.sensorRotationDegrees))
        .build()
        .apply {
            setAnalyzer(ImageMediator.executor, ImageMediator)
        }


    /**
     * Every caller passes the current preview and analysis pair, nulls included, so cameraManager
     * always receives the full desired set.
     */
    private fun startCameraAfterChecks() {
        if (allPermissionsGranted()) {
            Timber.i("Starting camera after permission check")
            cameraManager.updateCamera(previewUseCase = previewUseCase, analyzeUseCase = analyzeUseCase)
        } else {
            Timber.i("Missing permissions, stopping self")
            stopSelf()
        }
    }
}
