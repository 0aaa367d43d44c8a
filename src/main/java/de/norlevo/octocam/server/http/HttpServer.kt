/*
 * Accepts TCP connections on a fixed port, lets an HttpRequestReader parse each one, and turns the
 * parsed request into a connection object that writes the reply. Only stream and snapshot
 * connections are kept in a locked list. Each add or remove reports the new size through
 * onConnectionCountChanged. stop closes the server socket, which ends the accept loop, then closes
 * the tracked connections and shuts down the shared executor.
 */
package de.norlevo.octocam.server.http

import de.norlevo.octocam.repository.OctoCamSettingsRepository
import de.norlevo.octocam.server.service.MainServiceBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors

/**
 * Serves the MJPEG stream on `/`, a snapshot on `/?snapshot` and 404 elsewhere. Stream and snapshot
 * connections are counted; past maxConnections a new one is answered 503.
 */
class HttpServer(
    binder: MainServiceBinder,
    private val onConnectionCountChanged: (Int) -> Unit,
) {

    companion object {
        private const val PORT = 5501
    }

    val port = PORT
    // HttpConnection.sendResponse waits for a second task on the same executor
    private val executor = Executors.newCachedThreadPool()
    /**
     * Created unbound, so that reuseAddress can be set in start before bind; the option has no
     * effect once the socket is bound.
     */
    private val serverSocket = ServerSocket()
    private val connections = mutableListOf<HttpConnection>()
    val connectionCount get() = synchronized(connections) { connections.size }

    fun start(scope: CoroutineScope) {
        // Lets a restarted server bind the port again while sockets from an earlier run are still
        // in TIME_WAIT.
        serverSocket.reuseAddress = true
        serverSocket.bind(InetSocketAddress(port))
        Timber.i("Listening on port $port")
        scope.launch(Dispatchers.IO) {
            // The loop only ends through the break below, which runs when accept throws after stop
            // closes the socket.
            while (!serverSocket.isClosed) {
                val socket = try {
                    serverSocket.accept()
                } catch (e: Exception) {
                    Timber.i("Server socket closed: ${e.message}")
                    break
                }
                HttpRequestReader(socket, executor) { handleRequest(socket, it) }
            }
        }
    }

    fun stop() {
        serverSocket.close()
        // Closes from a copy taken under the lock, so the list can change while connections close
        // without disturbing this iteration.
        synchronized(connections) { connections.toList() }.forEach { it.close() }
        executor.shutdown()
    }

    private fun handleRequest(socket: Socket, request: HttpRequest) {
        // The limit is read on every request, so a changed setting applies to the next connection.
        // With a limit of 2 and two counted connections, the third gets 503; INFINITE
        // (Int.MAX_VALUE) is never reached.
        val maxConnections = OctoCamSettingsRepository.value.maxConnections
        val connection = when {
            // The query is not part of path, so "/?snapshot" still matches "/"; any other path is
            // answered 404.
            request.path != "/" -> ResourceNotFoundHttpConnection(request, socket, executor)
            // Busy replies are never added to connections and get an empty close callback, so they
            // never change the count.
            connectionCount >= maxConnections -> ServerBusyHttpConnection(socket, executor, maxConnections) {}
            else -> {
                // lateinit lets onClose refer to the connection it is then passed to, because the
                // callback must exist before the connection can be built.
                lateinit var counted: HttpConnection
                val onClose = { changeConnections { remove(counted) } }
                counted = if ("snapshot" in request.query) {
                    SnapshotHttpConnection(request, socket, executor, onClose)
                } else {
                    StreamHttpConnection(request, socket, executor, onClose)
                }
                changeConnections { add(counted) }
                counted
            }
        }
        connection.sendResponse()
    }

    /**
     * Runs the change and reads the size under one lock, so the reported count matches that
     * change. The callback runs after the lock is released.
     */
    private fun changeConnections(change: MutableList<HttpConnection>.() -> Unit) {
        val count = synchronized(connections) {
            connections.change()
            connections.size
        }
        onConnectionCountChanged(count)
    }
}
