/*
 * Stand-in for the maker's io.ralraro.stub.listener, which can't be had: what a mock reports for
 * each request it answers.
 */
package io.ralraro.stub.listener

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.TestResult

data class MockEvent(
    val scenario: Scenario?,
    val request: HttpRequest,
    val response: HttpResponse?,
    val result: TestResult,
)

interface MockEventListener {
    fun onRespond(data: MockEvent)
}
