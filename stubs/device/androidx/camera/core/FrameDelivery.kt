// Part of the camera device stand-in (see de/norlevo/octocam/stubs/FakeCamera.kt): hands a frame to an
// ImageAnalysis the way CameraX's image reader does, through its own analyzer dispatch.
package androidx.camera.core

import android.media.Image

/**
 * Returns false, and leaves the image to the caller, while the analysis is not attached to a camera.
 * A frame that the analysis refuses because it was detached meanwhile is closed, as CameraX does.
 */
fun ImageAnalysis.deliverFrame(image: Image): Boolean {
    val analyzer = mImageAnalysisAbstractAnalyzer ?: return false
    if (!analyzer.mIsAttached) return false
    val proxy = AndroidImageProxy(image)
    val result = analyzer.analyzeImage(proxy)
    result.addListener({ if (runCatching { result.get() }.isFailure) proxy.close() }, Runnable::run)
    return true
}
