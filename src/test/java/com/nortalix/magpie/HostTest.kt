/*
 * Shared test base: a Robolectric host started before each test, a loopback HTTP server holding
 * files the test puts, and helpers to call channel methods, start downloads and read download
 * events. After each test the host runs until no work is pending before the server closes, so
 * downloads still in progress end against a live server.
 */
package com.nortalix.magpie

import com.nortalix.magpie.example.Answer
import com.nortalix.magpie.example.Host
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Serves files on a free loopback port; paths in [slow] go out at about 80 KB/s. */
class TestServer : AutoCloseable {
    private val files = HashMap<String, Pair<String, ByteArray>>()
    val slow = HashSet<String>()
    /**
     * Port 0 binds a free loopback port; the cached pool serves slow responses to parallel
     * downloads side by side.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            val file = files[exchange.requestURI.path]
            if (file == null) {
                // Unknown paths get 404 with no body.
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", file.first)
                exchange.sendResponseHeaders(200, file.second.size.toLong())
                // A client that hangs up mid-body makes a write throw; the catch lets close still
                // run.
                runCatching {
                    exchange.responseBody.use { out ->
                        for (chunk in file.second.asList().chunked(4096)) {
                            out.write(chunk.toByteArray())
                            out.flush()
                            // A 50 ms pause after each 4096-byte chunk gives the slow rate of
                            // about 80 KB/s.
                            if (exchange.requestURI.path in slow) Thread.sleep(50)
                        }
                    }
                }
            }
            exchange.close()
        }
        start()
    }

    fun put(path: String, type: String, bytes: ByteArray) {
        files[path] = type to bytes
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    lateinit var host: Host
    val server = TestServer()

    @Before
    fun startHost() {
        host = Host {}
        host.start()
    }

    @After
    fun stopServer() {
        host.runUntil(60) { !host.pendingWork() }
        server.close()
    }

    fun answer(channel: String, method: String, arguments: Map<String, Any?>? = null): Answer =
        host.await(host.call(channel, method, arguments))

    /** startDownload as the user would: the permission request answered yes. */
    fun startDownload(id: String, path: String, vararg more: Pair<String, Any?>): Answer {
        // Entries in more replace the defaults, as formatId post does in the post test.
        val answer = answer("downloads", "startDownload", mapOf("id" to id, "url" to server.url(path), "formatId" to "mp4",
            "outputType" to "video", "targetDir" to "Movies/Magpie") + more)
        // startDownload cannot answer while its permission request waits, so the request is
        // answered yes before waiting for the call.
        if (host.permissionRequest != null) host.answerPermission(true)
        return host.await(answer)
    }

    @Suppress("UNCHECKED_CAST")
    fun downloadEvents(id: String) = host.events.filter { it.first == "downloads" }
        .map { it.second as Map<String, Any?> }.filter { it["id"] == id }

    /**
     * Null when the id has no events.
     */
    fun lastStatus(id: String) = downloadEvents(id).lastOrNull()?.get("status")
}
