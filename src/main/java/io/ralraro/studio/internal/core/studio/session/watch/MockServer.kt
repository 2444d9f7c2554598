/*
 * Sealed contract for session mock servers: reset, stop, address, expiry.
 */
package io.ralraro.studio.internal.core.studio.session.watch

sealed interface MockServer {
    fun reset()

    fun stop()

    fun getBootstrapServers(): String

    fun isExpired(timeoutSeconds: Long): Boolean
}
