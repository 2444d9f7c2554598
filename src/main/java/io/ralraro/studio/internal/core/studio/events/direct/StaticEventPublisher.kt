/*
 * An EventPublisher that discards every event and whose close has no effect; sessionId just
 * returns the constructor's sessionKey.
 */
package io.ralraro.studio.internal.core.studio.events.direct

import io.ralraro.studio.internal.core.studio.events.SseEvent
import io.ralraro.studio.internal.core.studio.config.EventPublisher

class StaticEventPublisher(override val sessionKey: String) : EventPublisher {
    val sessionId: String
        get() = sessionKey

    override fun publish(event: SseEvent) {
        // Intentionally does nothing
    }

    override fun close() {
        // Intentionally does nothing
    }
}
