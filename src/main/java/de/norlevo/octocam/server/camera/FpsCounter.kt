/*
 * Estimates frame rate from the gaps between recordFrame calls within a sliding three-second
 * window, and logs it at most every five seconds. throttle then sleeps the caller toward a target
 * rate, so a frame is recorded before throttling, as ImageMediator does.
 */
package de.norlevo.octocam.server.camera

import de.norlevo.octocam.logging.TaggedTree

class FpsCounter(tag: String) {

    private var lastFpsLog = 0L
    private val frameTimes = mutableListOf<Pair<Long, Long>>()
    private var lastFrame: Long? = null
    /**
     * Inverse of the mean gap, e.g. gaps of 40 and 60 ms average 50 ms, giving 20 fps.
     */
    val fps get() = if (frameTimes.isEmpty()) 0f else 1000 / (frameTimes.sumOf { it.second }.toFloat() / frameTimes.size)
    private val timber = TaggedTree("FpsCounter[$tag]")

    fun recordFrame() {
        val now = System.currentTimeMillis()

        // Measure frame time
        lastFrame?.let {
            // Each entry pairs a timestamp with the gap since the previous frame, and the very
            // first call records no gap.
            frameTimes += now to now - it

            // Cleanup old frame times
            frameTimes.removeAll { (t, _) -> t < now - FPS_HISTORY_THRESHOLD }
        }

        // Update fps
        lastFrame = System.currentTimeMillis()
        fps.takeIf { it > 0f }?.let {
            if (lastFpsLog < now - FPS_LOG_INTERVAL) {
                lastFpsLog = now
                timber.i("FPS: %.2f", fps)
            }
        }
    }

    fun throttle(targetFrameRate: Int) {
        // With no gaps recorded this divides zero by zero, giving NaN, so the comparison below
        // fails and nothing sleeps.
        val averageFrameTime = frameTimes.sumOf { it.second }.toFloat() / frameTimes.size.toFloat()
        // Integer frame budget minus the average gap, doubled, e.g. target 10 fps with a 60 ms
        // average gives (100 - 60) * 2 = 80 ms.
        val sleepTime = ((1000 / targetFrameRate) - averageFrameTime) * 2f
        if (sleepTime > 0) Thread.sleep(sleepTime.toLong())
    }

    companion object {
        private const val FPS_HISTORY_THRESHOLD = 1000 * 3
        private const val FPS_LOG_INTERVAL = 1000 * 5
    }
}
