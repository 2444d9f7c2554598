/*
 * Runs the contract test suite through the JUnit platform and keeps each test result so the studio
 * can show it later. runTests registers a listener whose callback, recordResult, stores every
 * result under a path-method-content-type-status key and counts it. runJUnitSuite launches the
 * suite and reports a prerequisite error if tests were found but nothing was recorded.
 * loadTestData rebuilds the same key from a request to read results back, and readEndpoints and
 * readOperations list what a spec file offers.
 */
package io.ralraro.studio.internal.core.studio.testing

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.Flags
import io.ralraro.studio.internal.core.studio.analytics.AnalyticsTracker
import io.ralraro.studio.internal.core.studio.events.MockDataStore
import io.ralraro.studio.internal.core.studio.events.SseService
import io.ralraro.studio.internal.core.studio.dto.EndpointDTO
import io.ralraro.studio.internal.core.studio.dto.OperationDTO
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.TestDataRequest
import io.ralraro.studio.internal.core.studio.dto.TestListenerToSse
import io.ralraro.studio.internal.core.studio.dto.TestRequest
import io.ralraro.test.RalraroJUnitSupport
import io.ralraro.test.TestInteractionsLog
import io.ralraro.test.reports.TestExecutionResult
import io.ralraro.test.reports.TestReportHooks
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

@Suppress("unused")
class TestRunner(
    private val sseService: SseService,
    private val resultStore: MockDataStore,
    private val analyticsTracker: AnalyticsTracker,
    private val sessionId: String,
) : Closeable {

    fun runTests(name: String, request: TestRequest) {
        // Shared between recordResult, which bumps it for each stored result, and runJUnitSuite,
        // which checks it after the run.
        val counter = AtomicInteger(0)
        val listener = TestListenerToSse(
            eventId = name,
            sseService = sseService,
            analyticsService = analyticsTracker,
            excludedPaths = request.exclusions,
            sessionId = sessionId,
        ) { result -> recordResult(name, result, counter) }

        val flags = request.toFlags()
        // The listener is registered globally, so the finally block must remove it even when the
        // suite throws; otherwise later runs would also write into this name's results.
        TestReportHooks.registerListener(listener)
        try {
            logger.debug("Running test with flags: ${flags.joinToString(separator = "\n", prefix = "\n", postfix = "\n")}")
            Flags.using(*flags.toTypedArray()) {
                this.runJUnitSuite(listener, counter)
            }
        } finally {
            TestReportHooks.removeListener(listener)
        }
    }

    fun loadTestData(name: String, request: TestDataRequest): List<TestData>? {
        // storeKey must mirror the key built in recordResult; both convert the path, so either
        // parameter style matches.
        return resultStore.load(name, request.storeKey()) { file ->
            Json.decodeFromString(ListSerializer(TestData.serializer()).nullable, file.readText())
        }
    }

    fun readEndpoints(specFile: File): List<EndpointDTO> {
        return OpenApiSpecification.fromFile(specFile.canonicalPath).toFeature().scenarios.map { scenario ->
            EndpointDTO(
                path = convertPathParameterStyle(scenario.path),
                method = scenario.httpRequestPattern.method.orEmpty(),
                responseStatus = scenario.httpResponsePattern.status,
                requestContentType = scenario.requestContentType,
                responseContentType = scenario.httpResponsePattern.headersPattern.contentType
            )
        }
    }

    fun readOperations(specFile: File): List<OperationDTO> {
        // Scenarios that share path and method but differ in status or content type collapse into
        // the first one, so GET /pets with 200 and 404 gives a single operation.
        return OpenApiSpecification.fromFile(specFile.canonicalPath).toFeature().scenarios.distinctBy { scenario -> scenario.path + scenario.method }.map { scenario ->
            OperationDTO(
                path = convertPathParameterStyle(scenario.path),
                method = scenario.httpRequestPattern.method.orEmpty(),
                specPath = specFile,
                metadata = scenario.operationMetadata
            )
        }
    }

    private fun runJUnitSuite(listener: TestListenerToSse, counter: AtomicInteger) {
        // The interaction log is static, so it is cleared to keep messages from earlier runs out
        // of this one.
        TestInteractionsLog.testHttpLogMessages.clear()
        val launcher = LauncherFactory.create()
        val request = LauncherDiscoveryRequestBuilder.request().selectors(DiscoverySelectors.selectClass(RalraroJUnitSupport::class.java)).build()
        launcher.discover(request)
        val collector = TestOutcomeListener()
        // Reset right before execution so that the zero check below reflects only this run.
        counter.set(0)
        launcher.registerTestExecutionListeners(collector)
        launcher.execute(request)
        // Tests were found but none produced a result, so report why they could not run
        if (collector.getTestCount() > 0 && counter.get() == 0) {
            listener.emitPrerequisiteError(collector.getFailureMessage() ?: "Tests could not run due to errors in specification or examples")
        }
    }

    /**
     * Invoked through the listener for each finished test; the content type segment is left out
     * when null, so a key has three or four segments.
     */
    private fun recordResult(name: String, result: TestExecutionResult, counter: AtomicInteger) {
        val segments = buildList {
            add(convertPathParameterStyle(result.scenario.path))
            add(result.scenario.method)
            if (result.scenario.requestContentType != null) {
                add(result.scenario.requestContentType)
            }
            add(result.scenario.status)
        }
        val resultKey = segments.joinToString(separator = "-")
        resultStore.save(name, resultKey, TestData(result)) { data -> Json.encodeToString(TestData.serializer(), data) }
        counter.incrementAndGet()
    }

    override fun close() {}
}
