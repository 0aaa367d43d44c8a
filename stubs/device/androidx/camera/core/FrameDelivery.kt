// Part of the camera device stand-in (see de/norlevo/octocam/stubs/FakeCamera.kt): hands a frame to an
// ImageAnalysis the way CameraX's image reader does, through its own analyzer dispatch.
package androidx.camera.core

import android.media.Image

/**
 * Returns false, and leaves the image to the caller, while the analysis is not attached to a camera.
 */
fun ImageAnalysis.deliverFrame(image: Image): Boolean {
    val analyzer = mImageAnalysisAbstractAnalyzer
    if (!analyzer.mIsAttached) return false
    analyzer.analyzeImage(AndroidImageProxy(image))
    return true
}
