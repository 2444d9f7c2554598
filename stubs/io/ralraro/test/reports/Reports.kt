/*
 * Stand-in for the maker's io.ralraro.test.reports, which can't be had: one test's result and the
 * listeners that contract test runs report to.
 */
package io.ralraro.test.reports

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.TestResult
import io.ralraro.test.API
import io.ralraro.test.reports.coverage.Endpoint
import java.util.concurrent.CopyOnWriteArrayList

data class TestExecutionResult(
    val scenario: Scenario,
    val request: HttpRequest,
    val response: HttpResponse?,
    val testResult: TestResult,
)

interface TestReportListener {
    fun onActuator(enabled: Boolean)
    fun onActuatorApis(apis: List<API>)
    fun onEndpointApis(apis: List<Endpoint>)
    fun onPathCoverageCalculated(path: String, pathCoverage: Int)
    fun onTestResult(result: TestExecutionResult)
    fun onTestsComplete()
    fun onCoverageCalculated(coverage: Int)
}

object TestReportHooks {
    val listeners = CopyOnWriteArrayList<TestReportListener>()

    fun registerListener(listener: TestReportListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: TestReportListener) {
        listeners.remove(listener)
    }
}
