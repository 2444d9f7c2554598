/*
 * One server-sent event; toString gives its text on the wire, one data line per payload line and a
 * blank line at the end.
 */
package io.ralraro.studio.internal.core.studio.events

data class SseEvent(val id: String, val event: EventType, val data: String) {
    override fun toString(): String = buildString {
        append("id: ").append(id).append('\n')
        append("event: ").append(event.value).append('\n')
        data.lines().forEach { append("data: ").append(it).append('\n') }
        append('\n')
    }
}
