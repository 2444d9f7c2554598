/*
 * Keeps two process-wide concurrent sets of WebSocket sessions, each tagged with the session id it
 * belongs to.
 */
package io.ralraro.studio.internal.core.studio

import io.ktor.util.collections.ConcurrentSet
import io.ktor.websocket.DefaultWebSocketSession

object WebSocketSessions {
    val sessions: MutableSet<SessionSpecific<DefaultWebSocketSession?>> = ConcurrentSet()
    val activeSessions: MutableSet<SessionSpecific<DefaultWebSocketSession?>> = ConcurrentSet()
}
