/*
 * Defines two POST endpoints under /test. The base endpoint reads a TestRequest, checks its base
 * URL and spec file, and accepts only OpenAPI specs. It then registers a test run under a fresh
 * id, publishes a TEST ProcEvent and returns that id. The /{eventId} endpoint uses the same id to
 * load test data for a TestDataRequest.
 */
package io.ralraro.studio.internal.core.studio.auth

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.response.respond
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.SseId
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.TestDataRequest
import io.ralraro.studio.internal.core.studio.dto.TestRequest
import io.ralraro.studio.internal.core.studio.process.Mode
import io.ralraro.studio.internal.core.studio.process.requireSpecType
import io.ralraro.studio.internal.core.studio.process.SpecType
import io.ralraro.studio.internal.core.studio.session.getRouteServices
import java.io.File
import java.util.UUID
import kotlin.reflect.typeOf

fun Route.registerTestRoutes() {
    route("/test") {
        defineRoutes()
    }
}

private fun Route.defineRoutes() {
    post {
        // A missing body throws the same exception as one that cannot be read as the type.
        val request = call.receiveNullable<TestRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<TestRequest>())
        // Both checks run before anything is registered, so a failing URL or spec file starts no
        // task and publishes no event.
        validateBaseUrl(request.testBaseUrl)
        val testableSpec = validateSpecFile(File(request.path)).unwrapOrContractException()

        // Any spec type other than OPENAPI throws a ContractException.
        when (requireSpecType(testableSpec)) {
            SpecType.OPENAPI -> {}
            else -> throw ContractException("Only OpenAPI specifications are supported")
        }

        // The id keys the task, the published event and the response, which ties together the task
        // run, its event and later data lookups.
        val eventId = UUID.randomUUID().toString()
        getRouteServices().taskManager.register(eventId) {
            getRouteServices().testRunner.runTests(eventId, request)
        }

        getRouteServices().eventBroadcaster.publish(
            ProcEvent(
                type = Mode.TEST,
                specPath = testableSpec.path,
                id = eventId
            )
        )
        call.response.status(HttpStatusCode.OK)
        call.respond(SseId(eventId = eventId))
    }

    post("/{eventId}") {
        val eventId = call.parameters["eventId"]
            ?: throw ContractException("Event id is missing")
        val request = call.receiveNullable<TestDataRequest>()
            ?: throw CannotTransformContentToTypeException( typeOf<TestDataRequest>())

        // A null result throws a ContractException naming both the id and the request.
        val data: List<TestData> = getRouteServices().testRunner.loadTestData(eventId, request)
            ?: throw ContractException("No test result found for event id $eventId and request $request")

        call.response.status(HttpStatusCode.OK)
        call.respond(data)
    }
}
