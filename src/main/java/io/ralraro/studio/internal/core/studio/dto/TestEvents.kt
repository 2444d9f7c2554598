/*
 * The payloads a test run sends over SSE; type tells the page which one it got.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class CoverageEvent(val coverage: Int, val type: String = "coverage")

/**
 * Pairs one path with its own coverage figure, while CoverageEvent carries a single figure with no
 * path.
 */
@Serializable
data class PathCoverageEvent(val path: String, val pathCoverage: Int, val type: String = "pathCoverage")

/**
 * Lists endpoints in EndpointDTO's shape, the same shape ActuatorEndpointsEvent uses for its list.
 */
@Serializable
data class EndpointEvent(val everyEndpoint: List<EndpointDTO>, val type: String = "endpoints")

/**
 * Describes one tested exchange with its progress, count and result; either content type stays
 * null when the exchange has none.
 */
@Serializable
data class TestResultEvent(
    val progress: Int,
    val path: String,
    val method: String,
    val responseStatus: Int,
    val remark: String,
    val count: Int,
    val result: String,
    val requestContentType: String? = null,
    val responseContentType: String? = null,
    val type: String = "testResult",
)

@Serializable
data class ActuatorEvent(val enabled: Boolean, val type: String = "actuator")

@Serializable
data class ActuatorEndpointsEvent(val unimplementedEndpoints: List<EndpointDTO>, val type: String = "actuatorEndpoints")

/**
 * Carries only the message of the prerequisite that failed.
 */
@Serializable
data class PrerequisiteErrorEvent(val message: String, val type: String = "prerequisiteError")
