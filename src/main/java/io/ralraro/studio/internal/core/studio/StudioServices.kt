/*
 * Bundles one session's studio services: the test runner and file watcher are given the SSE service,
 * which is built on the event broadcaster that the proxy controller also receives. Any of them can
 * be passed in place of its default. The specification store is not built per instance but read
 * from a companion value, and close stops only the file watcher.
 */
package io.ralraro.studio.internal.core.studio

import io.ralraro.studio.internal.core.studio.auth.ProxyController
import io.ralraro.studio.internal.core.studio.events.FileWatcher
import io.ralraro.studio.internal.core.studio.events.MockDataStore
import io.ralraro.studio.internal.core.studio.events.SpecWatcher
import io.ralraro.studio.internal.core.studio.events.SpecificationStore
import io.ralraro.studio.internal.core.studio.events.SseService
import io.ralraro.studio.internal.core.studio.analytics.AnalyticsTracker
import io.ralraro.studio.internal.core.studio.testing.TaskManager
import io.ralraro.studio.internal.core.studio.testing.TestRunner
import io.ralraro.studio.internal.core.studio.process.EventBroadcaster
import java.io.Closeable

class StudioServices(
    sessionId: String,
    val mockDataStore: MockDataStore = MockDataStore(),
    val eventBroadcaster: EventBroadcaster = EventBroadcaster(sessionId),
    val sseService: SseService = SseService(eventBroadcaster),
    val analyticsTracker: AnalyticsTracker = AnalyticsTracker(),
    val testRunner: TestRunner = TestRunner(sseService, mockDataStore, analyticsTracker, sessionId),
    val specWatcher: SpecWatcher = SpecWatcher(),
    val fileWatcher: FileWatcher = FileWatcher(sseService, sessionId),
    val proxyController: ProxyController = ProxyController(eventBroadcaster, sessionId),
    val taskManager: TaskManager = TaskManager(),
) : Closeable {
    /**
     * Read once at construction, so reassigning sharedSpecificationStore later affects only
     * instances created afterwards.
     */
    val specificationStore: SpecificationStore = sharedSpecificationStore

    override fun close() {
        fileWatcher.close()
    }
    companion object {
        // Uses the "server.host" system property as host when it is set
        var sharedSpecificationStore: SpecificationStore = System.getProperty("server.host")?.let(::SpecificationStore) ?: SpecificationStore()
    }
}
