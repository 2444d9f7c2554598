/*
 * Exposes POST endpoints that start and stop a mock server and fetch test data recorded for an
 * event, scoped to the caller's session. Each handler builds a MockServerManager from the route
 * services and the session id, then reads the JSON body. The start and stop handlers parse the
 * body as a string map into MockServerConfig, and a parsing failure becomes a 400 whose message
 * falls back to a default text. The event handler throws instead of responding when its path
 * parameter, body or matching data is missing.
 */
package io.ralraro.studio.internal.core.studio.auth

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.config.MockServerConfig
import io.ralraro.studio.internal.core.studio.config.MockServerManager
import io.ralraro.studio.internal.core.studio.dto.MockDataRequest
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.session.getRouteServices
import io.ralraro.studio.internal.core.studio.sessionIdOf
import kotlinx.coroutines.runBlocking
import kotlin.reflect.typeOf

/**
 * portRange may be null and is only passed on to MockServerConfig.fromMap for both start and stop.
 */
fun Route.registerMockRoutes(portRange: String?) {

    post("/start") {
        val manager = MockServerManager(getRouteServices(), call.sessionIdOf())
        // fromMap returns a Result, so bad configuration is handled in the fold, but a missing or
        // null body throws before parsing starts.
        MockServerConfig.fromMap(
            call.receiveNullable<Map<String, String>>() ?: throw CannotTransformContentToTypeException(
                typeOf<Map<String, String>>()
            ),
            portRange
        ).fold(
            onSuccess = { mockServerConfig ->
                // Starting the mock yields its own Result; failures become a 500 response
                runBlocking { manager.startMock(mockServerConfig) }.fold(
                    onSuccess = { result: MockStartResult ->
                        call.respond(HttpStatusCode.OK, result)
                    },
                    onFailure = { exception: Throwable ->
                        call.respond(HttpStatusCode.InternalServerError, MockStartResult.failure(exception.message ?: "Unknown error"))
                    }
                )
            },
            onFailure = { exception: Throwable ->
                call.respond(HttpStatusCode.BadRequest, MockStartResult.failure(exception.message ?: "Invalid configuration"))
            }
        )
    }

    post("/stop") {
        val manager = MockServerManager(getRouteServices(), call.sessionIdOf())
        MockServerConfig.fromMap(
            call.receiveNullable<Map<String, String>>() ?: throw CannotTransformContentToTypeException(
                typeOf<Map<String, String>>()
            ),
            portRange
        ).fold(
            onSuccess = { mockServerConfig ->
                if (manager.stopMock(mockServerConfig)) {
                    // stopMock returns false when no mock server is running, and that case gets a
                    // 400 rather than an OK response.
                    call.respond(HttpStatusCode.OK, mapOf("success" to "Mock server stopped successfully"))
                } else call.respond(HttpStatusCode.BadRequest, mapOf("error" to "No mock server running"))
            },
            onFailure = { exception: Throwable ->
                call.respond(HttpStatusCode.BadRequest, mapOf("error" to (exception.message ?: "Invalid configuration")))
            }
        )
    }

    // Ktor ranks constant path segments above parameters, so requests to /start and /stop do not
    // reach this handler.
    post("/{eventId}") {
        val manager = MockServerManager(getRouteServices(), call.sessionIdOf())
        val eventId = call.parameters["eventId"] ?: throw ContractException("Event id is missing")
        val mockDataRequest = call.receiveNullable<MockDataRequest>() ?: throw CannotTransformContentToTypeException(typeOf<MockDataRequest>())
        // A null result from findTestData is raised as a ContractException whose message includes
        // both the event id and the request.
        val mockMatchedResponse = manager.findTestData(eventId, mockDataRequest)
            ?: throw ContractException("No test result found for event id $eventId and request $mockDataRequest")
        call.respond(HttpStatusCode.OK, mockMatchedResponse)
    }
}
