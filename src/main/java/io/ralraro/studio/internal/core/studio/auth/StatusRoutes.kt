/*
 * Serves GET /status with a fixed OK body and checks base URLs, returning them unchanged when
 * Utilities accepts them as test or stub URIs.
 */
package io.ralraro.studio.internal.core.studio.auth

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.URIValidationResult
import io.ralraro.core.utilities.Utilities
import io.ralraro.studio.internal.core.studio.dto.Status

fun Route.registerStatusRoute() {
    get("/status") {
        call.respond(Status("OK"))
    }
}

fun validateBaseUrl(baseUrl: String): String {
    return Utilities.validateTestOrStubUri(baseUrl).let {
        if(it == URIValidationResult.Success) {
            return baseUrl
        }

        // Any non-success result throws, with both its name and message in the text.
        throw ContractException("Invalid baseUrl: ${it.name} - ${it.message}")
    }
}
