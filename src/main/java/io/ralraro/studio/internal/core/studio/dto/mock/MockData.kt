/*
 * One exchange a mock served, in the shape of TestData so both are read back alike.
 */
package io.ralraro.studio.internal.core.studio.dto.mock

import io.ralraro.core.TestResult
import io.ralraro.stub.listener.MockEvent
import kotlinx.serialization.Serializable

@Serializable
data class MockData(val request: String, val response: String?, val result: String) {
    constructor(event: MockEvent, result: TestResult) :
        this(event.request.toLogString(), event.response?.toLogString(), result.name)
}
