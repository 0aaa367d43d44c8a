/*
 * Rebinds CameraX use cases on each updateCamera call. It waits for the process camera provider,
 * unbinds everything, then binds the given preview and analysis use cases to the camera at index
 * settings.cameraId. The bound camera's torch state feeds liveLightState. The requested torch
 * state is remembered, so it carries over to a camera bound later. After binding, the camera's
 * Camera2 id and sensor rotation are written to settings, and any exception goes to onError.
 */
package de.norlevo.octocam.server.service

import android.content.Context
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.Camera
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import de.norlevo.octocam.repository.OctoCamSettingsRepository
import timber.log.Timber

/**
 * Binds the use cases with CameraX to the camera that settings.cameraId picks. The context is
 * first used in updateCamera, so this can be built before the service is created.
 */
class CameraManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val onError: (Exception) -> Unit,
) {

    /**
     * Has at most one source, the torch state of the current camera, because updateCamera removes
     * the old source before adding a new one.
     */
    private val mutableLightState = MediatorLiveData<Boolean>()
    private var camera: Camera? = null
    /** The asked torch state, also applied to a camera bound later. */
    private var lightOn = false

    /**
     * The torch state of the bound camera.
     */
    val liveLightState: LiveData<Boolean> = mutableLightState

    fun updateCamera(previewUseCase: Preview?, analyzeUseCase: ImageAnalysis?) {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // CameraX binding has to happen on the main thread, so the listener runs on the main
        // executor once the provider future completes.
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                provider.unbindAll()
                // Without this, the previous camera's torch state would keep writing into
                // liveLightState.
                camera?.let { mutableLightState.removeSource(it.cameraInfo.torchState) }
                camera = null
                val useCases = listOfNotNull(previewUseCase, analyzeUseCase)
                // With neither use case given, everything stays unbound and camera stays null;
                // liveLightState keeps its last value.
                if (useCases.isEmpty()) return@addListener

                val settings = OctoCamSettingsRepository.value
                // cameraId is a list index. 0 picks the first available camera, and an index past
                // the end throws, which is caught below and passed to onError.
                val cameraInfo = provider.availableCameraInfos[settings.cameraId]
                val bound = provider.bindToLifecycle(lifecycleOwner, cameraInfo.cameraSelector, *useCases.toTypedArray())
                camera = bound
                mutableLightState.addSource(bound.cameraInfo.torchState) { mutableLightState.value = it == TorchState.ON }
                // Reapplies a torch request that was made before this camera was bound.
                if (lightOn) bound.cameraControl.enableTorch(true)
                // Records the hardware id and rotation of the camera that was actually bound.
                OctoCamSettingsRepository.update {
                    it.copy(
                        hardwareCameraId = Camera2CameraInfo.from(cameraInfo).cameraId,
                        sensorRotationDegrees = cameraInfo.sensorRotationDegrees
                    )
                }
            } catch (e: Exception) {
                Timber.e(e, "Unable to bind camera")
                onError(e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Stored even when no camera is bound, so the next successful updateCamera applies it; a bound
     * camera switches at once.
     */
    fun setLightState(on: Boolean) {
        lightOn = on
        camera?.cameraControl?.enableTorch(on)
    }
}
