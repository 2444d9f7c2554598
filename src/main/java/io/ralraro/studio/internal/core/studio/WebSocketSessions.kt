/*
 * Keeps two process-wide concurrent sets of WebSocket sessions, those of the process stream and
 * those of the proxy stream, each tagged with the session id it belongs to.
 */
package io.ralraro.studio.internal.core.studio

import io.ktor.util.collections.ConcurrentSet
import io.ktor.websocket.DefaultWebSocketSession

object WebSocketSessions {
    val processSessions: MutableSet<SessionSpecific<DefaultWebSocketSession?>> = ConcurrentSet()
    val proxySessions: MutableSet<SessionSpecific<DefaultWebSocketSession?>> = ConcurrentSet()
}
