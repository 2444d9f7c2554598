/*
 * Holds the per-session state for one mock server: its config, event publisher, session id, and
 * atomic references to the server and its job.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.studio.internal.core.studio.session.watch.MockServer
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicReference

data class MockServerMetaInfo(
    val config: MockServerConfig,
    val sseEventPublisher: EventPublisher,
    val serverRef: AtomicReference<MockServer?>,
    val jobRef: AtomicReference<Job?>,
    val sessionId: String
) {
    fun isExpired(timeoutSeconds: Long): Boolean {
        // With no server stored, this returns false without consulting the clock.
        val server = serverRef.get() ?: return false
        return server.isExpired(timeoutSeconds)
    }
}
