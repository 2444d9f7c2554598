/*
 * Stand-in for the maker's in-memory Kafka broker, which can't be had and is not rebuilt: it only
 * holds the broker port, accepting and closing connections, until stopped.
 */
package io.ralraro.kafka.mock

import java.io.File
import java.net.ServerSocket
import java.util.Properties
import kotlin.concurrent.thread

class KafkaMock private constructor(private val socket: ServerSocket) {
    init {
        thread(isDaemon = true) { while (!socket.isClosed) runCatching { socket.accept().close() } }
    }

    fun stop() = socket.close()

    companion object {
        fun startInMemoryBroker(brokerPort: Int, streamsSpecFiles: List<File>, properties: Properties): KafkaMock =
            KafkaMock(ServerSocket(brokerPort))
    }
}
