/*
 * The answer to a mock start: where the mock listens, or why it did not start.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import kotlinx.serialization.Serializable

@Serializable
data class MockStartResult(
    val port: Int? = null,
    val kafkaBootstrapServers: String? = null,
    val message: String,
    val specPath: String? = null,
    val mockId: String? = null,
    val success: Boolean = true,
) {
    companion object {
        fun failure(message: String) = MockStartResult(message = message, success = false)
    }
}
