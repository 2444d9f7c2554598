/*
 * Tracks how much of an OpenAPI file's scenario set has been exercised and streams per-path and
 * overall percentages to one session over SSE. Construction parses the file and groups its
 * scenarios by path; loadScenarios can be called again to reparse the file and reset all recorded
 * coverage. Each recordCoverage call adds a key for the scenario to its path's covered set and
 * computes that path's percentage. It then launches an IO coroutine that sends a path event
 * followed by an overall event, both carrying the same event id.
 */
package io.ralraro.studio.internal.core.studio.events.direct

import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.core.Scenario
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.SseEvent
import io.ralraro.studio.internal.core.studio.events.SseService
import io.ralraro.studio.internal.core.studio.dto.CoverageEvent
import io.ralraro.studio.internal.core.studio.dto.PathCoverageEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

data class OpenApiCoverageListener(
    private val eventId: String,
    private val openApiFile: File,
    private val sseService: SseService,
    private val sessionId: String,
) {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val json = Json { encodeDefaults = true }

    @Volatile private var scenariosByPath: Map<String, List<Scenario>> = emptyMap()

    @Volatile private var totalScenarios: Int = 0

    /**
     * Holds keys built by scenarioKey, so scenarios that match on path, method, request content
     * type and status are counted once.
     */
    @Volatile private var coveredByPath: MutableMap<String, MutableSet<String>> = mutableMapOf()

    init {
        loadScenarios()
    }

    fun loadScenarios() {
        val scenarios = OpenApiSpecification
            .fromFile(openApiFile.canonicalPath)
            .toFeature().scenarios

        scenariosByPath = scenarios.groupBy { it.path }
        totalScenarios = scenariosByPath.values.sumOf { it.size }
        coveredByPath = mutableMapOf()
    }

    fun recordCoverage(scenario: Scenario): Int {
        // A path that is not in the parsed spec returns 0 and publishes nothing.
        val allForPath = scenariosByPath[scenario.path] ?: return 0
        val covered = coveredByPath.getOrPut(scenario.path) { mutableSetOf() }
        covered += scenarioKey(scenario)

        // Truncates toward zero: 1 of 3 scenarios covered gives 33.33, which is reported as 33.
        val coveragePercent = ((covered.size.toDouble() / allForPath.size.toDouble()) * 100).toInt()
        publishCoverage(scenario.path, coveragePercent)
        return coveragePercent
    }

    private fun publishCoverage(path: String, coveragePercent: Int) {
        val totalCovered = coveredByPath.values.sumOf { it.size }
        // Computed before the launch, so the events carry totals as of this call even if later
        // calls change the sets first.
        val totalCoverage = ((totalCovered.toDouble() / totalScenarios.toDouble()) * 100).toInt()

        scope.launch {
            val pathCoverage = PathCoverageEvent(
                path = convertPathParameterStyle(path),
                pathCoverage = coveragePercent,
            )

            sseService.send(
                sessionId,
                SseEvent(
                    id = eventId,
                    event = EventType.DATA,
                    data = json.encodeToString(pathCoverage),
                ),
            )

            val totalCoverageEvent = CoverageEvent(
                coverage = totalCoverage,
            )

            sseService.send(
                sessionId,
                SseEvent(
                    id = eventId,
                    event = EventType.DATA,
                    data = json.encodeToString(totalCoverageEvent),
                ),
            )
        }
    }

    private fun scenarioKey(scenario: Scenario): String {
        // listOfNotNull skips null fields. For example, path /pets, method GET, no content type
        // and status 200 give the key /pets-GET-200.
        return listOfNotNull(
            scenario.path,
            scenario.method,
            scenario.requestContentType,
            scenario.status.toString(),
        ).joinToString(separator = "-")
    }
}
