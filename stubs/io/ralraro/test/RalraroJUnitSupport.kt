/*
 * Stand-in for the maker's JUnit support, which can't be had: turns each scenario of the
 * specifications in the contractPaths flag, kept by the filter flag and cut to MAX_TEST_COUNT,
 * into a dynamic test. A test sends the request built from the scenario's examples or schema to
 * testBaseURL and checks the status and the body against the specification; results go to the
 * TestReportHooks listeners, then path and overall coverage once all tests have run. A request
 * that can't be built or sent fails the test without a result.
 */
package io.ralraro.test

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Scenario
import io.ralraro.core.TestResult
import io.ralraro.core.mismatches
import io.ralraro.core.requestBody
import io.ralraro.core.requestPath
import io.ralraro.core.utilities.Flags
import io.ralraro.test.reports.TestExecutionResult
import io.ralraro.test.reports.TestReportHooks
import io.ralraro.test.reports.coverage.Endpoint
import java.net.URI
import java.net.http.HttpClient
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import org.junit.jupiter.api.Assertions.assertTrue
import java.net.http.HttpRequest as JavaHttpRequest
import java.net.http.HttpResponse as JavaHttpResponse

class RalraroJUnitSupport {
    @TestFactory
    fun contractTest(): List<DynamicTest> {
        val baseUrl = Flags.getStringValue("testBaseURL") ?: throw IllegalArgumentException("testBaseURL is not set")
        val scenarios = Flags.getStringValue("contractPaths").orEmpty().split(",").filter(String::isNotBlank)
            .flatMap { OpenApiSpecification.fromFile(it).toFeature().scenarios }
        TestReportHooks.listeners.forEach { listener ->
            listener.onEndpointApis(scenarios.map { Endpoint(convertPathParameterStyle(it.path), it.method, it.status, it.requestContentType, it.httpResponsePattern.headersPattern.contentType) })
        }
        val filter = Flags.getStringValue("filter")?.let(::ScenarioFilter)
        val selected = scenarios.filter { filter?.matches(it) ?: true }
            .take(Flags.getStringValue("MAX_TEST_COUNT")?.toIntOrNull() ?: Int.MAX_VALUE)
        all.clear()
        all.addAll(scenarios)
        tested.clear()
        return selected.map { scenario ->
            DynamicTest.dynamicTest("${scenario.method} ${convertPathParameterStyle(scenario.path)} -> ${scenario.status}") { run(scenario, baseUrl) }
        }
    }

    private fun run(scenario: Scenario, baseUrl: String) {
        val request = HttpRequest(scenario.method, scenario.requestPath(), listOfNotNull(scenario.requestContentType?.let { "Content-Type" to it }).toMap(), scenario.requestBody())
        val response = send(request, baseUrl)
        val problems = listOfNotNull("Expected status ${scenario.status} but got ${response.status}".takeIf { response.status != scenario.status }) +
            (if (response.status == scenario.status) bodyMismatches(scenario, response) else emptyList())
        val result = TestExecutionResult(scenario, request, response, if (problems.isEmpty()) TestResult.Success else TestResult.Failed)
        tested.add(result)
        TestReportHooks.listeners.forEach { it.onTestResult(result) }
        assertTrue(problems.isEmpty(), problems.joinToString("; "))
    }

    private fun send(request: HttpRequest, baseUrl: String): HttpResponse {
        val builder = JavaHttpRequest.newBuilder(URI(baseUrl.trimEnd('/') + request.path)).timeout(Duration.ofSeconds(30))
            .method(request.method, request.body?.let(JavaHttpRequest.BodyPublishers::ofString) ?: JavaHttpRequest.BodyPublishers.noBody())
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        val response = client.send(builder.build(), JavaHttpResponse.BodyHandlers.ofString())
        TestInteractionsLog.testHttpLogMessages.add("${request.toLogString()}\n\n${response.statusCode()}\n${response.body()}")
        return HttpResponse(response.statusCode(), response.headers().map().mapValues { it.value.joinToString(",") }, response.body())
    }

    private fun bodyMismatches(scenario: Scenario, response: HttpResponse): List<String> {
        val schema = scenario.responseMediaType?.schema ?: return emptyList()
        val body = runCatching { ObjectMapper().readTree(response.body.orEmpty()) }.getOrNull()
            ?: return listOf("The response body is not JSON")
        return mismatches(schema, body)
    }

    companion object {
        private val client = HttpClient.newHttpClient()
        private val all = CopyOnWriteArrayList<Scenario>()
        private val tested = CopyOnWriteArrayList<TestExecutionResult>()

        @AfterAll
        @JvmStatic
        fun reportCoverage() {
            val covered = tested.filter { it.testResult == TestResult.Success }.map { it.scenario }.toSet()
            all.groupBy { convertPathParameterStyle(it.path) }.forEach { (path, scenarios) ->
                val percent = scenarios.count { it in covered } * 100 / scenarios.size
                TestReportHooks.listeners.forEach { it.onPathCoverageCalculated(path, percent) }
            }
            val coverage = if (all.isEmpty()) 0 else covered.size * 100 / all.size
            TestReportHooks.listeners.forEach {
                it.onTestsComplete()
                it.onCoverageCalculated(coverage)
            }
        }
    }
}

/** Reads filters such as (PATH='/pets/{id}' && METHOD='GET') || STATUS!='404'; a * in a value matches anything. */
private class ScenarioFilter(private val expression: String) {
    private var position = 0

    fun matches(scenario: Scenario): Boolean {
        position = 0
        return or(scenario)
    }

    private fun or(scenario: Scenario): Boolean {
        var result = and(scenario)
        while (take("||")) result = and(scenario) || result
        return result
    }

    private fun and(scenario: Scenario): Boolean {
        var result = term(scenario)
        while (take("&&")) result = term(scenario) && result
        return result
    }

    private fun term(scenario: Scenario): Boolean {
        if (take("(")) return or(scenario).also { take(")") }
        val match = Regex("\\s*([A-Z.-]+)\\s*(!=|=)\\s*'([^']*)'").matchAt(expression, position)
            ?: throw IllegalArgumentException("Invalid filter: $expression")
        position = match.range.last + 1
        val (key, operator, value) = match.destructured
        val actual = when (key) {
            "PATH" -> convertPathParameterStyle(scenario.path)
            "METHOD" -> scenario.method
            "STATUS" -> scenario.status.toString()
            "REQUEST-BODY.CONTENT-TYPE" -> scenario.requestContentType.orEmpty()
            else -> throw IllegalArgumentException("Unknown filter key: $key")
        }
        val equal = Regex(value.split("*").joinToString(".*") { Regex.escape(it) }).matches(actual)
        return if (operator == "=") equal else !equal
    }

    private fun take(token: String): Boolean {
        while (position < expression.length && expression[position].isWhitespace()) position++
        return expression.startsWith(token, position).also { if (it) position += token.length }
    }
}
