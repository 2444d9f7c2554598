/*
 * One endpoint of a specification or of the service under test.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.test.API
import io.ralraro.test.reports.coverage.Endpoint
import kotlinx.serialization.Serializable

@Serializable
data class EndpointDTO(
    val path: String,
    val method: String,
    val responseStatus: Int? = null,
    val requestContentType: String? = null,
    val responseContentType: String? = null,
) {
    /**
     * An API gives only a path and a method, so the response status and both content types stay
     * null.
     */
    constructor(api: API) : this(api.path, api.method)

    /**
     * Copies all five fields from a coverage Endpoint, so no field is left at its default.
     */
    constructor(endpoint: Endpoint) :
        this(endpoint.path, endpoint.method, endpoint.responseStatus, endpoint.requestContentType, endpoint.responseContentType)
}
