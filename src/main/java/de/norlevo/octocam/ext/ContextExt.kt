/*
 * Checks whether each runtime permission the camera server needs has been granted to this context;
 * the list holds only CAMERA.
 */
package de.norlevo.octocam.ext

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * The runtime permissions the camera server needs.
 */
fun getRequiredPermissions() = arrayOf(Manifest.permission.CAMERA)

fun Context.allPermissionsGranted() = getRequiredPermissions().all {
    ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
}
