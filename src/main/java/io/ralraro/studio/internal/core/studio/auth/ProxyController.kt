/*
 * Runs a recording proxy, replacing any earlier one, keeps a history of the exchanges it forwards
 * and streams each one as JSON to WebSocket sessions that have a handle under this controller's
 * key. start checks the port, stops the earlier proxy, then builds the new one, so proxyRef and
 * config are filled in before start returns and a proxy that fails to build fails start. Starting
 * and each proxied exchange refresh lastUsed, which stopIfIdle compares against a timeout; stop
 * closes the proxy, retires its event and clears the history.
 */
package io.ralraro.studio.internal.core.studio.auth

import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.proxy.Proxy
import io.ralraro.studio.internal.core.studio.WebSocketSessions
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.RequestData
import io.ralraro.studio.internal.core.studio.process.EventBroadcaster
import io.ralraro.studio.internal.core.studio.process.Mode
import io.ralraro.studio.internal.core.studio.session.watch.isExpired
import java.net.ServerSocket
import java.util.Date
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ProxyController(private val eventSink: EventBroadcaster, private val sessionKey: String) {

    private val proxyRef = AtomicReference<Proxy?>()
    /**
     * Set only by start and cleared by stop; while it is null, toMap returns null.
     */
    private var config: ProxyConfig? = null
    private var lastUsed: Date = Date()
    private val requests = ConcurrentLinkedDeque<RequestData>()

    /**
     * Replays the recorded history to a newly joined session, launching one send coroutine per
     * entry in that session's scope.
     */
    fun sendHistory(session: DefaultWebSocketSession) {
        requests.forEach { requestData ->
            session.launch {
                session.send(Frame.Text(Json.encodeToString(requestData)))
            }
        }
    }

    fun toMap(): Map<String, String>? {
        val currentConfig = config ?: return null
        return mapOf(
            "host" to currentConfig.host,
            "port" to currentConfig.port.toString(),
            "targetBaseURL" to currentConfig.targetBaseURL
        )
    }
    
    /**
     * Opens and immediately closes a server socket on the port; any exception, such as a bind
     * failure, counts as busy.
     */
    private fun isPortFree(port: Int): Boolean = try {
        ServerSocket(port).use { true }
    } catch (e: Exception) {
        false
    }

    fun start(config: ProxyConfig): Result<Unit> {
        // This runs before stop(), so asking to restart on the port the current proxy already
        // holds returns a failure here.
        if (!isPortFree(config.port)) {
            return Result.failure(IllegalStateException("Port ${config.port} is already in use"))
        }

        stop()
        lastUsed = Date()
        val proxy = try {
            Proxy(
                config.host,
                config.port,
                config.targetBaseURL,
                config.outputDir,
                null,
                config.timeoutInMilliseconds,
                config.filter
            ) { httpRequest, httpResponse ->
                onRequest(httpRequest, httpResponse)
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }
        // A proxy stored by a concurrent start in the meantime is closed, not left running.
        proxyRef.getAndSet(proxy)?.close()
        this.config = config

        // Published once the proxy is created and stored.
        eventSink.publish(ProcEvent(Mode.PROXY, config.targetBaseURL, null, false, config.host, config.port))
        return Result.success(Unit)
    }

    fun stop(): Boolean {
        // getAndSet lets only one caller obtain the running proxy, so close and retire run once
        // for each proxy.
        val current = proxyRef.getAndSet(null)
        val port = config?.port
        val target = config?.targetBaseURL
        // Config is cleared even when no proxy was running; the return value tells whether one was
        // actually closed.
        config = null
        if (current == null) return false

        current.close()
        eventSink.retire(ProcEvent(Mode.PROXY, target, null, true, null, port))

        requests.clear()
        return true
    }

    fun stopIfIdle(timeoutSeconds: Long) {
        if (proxyRef.get() == null) return
        if (isExpired(lastUsed, timeoutSeconds)) stop()
    }

    private fun onRequest(request: HttpRequest, response: HttpResponse) {
        lastUsed = Date()
        recordAndBroadcast(request.method, request.path, response.status)
    }

    /**
     * A null method or path is stored as an empty string; only sessions with a handle for
     * sessionKey receive the entry, and the rest are skipped.
     */
    private fun recordAndBroadcast(method: String?, path: String?, status: Int) {
        val data = RequestData(method ?: "", path ?: "", status)
        requests.add(data)
        WebSocketSessions.proxySessions.forEach { ws ->
            val handle = ws.valueFor(sessionKey) ?: return@forEach
            handle.launch { handle.send(Frame.Text(Json.encodeToString(data))) }
        }
    }
}
