/*
 * Pairs a value with one session id and returns it only for that id.
 */
package io.ralraro.studio.internal.core.studio

data class SessionSpecific<T>(private val sessionId: String, private val value: T) {
    fun valueFor(requestedId: String): T? {
        if (requestedId != sessionId) return null
        return value
    }
}
