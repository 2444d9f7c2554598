/*
 * Keeps the history of process events for one channel and pushes each published or retired event
 * to every registered session that has that channel. publish and retire update the history and
 * then broadcast. sendHistory replays the remaining events to one session. Sessions live in the
 * shared WebSocketSessions registry, which subscribe and unsubscribe edit.
 */
package io.ralraro.studio.internal.core.studio.process

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ralraro.studio.internal.core.studio.SessionSpecific
import io.ralraro.studio.internal.core.studio.WebSocketSessions
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentLinkedDeque

class EventBroadcaster(private val channel: String) {
    /**
     * Holds only events not yet retired, in the order they were published.
     */
    private val events = ConcurrentLinkedDeque<ProcEvent>()

    fun publish(event: ProcEvent) {
        events += event
        broadcast(event)
    }

    fun sendHistory(session: DefaultWebSocketServerSession) {
        for (each in events) {
            // Sends are launched in the session's scope and not awaited, so this returns before
            // any frame goes out.
            session.launch { session.send(Frame.Text(Json.encodeToString(ProcEvent.serializer(), each))) }
        }
    }

    fun retire(event: ProcEvent) {
        // Events without an id are retired by type, the others by id
        if (event.id.isNullOrEmpty()) {
            events.removeIf { it.type == event.type }
        } else {
            events.removeIf { it.id == event.id }
        }
        // The retiring event itself is broadcast, so clients also learn of the removal.
        broadcast(event)
    }

    private fun broadcast(event: ProcEvent) {
        for (sessionSpecific in WebSocketSessions.processSessions) {
            val session = sessionSpecific.valueFor(channel) ?: continue
            session.sendTo(event)
        }
    }

    fun subscribe(sessionId: String, session: DefaultWebSocketServerSession) {
        WebSocketSessions.processSessions.add(SessionSpecific(sessionId, session))
    }

    fun unsubscribe(sessionId: String, session: DefaultWebSocketServerSession) {
        WebSocketSessions.processSessions.remove(SessionSpecific(sessionId, session))
    }

    private fun DefaultWebSocketSession.sendTo(event: ProcEvent) {
        launch { send(Frame.Text(Json.encodeToString(ProcEvent.serializer(), event))) }
    }
}
