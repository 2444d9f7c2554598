/*
 * Starts an embedded Netty server on port 9000, on all interfaces, as soon as it is constructed.
 * It serves the studio module, which is configured from the given specs directory and settings.
 * close shuts down every registered session before it stops the engine, then posts the usage left.
 */
package io.ralraro.studio.internal.core.studio

import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ralraro.studio.internal.config.StudioSettings
import io.ralraro.studio.internal.core.studio.analytics.AnalyticsTracker
import io.ralraro.studio.internal.core.studio.process.hostOrDefault
import io.ralraro.studio.internal.core.studio.session.SessionRegistry
import io.ralraro.studio.internal.core.studio.session.watch.NetworkDefaults
import java.io.Closeable
import java.io.File

class StudioServer(specsDir: File, settings: StudioSettings) : Closeable {
    private val engine: NettyApplicationEngine = embeddedServer(Netty, 9000, module = {
        configureStudio(specsDir, settings)
    }, host = NetworkDefaults.BIND_ADDRESS)

    init {
        engine.start(wait = false)
        println("Ralraro Studio is running on http://${hostOrDefault("localhost")}:9000/_ralraro/studio, press Ctrl+C to stop")
    }

    override fun close() {
        println("Stopping Studio Services...")
        SessionRegistry.closeAll()
        println("Stopping Ralraro Studio...")
        // Allows one second of grace for in-flight requests and at most five seconds overall.
        engine.stop(1000, 5000)
        AnalyticsTracker.stopPublishing()
    }
}
