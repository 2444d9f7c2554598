/*
 * Reads the RalraroSession cookie of a call; requireSession fails when the call has none.
 */
package io.ralraro.studio.internal.core.studio.session

import io.ktor.server.application.ApplicationCall
import io.ktor.server.sessions.get
import io.ktor.server.sessions.sessions
import io.ralraro.studio.internal.core.studio.dto.RalraroSession

object SessionAccessor {
    fun findSession(call: ApplicationCall): RalraroSession? = call.sessions.get<RalraroSession>()

    fun requireSession(call: ApplicationCall): RalraroSession =
        findSession(call) ?: throw IllegalStateException("Session not found")
}
