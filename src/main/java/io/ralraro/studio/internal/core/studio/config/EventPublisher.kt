/*
 * Contract for publishing SSE events under a session key and closing.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.studio.internal.core.studio.events.SseEvent

interface EventPublisher {
    fun publish(event: SseEvent)
    fun close()
    val sessionKey: String
}
