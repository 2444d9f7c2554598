/*
 * Kinds of server-sent event: DATA carries a payload, END closes a run or a mock.
 */
package io.ralraro.studio.internal.core.studio.events

enum class EventType(val value: String) {
    DATA("data"),
    END("end");

    override fun toString() = value
}
