/*
 * Runs the camera service and talks raw HTTP to its port to check snapshots, the multipart stream,
 * resolution changes, frame delivery to slow sinks and error pages. Each blocking socket read runs
 * on the AppTest pool through inBackground and is awaited with await, which keeps idling the main
 * looper while the read waits. Responses are parsed by the small stream helpers below: a status
 * line, headers up to a blank line, then a body of known length or one read to the end. Frames are
 * checked by decoding the JPEG and comparing its centre pixel with the colour the camera was set
 * to show.
 */
package de.norlevo.octocam.server

import android.graphics.Color
import android.graphics.Bitmap
import de.norlevo.octocam.AppTest
import de.norlevo.octocam.server.camera.ImageMediator
import de.norlevo.octocam.server.camera.ImageSink
import de.norlevo.octocam.stubs.FakeCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import javax.imageio.ImageIO
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class HttpServerTest : AppTest() {

    /**
     * Reads one byte at a time up to '\n' and trims the result, so the '\r' of CRLF is dropped; at
     * end of stream it returns what was read so far, which is the empty string once the socket is
     * drained.
     */
    private fun InputStream.readLine(): String {
        val line = StringBuilder()
        while (true) {
            val c = read()
            if (c == -1 || c == '\n'.code) return line.toString().trim()
            line.append(c.toChar())
        }
    }

    /** Header lines up to the blank one, names in upper case. */
    private fun InputStream.readHeaders() = generateSequence { readLine().takeIf { it.isNotEmpty() } }
        .associate { it.substringBefore(':').uppercase() to it.substringAfter(':').trim() }

    /**
     * Fills exactly count bytes, looping because one read may return fewer than asked, as when a
     * large JPEG arrives in several chunks.
     */
    private fun InputStream.readBytes(count: Int) = ByteArray(count).also { var read = 0; while (read < count) read += read(it, read, count - read) }

    /**
     * Reads one multipart part: the boundary line, the part headers, then CONTENT-LENGTH bytes of
     * JPEG. The trailing readLine consumes the CRLF after the body, so the next call starts at the
     * next boundary.
     */
    private fun InputStream.readPart(boundary: String) = await(inBackground {
        assertEquals("--$boundary", readLine())
        val partHeaders = readHeaders()
        assertEquals("image/jpeg", partHeaders["CONTENT-TYPE"])
        readBytes(partHeaders["CONTENT-LENGTH"]!!.toInt()).also { readLine() }
    })

    private fun snapshot() = await(inBackground {
        // The no-argument readBytes is the standard library one and reads until the server closes
        // the socket, so this returns only once the snapshot response has ended the connection.
        connect("GET /?snapshot HTTP/1.1\r\n\r\n").getInputStream().let { Triple(it.readLine(), it.readHeaders(), it.readBytes()) }
    })

    private fun sizeOf(jpeg: ByteArray) = ImageIO.read(ByteArrayInputStream(jpeg)).let { it.width to it.height }

    private fun assertShows(color: Int, jpeg: ByteArray) {
        val image = ImageIO.read(ByteArrayInputStream(jpeg))
        // Samples only the centre pixel, and each of red, green and blue (shifts 16, 8, 0) may be
        // off by up to 23 because JPEG is lossy. For RED, a red channel of 232 or more passes, and
        // green and blue must each be 23 or less.
        val pixel = image.getRGB(image.width / 2, image.height / 2)
        for (shift in listOf(16, 8, 0)) {
            assertTrue("pixel ${Integer.toHexString(pixel)} is not ${Integer.toHexString(color)}", abs((pixel shr shift and 0xff) - (color shr shift and 0xff)) < 24)
        }
    }

    @Test
    fun snapshotAnswersOneJpegOfTheNextFrame() {
        FakeCamera.picture = FakeCamera.solidPicture(Color.RED)
        startService()
        val (status, headers, body) = snapshot()
        assertEquals("HTTP/1.1 200 OK", status)
        assertEquals("image/jpeg", headers["CONTENT-TYPE"])
        // The body is read to end of stream, so the server must send exactly the declared length
        // and nothing after the JPEG.
        assertEquals(headers["CONTENT-LENGTH"]!!.toInt(), body.size)
        assertShows(Color.RED, body)
    }

    @Test
    fun streamSendsAJpegPartPerFrameAndCountsTheClient() {
        FakeCamera.picture = FakeCamera.solidPicture(Color.BLUE)
        val (_, binder) = startService()
        val socket = connect()
        val input = socket.getInputStream()
        assertEquals("HTTP/1.1 200 OK", await(inBackground { input.readLine() }))
        val contentType = await(inBackground { input.readHeaders() })["CONTENT-TYPE"]!!
        assertTrue(contentType.startsWith("multipart/x-mixed-replace; boundary="))
        // The service state must count this open stream as one connection.
        idleUntil("one connection") { binder.serviceState.value?.connectionCount == 1 }
        val readPart = { input.readPart(contentType.substringAfter("boundary=")) }
        assertShows(Color.BLUE, readPart())
        FakeCamera.picture = FakeCamera.solidPicture(Color.GREEN)
        // Parts encoded before the change may still be on their way
        readPart()
        // Two parts are discarded before the check, so the stream must show the new picture by the
        // third part after the change.
        readPart()
        assertShows(Color.GREEN, readPart())
        socket.close()
        idleUntil("the connection to close") { binder.serviceState.value?.connectionCount == 0 }

        // The analysis is unbound without clients and bound again for the next one
        FakeCamera.picture = FakeCamera.solidPicture(Color.YELLOW)
        // A yellow snapshot proves that frames flow again after the connection count dropped to
        // zero.
        assertShows(Color.YELLOW, snapshot().third)
    }

    @Test
    fun steppingTheResolutionRebindsTheRunningCamera() {
        startService()
        val input = connect().getInputStream()
        // Skips the status line and keeps only the boundary value from the Content-Type header.
        val boundary = await(inBackground { input.readLine(); input.readHeaders()["CONTENT-TYPE"]!!.substringAfter("boundary=") })
        // The starting resolution must give 640 by 480 frames.
        assertEquals(640 to 480, sizeOf(input.readPart(boundary)))
        // Stepping the resolution once must move the open stream to 1280 by 960 frames without
        // reconnecting.
        settings { it.copy(streamResolution = it.streamResolution.getNext()) }
        // Parts encoded before the rebind may still be on their way
        assertTrue(generateSequence { sizeOf(input.readPart(boundary)) }.take(20).any { it == 1280 to 960 })
    }

    @Test
    fun aSinkThatCopiesLateStillGetsTheFrameItWaitedFor() {
        FakeCamera.picture = FakeCamera.solidPicture(Color.RED)
        startService()
        val input = connect().getInputStream()
        val boundary = await(inBackground { input.readLine(); input.readHeaders()["CONTENT-TYPE"]!!.substringAfter("boundary=") })
        assertShows(Color.RED, input.readPart(boundary))
        // The latch blocks the sink's only executor thread, so whatever the mediator hands to that
        // executor waits in its queue.
        val gate = CountDownLatch(1)
        val late = object : ImageSink {
            override val byteBuffer = ByteArrayOutputStream()
            override val imageExecutor = Executors.newFixedThreadPool(1) as ThreadPoolExecutor
            val received = CompletableFuture<ByteArray>()
            override fun onByteBufferUpdated(format: Bitmap.CompressFormat) { received.complete(byteBuffer.toByteArray()) }
        }
        late.imageExecutor.submit { gate.await() }
        // The sink asks for the next frame while the picture is still red.
        ImageMediator.registerForNextImage(late)
        // A non-empty queue means the mediator has submitted the sink's job, which cannot run
        // until the gate opens.
        idleUntil("a red frame for the late sink") { late.imageExecutor.queue.isNotEmpty() }
        // The stream goes on to blue frames before the late sink copies its red one
        FakeCamera.picture = FakeCamera.solidPicture(Color.BLUE)
        // Reads up to 100 parts until one decodes as blue, which shows the mediator moved on to
        // newer frames while the late sink was blocked; runCatching turns a failed colour check
        // into a skip.
        generateSequence { input.readPart(boundary) }.take(100).first { runCatching { assertShows(Color.BLUE, it) }.isSuccess }
        gate.countDown()
        // Once released, the sink must still receive the red frame it registered for and not the
        // blue one the camera now shows.
        assertShows(Color.RED, late.received.get())
    }

    @Test
    fun otherPathsFullServerAndUnreadableRequestsGetErrorPages() {
        startService()
        // With one connection allowed, the open stream below fills the server.
        settings { it.copy(maxConnections = 1) }
        // %3C and %3E decode to < and >, and the error page must echo the path with them
        // HTML-escaped.
        val notFound = await(inBackground { connect("GET /a%3Cb%3E HTTP/1.1\r\n\r\n").getInputStream().readBytes().decodeToString() })
        assertTrue(notFound, notFound.startsWith("HTTP/1.1 404 Not Found"))
        assertTrue(notFound, notFound.contains("<b>/a&lt;b&gt;</b>"))

        val stream = connect()
        // Waiting for the status line makes sure the server has taken this connection before the
        // second one arrives.
        await(inBackground { stream.getInputStream().readLine() })
        // The extra client is refused with 503 instead of being queued.
        val busy = await(inBackground { connect().getInputStream().readBytes().decodeToString() })
        assertTrue(busy, busy.startsWith("HTTP/1.1 503 Service Unavailable"))
        stream.close()

        // A request line the server cannot parse is answered with 500.
        val error = await(inBackground { connect("BROKEN\r\n\r\n").getInputStream().readBytes().decodeToString() })
        assertTrue(error, error.startsWith("HTTP/1.1 500 Internal Server Error"))
    }
}
