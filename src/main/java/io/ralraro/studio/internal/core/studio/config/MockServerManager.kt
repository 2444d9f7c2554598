/*
 * Starts and stops mock servers for spec files and records the running ones in a deque that every
 * manager instance shares. startMock picks a server and an event publisher by spec type, resets
 * the server on an IO coroutine, records a MockServerMetaInfo and publishes a start event; stopMock
 * undoes this for the caller's own session on the same spec path. For OpenAPI mocks the publisher
 * calls back into storeMockData and touches the stub, and findTestData reads stored records back.
 * Each instance also registers a JVM shutdown hook that stops its mocks.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.studio.internal.core.studio.StudioServices
import io.ralraro.studio.internal.core.studio.events.FileWatcher
import io.ralraro.studio.internal.core.studio.events.MockDataStore
import io.ralraro.studio.internal.core.studio.events.SseService
import io.ralraro.studio.internal.core.studio.analytics.AnalyticsTracker
import io.ralraro.studio.internal.core.studio.dto.MockDataRequest
import io.ralraro.studio.internal.core.studio.dto.ProcEvent
import io.ralraro.studio.internal.core.studio.dto.TestData
import io.ralraro.studio.internal.core.studio.dto.mock.MockData
import io.ralraro.studio.internal.core.studio.dto.mock.MockStartResult
import io.ralraro.studio.internal.core.studio.events.direct.MockEventRelay
import io.ralraro.studio.internal.core.studio.events.direct.OpenApiCoverageListener
import io.ralraro.studio.internal.core.studio.events.direct.StaticEventPublisher
import io.ralraro.studio.internal.core.studio.process.EventBroadcaster
import io.ralraro.studio.internal.core.studio.process.Mode
import io.ralraro.studio.internal.core.studio.process.requireSpecType
import io.ralraro.studio.internal.core.studio.process.SpecType
import io.ralraro.studio.internal.core.studio.process.hostOrDefault
import io.ralraro.studio.internal.core.studio.session.watch.KafkaMockServer
import io.ralraro.studio.internal.core.studio.session.watch.MockServer
import io.ralraro.studio.internal.core.studio.session.watch.StubManager
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * ownerId tags every session this instance starts, and stop and lookup operations act only on
 * sessions whose sessionId equals it.
 */
class MockServerManager(
    private val sseService: SseService,
    private val store: MockDataStore,
    private val fileWatcher: FileWatcher,
    private val analyticsTracker: AnalyticsTracker,
    private val eventSink: EventBroadcaster,
    private val ownerId: String,
) {
    constructor(services: StudioServices, ownerId: String) : this(
        services.sseService, services.mockDataStore, services.fileWatcher, services.analyticsTracker, services.eventBroadcaster, ownerId
    )

    companion object {
        // Shared by all manager instances; each session records the owner that started it.
        private val activeMocks = ConcurrentLinkedDeque<MockServerMetaInfo>()

        // Used by the OpenAPI event callback so that each mock event is saved under that mock's
        // id.
        private fun storeMockCallback(manager: MockServerManager, key: String, data: MockData, request: MockDataRequest) = manager.storeMockData(key, data, request)

        // The event data and request are ignored and only the stub is touched.
        private fun refreshMock(stub: StubManager, data: MockData, request: MockDataRequest) = stub.touch()

        // Any exception thrown here, including one from requireSpecType, reaches startMock's catch
        // before a session is recorded.
        private fun createMockServer(config: MockServerConfig, mockId: String, manager: MockServerManager): Pair<MockServer, EventPublisher> = when (requireSpecType(File(config.specPath))) {
            SpecType.OPENAPI -> {
                val tracker = OpenApiCoverageListener(mockId, File(config.specPath), manager.sseService, manager.ownerId)
                val eventPublisher = MockEventRelay(mockId, manager.sseService, tracker, manager.analyticsTracker, manager.ownerId)
                // The store callback needs only the mock id, but the touch callback captures
                // mockServer, so it can be added only once StubManager, which itself takes the
                // publisher, has been built.
                eventPublisher.addCallback { data, request -> storeMockCallback(manager, mockId, data, request) }
                val mockServer = StubManager(mockId, config, eventPublisher, tracker, manager.sseService, manager.store, manager.fileWatcher, manager.ownerId)
                eventPublisher.addCallback { data, request -> refreshMock(mockServer, data, request) }
                mockServer to eventPublisher
            }

            // AsyncAPI mocks get no coverage tracker or callbacks, so nothing reaches the mock
            // data store for them.
            SpecType.ASYNCAPI -> KafkaMockServer(config) to StaticEventPublisher(mockId)
        }

        // Runs on the shutdown hook thread, which runBlocking holds until every stop returns and a
        // further one-second delay passes.
        private fun runShutdown(manager: MockServerManager) {
            runBlocking {
                stopAllMocks(manager)
                delay(1000)
            }
        }

        private fun encodeMockData(data: MockData): String =
            Json.encodeToString(MockData.serializer(), data)

        private fun readTestData(file: File): List<TestData>? =
            Json.decodeFromString(ListSerializer(TestData.serializer()).nullable, file.readText())

        private fun matchesMock(config: MockServerConfig, session: MockServerMetaInfo) = session.config.specPath == config.specPath

        fun stopAllMocks(manager: MockServerManager) = manager.stopEveryMock()
    }

    init {
        // Each constructed manager adds its own hook, and the hook thread keeps a reference to
        // this manager until the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { runShutdown(this) })
    }

    fun startMock(config: MockServerConfig): Result<MockStartResult> {
        // A new id on every start, so restarting the same spec gives a new mockId and a new store
        // key.
        val mockId = UUID.randomUUID().toString()
        // Stopping this owner's same-path mock first means this method leaves at most one session
        // per owner and spec path.
        stopMock(config)
        return try {
            val (mockServer, pub) = createMockServer(config, mockId, this)
            // reset runs asynchronously; its exceptions are printed and never reach this method's
            // catch.
            val job = CoroutineScope(Dispatchers.IO).launch {
                try {
                    mockServer.reset()
                } catch (e: Exception) { e.printStackTrace() }
            }
            val session = MockServerMetaInfo(config, pub, AtomicReference(mockServer), AtomicReference(job), ownerId)
            // A job that has already been cancelled, or has failed, counts as a failed start and the
            // session is not recorded.
            if (job.isCancelled) return Result.failure(Exception("Mock server failed to start"))
            activeMocks.add(session)
            // Published after the session is recorded, so stopMock can already find the mock that
            // listeners are told about.
            eventSink.publish(ProcEvent(Mode.MOCK, config.specPath, mockId, false, hostOrDefault("localhost"), config.port))
            Result.success(
                MockStartResult(
                    port = config.port,
                    kafkaBootstrapServers = mockServer.getBootstrapServers(),
                    message = "Mock server started successfully",
                    specPath = config.specPath,
                    mockId = mockId,
                )
            )
        } catch (e: Exception) {
            // Stops this owner's recorded session on the same spec path, if one exists, before the
            // error is returned.
            stopMock(config)
            Result.failure(e)
        }
    }

    private fun storeMockData(storeKey: String, data: MockData, request: MockDataRequest) {
        // storeKey is the mock id from the event callback, so records are grouped per started
        // mock.
        store.save(storeKey, request.storeKey(), data) { encodeMockData(it) }
    }

    fun findTestData(storeKey: String, request: MockDataRequest): List<TestData>? {
        // A file holding JSON null makes readTestData, and so this method, return null.
        return store.load(storeKey, request.storeKey()) { readTestData(it) }
    }

    fun stopMock(config: MockServerConfig): Boolean {
        // Only the first session owned by this manager on the same spec path is taken; with none,
        // false is returned.
        val session = activeMocks.firstOrNull { session -> session.sessionId == ownerId && session.config.specPath == config.specPath } ?: return false
        val job = session.jobRef.getAndSet(null)
        // getAndSet(null) lets only one concurrent caller take the server; a later caller sees
        // null and returns false.
        val srv = session.serverRef.getAndSet(null) ?: return false
        srv.stop()
        // Taken from the publisher because the session does not keep the mockId from startMock.
        val mockId = session.sseEventPublisher.sessionKey
        eventSink.retire(ProcEvent(Mode.MOCK, session.config.specPath, mockId, true, hostOrDefault("localhost"), session.config.port))
        runBlocking {
            // cancel only requests cancellation and does not wait for reset to end; the 5000 ms
            // timeout bounds the block.
            withTimeout(5000) {
                try {
                    job?.cancel()
                } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                    println("Mock server job has been cancelled by user")
                }
            }
        }
        // Removes every owned session on this spec path, not only the one found above.
        activeMocks.removeIf { it.sessionId == ownerId && matchesMock(config, it) }
        session.sseEventPublisher.close()
        return true
    }

    private fun ownedMocks(): List<MockServerMetaInfo> = activeMocks.filter { it.sessionId == ownerId }

    /**
     * The loop visits every owner's sessions, but stopMock matches by this manager's owner, so
     * only its own sessions on those paths stop; the concurrent deque allows removal during
     * iteration.
     */
    private fun stopEveryMock() = activeMocks.forEach { stopMock(it.config) }

    /**
     * Stops each owned session for which isExpired(timeoutSeconds) returns true.
     */
    fun stopMocksFor(timeoutSeconds: Long) = ownedMocks().filter { it.isExpired(timeoutSeconds) }.forEach { stopMock(it.config) }
}
