/*
 * Runs one HTTP stub server for a single contract file and rebuilds it whenever the contract or
 * its examples directory changes on disk. The live server sits in an atomic reference, and
 * restartStub closes whatever is there before putting a freshly loaded server in its place. reset
 * starts a coroutine that reads the SSE event stream and keeps only watcher data events for this
 * manager's session. It classifies each changed path, restarts the server, and on a contract change
 * also reloads scenarios and stored results. stop tears all of this down, while lastUpdated,
 * refreshed by touch, feeds the expiry check.
 */
package io.ralraro.studio.internal.core.studio.session.watch

import io.ralraro.core.RalraroConfig
import io.ralraro.core.configFilePath
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.stub.API
import io.ralraro.stub.HttpStub
import io.ralraro.stub.contractInfoToHttpExpectations
import io.ralraro.studio.internal.core.studio.common.orDefault
import io.ralraro.studio.internal.core.studio.events.EventType
import io.ralraro.studio.internal.core.studio.events.FileWatcher
import io.ralraro.studio.internal.core.studio.events.MockDataStore
import io.ralraro.studio.internal.core.studio.events.SseEvent
import io.ralraro.studio.internal.core.studio.events.SseService
import io.ralraro.studio.internal.core.studio.config.MockServerConfig
import io.ralraro.studio.internal.core.studio.dto.WatcherEvent
import io.ralraro.studio.internal.core.studio.events.direct.MockEventRelay
import io.ralraro.studio.internal.core.studio.events.direct.OpenApiCoverageListener
import io.ralraro.studio.internal.core.studio.process.examplesDirFor
import io.ralraro.studio.internal.core.studio.process.isWithin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.io.File
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

@Suppress("unused")
class StubManager(
    private val name: String,
    val config: MockServerConfig,
    val eventRelay: MockEventRelay,
    private val coverageListener: OpenApiCoverageListener,
    private val sseService: SseService,
    private val resultStore: MockDataStore,
    private val fileWatcher: FileWatcher,
    private val sessionId: String,
    private var lastUpdated: Date = Date(),
) : MockServer {
    /**
     * IO-dispatched scope that owns the watcher coroutine; stop cancels it, which ends the
     * watcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Null while no server is running; getAndSet(null) lets restart and stop each take the current
     * server exactly once before closing it.
     */
    private val stub = AtomicReference<HttpStub?>()
    private val examplesDir = examplesDirFor(File(config.specPath))
    // The running watcher, cancelled when reset launches another one.
    private var watcher: Job? = null

    override fun isExpired(timeoutSeconds: Long): Boolean = isExpired(lastUpdated, timeoutSeconds)

    init {
        // Watch the examples directory so that the stub is reloaded when examples change
        fileWatcher.watchDirectory(examplesDir)
    }

    /**
     * Marks the session as used now, which pushes back the point at which isExpired reports true.
     */
    fun touch() {
        lastUpdated = Date()
    }

    private fun createStub(): HttpStub {
        val contractInfo = API.loadContractStubsFromFiles(listOf(ContractPathData("", config.specPath)), emptyList(), RalraroConfig(), endPointDirForToFileGen = true)
        return HttpStub(
            features = contractInfo.map { it.first },
            httpExpectations = contractInfoToHttpExpectations(contractInfo),
            host = NetworkDefaults.BIND_ADDRESS,
            port = config.port,
            configurationFilePath = configFilePath,
            mockEvents = listOf(eventRelay)
        )
    }

    @Synchronized
    private fun restartStub() {
        // Closes the old server before a new one is built on the same port.
        // Restarts run one at a time, so a later one closes the server the earlier one built.
        stub.getAndSet(null)?.close()
        stub.set(createStub())
    }

    override fun reset() {
        watcher?.cancel()
        watcher = launchWatcher()
        restartStub()
    }

    override fun stop() {
        stub.getAndSet(null)?.close()
        eventRelay.close()
        scope.cancel()
        fileWatcher.unwatchFile(examplesDir)
    }

    private fun launchWatcher() = scope.launch {
        sseService.events().collect { session ->
            val event = session.valueFor(sessionId) ?: return@collect
            // Only file-watcher data events can trigger a reload, so other sources and event types
            // for the same session are ignored.
            if(event.id == "WATCHER" && event.event == EventType.DATA) {
                val kind = classifyEvent(event) ?: return@collect
                restartStub()
                // Example edits need only the restart, but a contract edit also changes the
                // scenarios, so the coverage tracker and the stored results for this name are
                // reloaded.
                if (kind == ArtifactKind.SPEC) {
                    coverageListener.loadScenarios()
                    resultStore.reload(name)
                }
            }
        }
    }

    // Tells whether a watcher event concerns the spec file, the examples directory or neither
    private fun classifyEvent(event: SseEvent): ArtifactKind? {
        val path = Json.decodeFromString<WatcherEvent>(event.data).node.path
        val changedFile = File(path)
        return when {
            // Compares the changed file's canonical path with specPath as stored; anything
            // inside examplesDir counts as examples, and everything else yields null and is
            // skipped.
            changedFile.canonicalPath == config.specPath -> ArtifactKind.SPEC
            isWithin(examplesDir, changedFile) -> ArtifactKind.EXAMPLES
            else -> null
        }
    }

    override fun getBootstrapServers(): String {
        return "http://${NetworkDefaults.BIND_ADDRESS.orDefault()}:${config.port}"
    }

    enum class ArtifactKind { SPEC, EXAMPLES }
}
