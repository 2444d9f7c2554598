/*
 * Turns test-run callbacks for one session into server-sent events: each TestReportListener
 * callback encodes a DTO to JSON and hands it to SseService on a coroutine. Endpoint and actuator
 * API lists build up in two sets, which onActuatorApis compares to list unimplemented endpoints
 * and transformResultToRemark reads when choosing a result's remark. onTestResult also forwards
 * the result to onTest and records an analytics event with the session's context.
 * onCoverageCalculated sends the overall coverage followed by an END event.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.TestResult
import io.ralraro.studio.internal.core.studio.analytics.AnalyticsTracker
import io.ralraro.studio.internal.core.studio.analytics.TestExecutedEvent
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.SseEvent
import io.ralraro.studio.internal.core.studio.events.SseService
import io.ralraro.studio.internal.core.studio.session.SessionRegistry
import io.ralraro.test.API
import io.ralraro.test.reports.TestExecutionResult
import io.ralraro.test.reports.TestReportListener
import io.ralraro.test.reports.coverage.Endpoint
import io.ralraro.test.reports.coverage.console.Remarks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@OptIn(ExperimentalCoroutinesApi::class)
class TestListenerToSse(
    private val eventId: String,
    private val sseService: SseService,
    private val analyticsService: AnalyticsTracker,
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1)),
    private val excludedPaths: List<String> = emptyList(),
    private val sessionId: String,
    private val onTest: (TestExecutionResult) -> Unit = { },
) : TestReportListener {
    // encodeDefaults keeps DTO fields left at their default values in the JSON sent to the client.
    private val json = Json { encodeDefaults = true }
    // Stays false until onActuator is called, and while false no result is ever remarked
    // NotImplemented.
    private var actuatorEnabled: Boolean = false
    // Both sets grow across calls and drop duplicates; ApiDTO keeps the response status, so one
    // method and path with two statuses gives two entries.
    private val endpointsSet = mutableSetOf<ApiDTO>()
    private val actuatorSet = mutableSetOf<API>()

    // The flag is stored before emitting, so it affects the remarks of results reported after this
    // call.
    override fun onActuator(enabled: Boolean) {
        actuatorEnabled = enabled
        emitEvent(
            SseEvent(
                eventId,
                EventType.DATA,
                json.encodeToString(ActuatorEvent(enabled = enabled))
            )
        )
    }

    override fun onActuatorApis(apis: List<API>) {
        actuatorSet.addAll(apis)

        // Spec endpoints are cut down to method and path before the subtraction, so response
        // status plays no part; because actuatorSet builds up, each call reports every
        // still-unmatched actuator API, not only the new ones, with excluded paths filtered out
        // afterwards.
        val endpointsToBeImplemented = actuatorSet.minus(endpointsSet.map { API(method = it.method, path = it.path) }.toSet())
            .map { EndpointDTO(it) }
            .filter { !excludedPaths.contains(it.path) }

        emitEvent(
            SseEvent(
                eventId,
                EventType.DATA,
                json.encodeToString(ActuatorEndpointsEvent(unimplementedEndpoints = endpointsToBeImplemented))
            )
        )
    }

    // The event lists only this call's endpoints, while endpointsSet keeps all of them.
    override fun onEndpointApis(apis: List<Endpoint>) {
        endpointsSet.addAll(apis.map { ApiDTO(method = it.method, path = it.path, status = it.responseStatus) })

        emitEvent(
            SseEvent(
                eventId, EventType.DATA,
                json.encodeToString(
                    EndpointEvent(everyEndpoint = apis.map { api ->
                        EndpointDTO(
                            api
                        )
                    })
                )
            )
        )
    }

    override fun onPathCoverageCalculated(path: String, pathCoverage: Int) {
        emitEvent(
            SseEvent(eventId, EventType.DATA, json.encodeToString(PathCoverageEvent(path = path, pathCoverage = pathCoverage)))
        )
    }

    override fun onTestResult(result: TestExecutionResult) {
        // The external callback runs first, before the remark is worked out or anything is
        // emitted.
        onTest(result)

        val remark: String = transformResultToRemark(result)

        val testResultEvent = TestResultEvent(
            progress = 100,
            path = convertPathParameterStyle(result.scenario.path),
            method = result.scenario.method,
            responseStatus = result.scenario.status,
            remark = remark,
            count = 1,
            result = result.testResult.name,
            requestContentType = result.scenario.requestContentType,
            responseContentType = result.scenario.httpResponsePattern.headersPattern.contentType
        )

        analyticsService.track(
            TestExecutedEvent(result),
            SessionRegistry.getSession(sessionId).userIdentifier
        )

        if (remark != Remarks.Missed.value) {
            emitEvent(
                SseEvent(
                    eventId,
                    EventType.DATA,
                    json.encodeToString(testResultEvent)
                )
            )
        } else {
            // A missing response or a status of 0 gives null, so the extra event is skipped; for a
            // 404 response it sends progress 0, status 404 and count 0.
            val responseStatus = result.response?.status?.takeIf { it != 0 }
            responseStatus?.let {
                emitEvent(
                    SseEvent(
                        eventId,
                        EventType.DATA,
                        json.encodeToString(testResultEvent.copy(progress = 0, responseStatus = it, count = 0))
                    )
                )
            }

            // This event keeps the scenario's own status and progress 100 but is remarked Covered.
            emitEvent(
                SseEvent(
                    eventId,
                    EventType.DATA,
                    json.encodeToString(testResultEvent.copy(remark = Remarks.Covered.value))
                )
            )
        }

    }

    // Nothing is sent here; the END event goes out from onCoverageCalculated instead.
    override fun onTestsComplete() {}

    override fun onCoverageCalculated(coverage: Int) {
        emitEvent(
            SseEvent(
                eventId,
                EventType.DATA,
                json.encodeToString(CoverageEvent(coverage = coverage))
            )
        )

        emitEvent(SseEvent(eventId, EventType.END, "Tests complete"))
    }

    private fun emitEvent(event: SseEvent) {
        // launch returns at once, so callbacks never wait on delivery; the default scope runs one
        // send at a time in launch order, so END follows every event emitted before it.
        coroutineScope.launch { sseService.send(sessionId, event) }
    }

    // Not part of TestReportListener; callers use it to report a prerequisite failure as an
    // ordinary DATA event.
    fun emitPrerequisiteError(message: String) {
        emitEvent(
            SseEvent(
                eventId,
                EventType.DATA,
                json.encodeToString(PrerequisiteErrorEvent(message = message))
            )
        )
    }

    // Checks run in order: ignoreFailure gives Wip; a Failed result with actuator enabled and its
    // endpoint absent from actuatorSet gives NotImplemented; NotCovered gives NotCovered; anything
    // else, such as a Failed result whose endpoint the actuator reported, gives Covered.
    private fun transformResultToRemark(result: TestExecutionResult): String {
        if(result.scenario.ignoreFailure)
            return Remarks.Wip.value

        // The path is converted the same way as the event path, and the lookup compares method and
        // path against the actuator APIs.
        val endpoint = API(result.scenario.method, convertPathParameterStyle(result.scenario.path))
        if(result.testResult == TestResult.Failed && !actuatorSet.contains(endpoint) && actuatorEnabled) {
            return Remarks.NotImplemented.value
        }
        return if(result.testResult == TestResult.NotCovered) Remarks.NotCovered.value else Remarks.Covered.value
    }
}
