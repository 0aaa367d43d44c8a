// Part of the camera device stand-in (see de/norlevo/octocam/stubs/FakeCamera.kt): lists the use cases
// that CameraX has bound to an active camera, as a real camera's session would see them.
package androidx.camera.lifecycle

import androidx.camera.core.UseCase

fun activeBoundUseCases(): List<UseCase> =
    LifecycleCameraRepository.getInstance().lifecycleCameras.filter { it.isActive }.flatMap { it.useCases }
