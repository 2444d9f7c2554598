/*
 * Gets the session id of the current HTTP call or WebSocket from StudioModule, then fetches that
 * session's services or Session from SessionRegistry. Each helper throws when no session is
 * registered under the id.
 */
package io.ralraro.studio.internal.core.studio.session

import io.ktor.server.application.ApplicationCall
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.studio.internal.core.studio.sessionIdOf
import io.ralraro.studio.internal.core.studio.StudioServices

fun PipelineContext<Unit, ApplicationCall>.getRouteServices(): StudioServices =
    SessionRegistry.getServices(context.sessionIdOf())

fun DefaultWebSocketServerSession.getWebSocketServices(): StudioServices =
    SessionRegistry.getServices(call.sessionIdOf())

fun PipelineContext<Unit, ApplicationCall>.getRouteSession(): Session =
    SessionRegistry.getSession(context.sessionIdOf())
