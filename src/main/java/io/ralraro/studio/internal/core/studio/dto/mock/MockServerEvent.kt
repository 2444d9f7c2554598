/*
 * A request a mock served, as the SSE stream reports it.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.Serializable

@Serializable
data class MockServerEvent(
    val coverage: Int,
    val url: String,
    val method: String,
    val status: Int,
    val remark: String,
    val requestResult: String,
    val requestContentType: String? = null,
    val responseContentType: String? = null,
    val type: String = "mock",
)
