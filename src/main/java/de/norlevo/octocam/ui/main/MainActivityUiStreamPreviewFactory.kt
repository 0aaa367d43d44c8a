/*
 * Creates a PreviewView for a context, wires a new CameraX Preview to its surface provider, and
 * posts that Preview to the UI's mutablePreview.
 */
package de.norlevo.octocam.ui.main

import android.content.Context
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView

fun streamPreviewFactory(ui: MainActivityUi) = { context: Context ->
    val view = PreviewView(context)
    val mutablePreview = ui.mutablePreview
    val preview = Preview.Builder().build()
    preview.setSurfaceProvider(view.surfaceProvider)
    mutablePreview.postValue(preview)
    view
}
