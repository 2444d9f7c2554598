/*
 * Streams server-sent events to the client: GET /sse opens a text writer and collects the shared
 * event bus, writing only events that resolve for the caller's session. Collection ends once the
 * handler coroutine is no longer active, and any write failure cancels that coroutine.
 */
package io.ralraro.studio.internal.core.studio.auth

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respondTextWriter
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.util.cio.ChannelWriteException
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.sessionIdOf
import io.ralraro.studio.internal.core.studio.session.getRouteServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.isActive

fun Route.registerSseRoute() {
    get("/sse") {
        call.respondTextWriter(contentType = ContentType.Text.EventStream, status = HttpStatusCode.OK) {
            // takeWhile checks isActive before each event, so after the cancel below, collection
            // stops at the next emission and the response closes.
            getRouteServices().sseService.events().takeWhile { this@get.isActive }.collect { sessionSpecific ->
                if(call.sessionIdOf().isEmpty()) return@collect

                // Only events addressed to the caller's session are written to the stream
                val event = sessionSpecific.valueFor(call.sessionIdOf())?: return@collect
                // write and flush run together so a dropped client surfaces here as a failure
                // instead of escaping the collector.
                runCatching {
                    write(event.toString())
                    flush()
                }.onFailure { e ->
                    when (e) {
                        is CancellationException, is ChannelWriteException -> logger.debug("SSE stream closed")
                        else -> {
                            logger.debug("Error writing to SSE stream:")
                            logger.debug(e)
                        }
                    }

                    // Every failure, expected or not, cancels the handler with its cause attached.
                    this@get.cancel("SSE stream closed", e)
                }
            }
        }
    }
}
