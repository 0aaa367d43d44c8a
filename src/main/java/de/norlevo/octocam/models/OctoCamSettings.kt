/*
 * Holds the service's streaming, camera, power and discovery settings, with a default for every
 * field.
 */
package de.norlevo.octocam.models

/**
 * Each instance built without a serviceName draws a new random suffix from 0 to 0xfff in unpadded
 * lowercase hex, so 255 gives octocam-ff.
 */
data class OctoCamSettings(
    val streamResolution: Resolution = Resolution.Medium,
    val maxConnections: Int = 10,
    val cameraId: Int = 0,
    val sensorRotationDegrees: Int = 0,
    val hardwareCameraId: String? = null,
    val targetFps: Int = 15,
    val startAfterBoot: Boolean = false,
    val automaticLights: Boolean = false,
    val lowBatteryWarning: Boolean = false,
    val batteryReminder: Boolean = false,
    val useWebP: Boolean = false,
    val statsForNerds: Boolean = false,
    val lastImageWidth: Int = 3,
    val lastImageHeight: Int = 4,
    val serviceName: String = "octocam-${(0..0xfff).random().toString(16)}",
    val hostname: String? = null,
)
