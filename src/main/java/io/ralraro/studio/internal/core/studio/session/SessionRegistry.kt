/*
 * Keeps the sessions in a concurrent map keyed by session id and applies keep-alive, timeout
 * changes and shutdown to each of them. Sessions are added by createSession or ensureLocalSession.
 * They leave through removeExpired or deleteSession, and both go through closeSession. Lookups of
 * an unknown id throw.
 */
package io.ralraro.studio.internal.core.studio.session

import io.ralraro.studio.internal.core.studio.StudioServices
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.SseEvent
import io.ralraro.studio.internal.core.studio.config.MockServerManager
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object SessionRegistry {
    private val sessions = ConcurrentHashMap<String, SessionDetails>()

    private const val defaultTimeout = 0L

    fun createSession(sessionId: String, displayName: String, userIdentifier: String) {
        val services = StudioServices(sessionId)
        // Replaces any session already stored under the same id without closing that session's
        // services.
        sessions[sessionId] = SessionDetails(sessionId, displayName, userIdentifier, services)
    }

    fun getServices(sessionId: String): StudioServices =
        sessions[sessionId]?.services ?: throw Exception("Session not found")

    suspend fun sendKeepAlive() {
        // Sends each session one keep-alive event, with a fresh random id, through that session's
        // own SSE service.
        sessions.values.forEach { details ->
            val event = SseEvent(
                id = UUID.randomUUID().toString(),
                event = EventType.DATA,
                data = ": keep-alive"
            )
            details.services.sseService.send(details.sessionId, event)
        }
    }

    fun closeAll() {
        sessions.values.forEach { details -> details.services.close() }
        // The shared services are closed after the services of every session.
        StudioServices.sharedSpecificationStore.close()
    }

    fun getSession(sessionId: String): Session =
        sessions[sessionId] ?: throw Exception("Session not found")

    fun ensureLocalSession(sessionId: String) {
        // isAvailable is true only when the id is not yet registered, so an existing session is
        // left untouched.
        if (isAvailable(sessionId)) {
            val services = StudioServices(sessionId)
            // A local session gets an empty display name and the fixed local user id.
            sessions[sessionId] = SessionDetails(sessionId, "", SessionDefaults.localUserId, services)
        }
    }

    fun isAvailable(sessionId: String) = sessions[sessionId] == null

    fun broadcastTimeout(timeout: Long) {
        sessions.values.forEach { details -> sendTimeout(details, timeout) }
    }

    fun updateServiceTimeouts(timeout: Long) {
        sessions.values.forEach { details -> details.services.proxyController.stopIfIdle(timeout) }
    }

    // Sessions are collected first and closed afterwards, so the map is not changed while it is filtered
    fun removeExpired(timeout: Long) {
        sessions.filter { it.value.isExpired(timeout) }.forEach { (id, details) -> closeSession(details, id) }
    }

    // Resets the timeouts, releases the session's services and forgets the session
    private fun closeSession(details: SessionDetails, sessionId: String) {
        sendTimeout(details, defaultTimeout)
        details.services.proxyController.stopIfIdle(defaultTimeout)
        details.services.close()
        details.services.specificationStore.removeSession(sessionId)
        sessions.remove(sessionId)
    }

    /**
     * Builds a new MockServerManager on each call and passes the timeout to stopMocksFor. Both
     * broadcastTimeout and closeSession use it.
     */
    private fun sendTimeout(details: SessionDetails, timeout: Long) {
        val manager = MockServerManager(details.services, details.sessionId)
        manager.stopMocksFor(timeout)
    }

    fun deleteSession(sessionId: String) {
        val details = sessions[sessionId] ?: throw Exception("Session not found: $sessionId")
        closeSession(details, sessionId)
    }
}
