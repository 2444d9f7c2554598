/*
 * Runs an in-memory Kafka broker for a mock session, using the configured port and examples path
 * plus properties from configuration. brokerRef holds the running broker; nothing starts one until
 * reset is called. reset wipes the log directory and then swaps in a new broker. stop clears the
 * reference and only logs failures.
 */
package io.ralraro.studio.internal.core.studio.session.watch

import io.ralraro.core.utilities.readEnvVarOrProperty
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.studio.internal.core.studio.config.MockServerConfig
import io.ralraro.studio.internal.core.studio.process.hostOrDefault
import java.io.File
import java.util.Date
import java.util.Properties
import java.util.concurrent.atomic.AtomicReference

/**
 * The same key is read as an environment variable or a system property, and its text is parsed in
 * Properties format.
 */
private const val PROPERTIES_ENV_KEY = "KAFKA_PROPERTIES"

class KafkaMockServer(
    val config: MockServerConfig,
    private val createdAt: Date = Date()
) : MockServer {
    /**
     * Null before the first reset, after stop, and when a restart fails to start a broker.
     */
    private val brokerRef = AtomicReference<KafkaMock?>()

    private fun startBroker(): KafkaMock {
        return KafkaMock.startInMemoryBroker(
            brokerPort = config.port,
            streamsSpecFiles = listOf(File(config.specPath)),
            properties = loadProperties()
        )
    }

    private fun restartBroker() {
        // Clears the reference before stopping, so a failed start leaves it null.
        brokerRef.getAndSet(null)?.stop()
        brokerRef.set(startBroker())
    }

    override fun reset() {
        // Clear the broker's on-disk log directory before restarting
        if (File("kafka-logs").exists()) {
            File("kafka-logs").deleteRecursively()
        }
        restartBroker()
    }

    override fun stop() {
        try {
            // The reference is already cleared even if stop throws.
            brokerRef.getAndSet(null)?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getBootstrapServers(): String {
        // For example, port 9092 and the default host give "localhost:9092".
        return "${hostOrDefault("localhost")}:${config.port}"
    }

    override fun isExpired(timeoutSeconds: Long): Boolean {
        // Measured from construction, not from the last reset.
        return isExpired(this.createdAt, timeoutSeconds)
    }

    private fun loadProperties(): Properties {
        // An unset key yields empty Properties; on a parse failure, whatever loaded before the
        // error is still returned.
        val propertiesString = readEnvVarOrProperty(PROPERTIES_ENV_KEY, PROPERTIES_ENV_KEY) ?: ""
        val properties = Properties()
        runCatching {
            properties.load(propertiesString.reader())
        }.onFailure {
            println("Failed to load Kafka properties from '$PROPERTIES_ENV_KEY'. Error: ${it.message}")
            println("Properties: $propertiesString")
        }
        return properties
    }
}
