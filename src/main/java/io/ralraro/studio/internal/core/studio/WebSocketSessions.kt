/*
 * Keeps two process-wide concurrent sets of WebSocket sessions, each tagged with the session id it
 * belongs to.
 */
package io.ralraro.studio.internal.core.studio

import io.ktor.util.collections.ConcurrentSet
import io.ktor.websocket.DefaultWebSocketSession

object WebSocketSessions {
    val sessions: Set<SessionSpecific<DefaultWebSocketSession?>> = ConcurrentSet()
    val activeSessions: Set<SessionSpecific<DefaultWebSocketSession?>> = ConcurrentSet()
}
