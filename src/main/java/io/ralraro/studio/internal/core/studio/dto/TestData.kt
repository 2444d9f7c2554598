/*
 * One recorded exchange of a test run: the request and response as logged, and the result.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.test.reports.TestExecutionResult
import kotlinx.serialization.Serializable

@Serializable
data class TestData(val request: String, val response: String?, val result: String) {
    constructor(result: TestExecutionResult) :
        this(result.request.toLogString(), result.response?.toLogString(), result.testResult.name)
}
