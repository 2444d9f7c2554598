/*
 * Turns each served mock request into a coverage summary and pushes it to a server-sent event
 * stream for one studio. onRespond derives the summary, records analytics, runs the registered
 * callbacks on the caller's thread and then publishes the JSON payload. publish and close hand the
 * send to coroutines on the IO dispatcher, so the caller never waits on the sink. The callback
 * list is shared between the constructor and addCallback.
 */
package io.ralraro.studio.internal.core.studio.events.direct

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.TestResult
import io.ralraro.stub.listener.MockEvent
import io.ralraro.stub.listener.MockEventListener
import io.ralraro.studio.internal.core.studio.analytics.AnalyticsTracker
import io.ralraro.studio.internal.core.studio.analytics.MockServedEvent
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.SseEvent
import io.ralraro.studio.internal.core.studio.events.SseService
import io.ralraro.studio.internal.core.studio.config.EventPublisher
import io.ralraro.studio.internal.core.studio.dto.MockDataRequest
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import io.ralraro.studio.internal.core.studio.dto.mock.MockServerEvent
import io.ralraro.studio.internal.core.studio.session.SessionRegistry
import io.ralraro.test.reports.coverage.console.Remarks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * A list passed in as callbacks is the same list that addCallback later appends to.
 */
class MockEventRelay(
    private val eventId: String,
    private val sink: SseService,
    private val coverageListener: OpenApiCoverageListener,
    private val analyticsTracker: AnalyticsTracker,
    private val sessionId: String,
    private val callbacks: MutableList<(MockData, MockDataRequest) -> Unit> = mutableListOf()
) : MockEventListener, EventPublisher {
    /**
     * Every publish and close launches its own coroutine on this scope, and this code does not
     * order those sends against one another.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * encodeDefaults makes fields that still hold their default values appear in the payload.
     */
    private val json = Json { configureJson(this) }

    fun addCallback(callback: (MockData, MockDataRequest) -> Unit) {
        callbacks.add(callback)
    }

    /**
     * The summary is built first, then analytics, then callbacks, then the stream send; a callback
     * that throws stops the send.
     */
    override fun onRespond(data: MockEvent) {
        // Requests without a matching scenario default to a coverage of 100
        val coverage = data.scenario?.let { coverageListener.recordCoverage(it) } ?: 100
        // Path falls back from the scenario path with its parameter style converted, to the raw
        // request path, to an empty string.
        val path = data.scenario?.path?.let { convertPathParameterStyle(it) } ?: data.request.path ?: ""
        val method = data.scenario?.method ?: data.request.method ?: ""
        // Status is 0 when there is neither a scenario nor a response.
        val status = data.scenario?.status ?: data.response?.status ?: 0
        // MissingInSpec maps to the Missed remark and the "Failed" request result; every other
        // result maps to Covered and its own enum name.
        val result = if (data.result == TestResult.MissingInSpec) Remarks.Missed else Remarks.Covered
        val requestResult = if (data.result == TestResult.MissingInSpec) "Failed" else data.result.name
        val requestContentType = data.scenario?.requestContentType
        val responseContentType = data.scenario?.httpResponsePattern?.headersPattern?.contentType
        val event = MockServerEvent(
            coverage = coverage,
            url = path,
            method = method,
            status = status,
            remark = result.value,
            requestResult = requestResult,
            requestContentType = requestContentType,
            responseContentType = responseContentType,
        )
        // Analytics are keyed by the session the registry holds for sessionId, not by this relay's
        // eventId.
        analyticsTracker.track(MockServedEvent(data), SessionRegistry.getSession(sessionId).userIdentifier)
        callbacks.forEach { callback ->
            callback(MockData(data, data.result), MockDataRequest(event, requestContentType))
        }
        val payload = json.encodeToString(MockServerEvent.serializer(), event)
        publish(SseEvent(eventId, EventType.DATA, payload))
    }

    override fun publish(event: SseEvent) {
        scope.launch {
            sink.send(sessionId, event)
        }
    }

    /**
     * Sends an END event but leaves the scope running.
     */
    override fun close() {
        scope.launch {
            sink.send(sessionId, SseEvent(eventId, EventType.END, "Mock stopped"))
        }
    }

    override val sessionKey: String get() = eventId

    private fun configureJson(builder: JsonBuilder) {
        builder.encodeDefaults = true
    }
}
