/*
 * Exposes HTTP endpoints that start, stop and report on a proxy tied to the caller's session
 * workspace. Start builds a ProxyConfig from the request body and the workspace directory, which
 * is resolved from baseDir and the session's workspace key. It then hands that config to the
 * session services' proxy manager. Stop and status use the same manager, so they act on whatever
 * proxy start launched.
 */
package io.ralraro.studio.internal.core.studio.auth

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ralraro.studio.internal.core.studio.common.orDefault
import io.ralraro.studio.internal.core.studio.dto.ProxyGenerated
import io.ralraro.studio.internal.core.studio.session.getRouteServices
import io.ralraro.studio.internal.core.studio.session.getRouteSession
import io.ralraro.studio.internal.core.studio.util.ResolveStrategy
import java.io.File

fun Route.registerRoutes(baseDir: File, resolveStrategy: ResolveStrategy) {
    post("/start") {
        // The body must be a flat JSON object with string values.
        val parameters = call.receive<Map<String, String>>()

        val proxyConfig = ProxyConfig.create(
            parameters,
            resolveStrategy.resolve(baseDir, getRouteSession().userIdentifier)
        ).getOrElse {
            // If the parameters are rejected, the endpoint answers 400 with the factory's message
            // and returns before any proxy starts.
            call.response.status(HttpStatusCode.BadRequest)
            return@post call.respond(mapOf("message" to it.message))
        }

        val started = getRouteServices().proxyController.start(proxyConfig)
        started.getOrElse {
            // When the manager refuses to start, the endpoint answers 409 Conflict with the
            // manager's error message.
            call.response.status(HttpStatusCode.Conflict)
            return@post call.respond(mapOf("message" to it.message))
        }

        call.response.status(HttpStatusCode.OK)
        // The message text applies orDefault to the host, but the host field carries the
        // configured value unchanged.
        call.respond(
            mapOf(
                "message" to "Proxy started on ${proxyConfig.host.orDefault()}:${proxyConfig.port}",
                "host" to proxyConfig.host,
                "port" to proxyConfig.port.toString(),
                "targetBaseURL" to proxyConfig.targetBaseURL,
            )
        )
    }

    post("/stop") {
        // A false result means no proxy was running.
        if (!getRouteServices().proxyController.stop()) {
            call.response.status(HttpStatusCode.BadRequest)
            return@post call.respond(mapOf("message" to "No proxy running"))
        }

        // The stopped proxy leaves its recorded spec in the resolved workspace directory
        val targetFile = resolveStrategy.resolve(baseDir, getRouteSession().userIdentifier).resolve("proxy_generated.yaml")
        call.respond(ProxyGenerated(targetFile))
    }

    get("/status") {
        val status = getRouteServices().proxyController.toMap()
        // A null status means no proxy, and running is sent as the string "false".
        if (status == null) {
            call.response.status(HttpStatusCode.OK)
            return@get call.respond(mapOf("running" to "false"))
        }

        call.response.status(HttpStatusCode.OK)
        // Map plus lets entries from status override the running key if status also contains one.
        call.respond(mapOf("running" to "true") + status)
    }
}
