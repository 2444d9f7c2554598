/*
 * Checks the recording proxy end to end. A start over HTTP forwards requests to a local stub
 * service. The forwarded traffic shows up on the proxy and process websockets, and a stop leaves a
 * generated spec in the workspace. The second test covers the refusals of start and stop. The last
 * test drives ProxyController directly, to show that idle time is not counted from before the
 * proxy started.
 */
package io.ralraro.studio

import com.sun.net.httpserver.HttpServer
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ralraro.studio.internal.core.studio.auth.ProxyConfig
import io.ralraro.studio.internal.core.studio.auth.ProxyController
import io.ralraro.studio.internal.core.studio.process.EventBroadcaster
import java.io.File
import java.nio.file.Files
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

class ProxyTest {
    @Test
    fun `a started proxy forwards traffic, streams it to the websockets and leaves a spec on stop`() {
        // The stub answers every /orders request with one JSON array, which the proxied answer
        // must match exactly.
        val service = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/orders") { exchange ->
                val body = """[{"id":1}]""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            studio { client, dir ->
                assertEquals("""{"running":"false"}""", client.get("$STUDIO/proxy/status").bodyAsText())
                val port = freePort()
                val start = client.postJson("$STUDIO/proxy/start", """{"targetBaseURL":"http://localhost:${service.address.port}","host":"localhost","port":"$port"}""")
                assertEquals(HttpStatusCode.OK, start.status)
                // The proxy starts in the background, so the request is retried every 100 ms until
                // it answers or 10 seconds pass.
                val answer = withTimeout(10_000) {
                    var body: String? = null
                    while (body == null) body = runCatching { URI("http://localhost:$port/orders").toURL().readText() }.getOrElse { delay(100); null }
                    body
                }
                assertEquals("""[{"id":1}]""", answer)
                // Once started, the status carries the proxy's port, quoted as a string.
                assertTrue(""""port":"$port"""" in client.get("$STUDIO/proxy/status").bodyAsText())
                client.webSocket("$STUDIO/proxy/ws") {
                    // The first frame on the proxy websocket must name the /orders request made
                    // above.
                    assertTrue("/orders" in (incoming.receive() as Frame.Text).readText())
                }
                client.webSocket("$STUDIO/process/ws") {
                    // The first frame on the process websocket must name the proxy's port.
                    assertTrue("$port" in (incoming.receive() as Frame.Text).readText())
                }
                val stopped = client.post("$STUDIO/proxy/stop").bodyAsText()
                // The stop answer is a ProxyGenerated, whose path is canonical, so it is compared
                // with the canonical file below.
                val spec = File(Regex(""""path":"([^"]+)"""").find(stopped)!!.groupValues[1])
                assertEquals(dir.resolve("proxy_generated.yaml").canonicalFile, spec)
                // The generated spec has to contain the path that passed through the proxy.
                assertTrue("/orders:" in spec.readText())
                assertEquals("""{"running":"false"}""", client.get("$STUDIO/proxy/status").bodyAsText())
            }
        } finally {
            service.stop(0)
        }
    }

    @Test
    fun `start refuses a missing target or a taken port and stop refuses when nothing runs`() = studio { client, _ ->
        assertEquals(HttpStatusCode.BadRequest, client.postJson("$STUDIO/proxy/start", """{"port":"1"}""").status)
        ServerSocket(0).use { taken ->
            val busy = client.postJson("$STUDIO/proxy/start", """{"targetBaseURL":"http://localhost:9","port":"${taken.localPort}"}""")
            // A taken port gives Conflict here, while the mock start answers BadRequest for the
            // same case.
            assertEquals(HttpStatusCode.Conflict, busy.status)
        }
        // A stop with no proxy running is refused.
        assertEquals(HttpStatusCode.BadRequest, client.post("$STUDIO/proxy/stop").status)
    }

    @Test
    fun `a proxy started after a long idle spell is not stopped as idle`() {
        val controller = ProxyController(EventBroadcaster("proxy"), "idle")
        // The sleep makes time pass between creating the controller and starting the proxy.
        Thread.sleep(1_100)
        // Nothing listens on port 9, and the test makes no request, so the target is never
        // reached; getOrThrow fails the test if the config is refused.
        controller.start(ProxyConfig.create(mapOf("targetBaseURL" to "http://localhost:9", "host" to "localhost"), Files.createTempDirectory("proxy").toFile()).getOrThrow())
        // The check runs right after start, so a proxy that counts idle time from its own start
        // must still be running.
        controller.stopIfIdle(1)
        // stop returning true shows the proxy had not already been stopped as idle.
        assertTrue(controller.stop())
    }
}
