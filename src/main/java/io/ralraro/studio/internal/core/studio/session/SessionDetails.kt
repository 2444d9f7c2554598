/*
 * Holds one session's id, names and services. touch() refreshes the access time that isExpired
 * hands to Expiry to compare against a timeout.
 */
package io.ralraro.studio.internal.core.studio.session

import io.ralraro.studio.internal.core.studio.StudioServices
import io.ralraro.studio.internal.core.studio.session.watch.isExpired
import java.util.Date

internal data class SessionDetails(
    val sessionId: String,
    override val name: String,
    override val userIdentifier: String,
    val services: StudioServices,
) : Session {
    /**
     * Starts at the moment the session object is created.
     */
    var lastAccessed = Date()

    override fun touch() {
        lastAccessed = Date()
    }

    fun isExpired(timeout: Long) = isExpired(lastAccessed, timeout)
}
