/*
 * Carries a studio's server-sent events, each tagged with the session it is for, to every open
 * stream. An END event also retires the process event of the same id from the broadcaster.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.studio.internal.core.studio.SessionSpecific
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.process.EventBroadcaster
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class SseService(private val broadcaster: EventBroadcaster) {
    private val flow = MutableSharedFlow<SessionSpecific<SseEvent>>(extraBufferCapacity = 256)

    fun events(): SharedFlow<SessionSpecific<SseEvent>> = flow.asSharedFlow()

    suspend fun send(sessionId: String, event: SseEvent) {
        flow.emit(SessionSpecific(sessionId, event))
        if (event.event == EventType.END) broadcaster.retire(ProcEvent(id = event.id, remove = true))
    }
}
