/*
 * Builds a mock server configuration from string parameters and returns a Result instead of
 * throwing. fromMap reads specPath and port, passes the port choice to validatePort, and then
 * checks the spec file on disk. The first check that fails becomes the returned failure.
 */
package io.ralraro.studio.internal.core.studio.config

import io.ralraro.studio.internal.core.studio.process.isPortAvailable
import io.ralraro.studio.internal.core.studio.process.resolvePort
import java.io.File

data class MockServerConfig(
    val specPath: String,
    val port: Int
) {
    companion object Factory {
        fun fromMap(params: Map<String, String>, portSetting: String?): Result<MockServerConfig> {
            // A missing specPath fails at once, before any port is resolved or probed.
            val specPath: String = params["specPath"] ?: return Result.failure(IllegalArgumentException("Missing specPath"))
            // A non-numeric port such as "abc" fails toIntOrNull and is treated as absent, so a
            // port is resolved from portSetting instead of being rejected.
            val port: Int = validatePort(params["port"]?.toIntOrNull(), portSetting).getOrElse { return Result.failure(it) }

            // Existence is checked before readability because File.canRead is also false for a
            // missing file, and that would otherwise report the less precise message.
            val file = File(specPath)
            if (!file.exists()) return Result.failure(IllegalArgumentException("File does not exist: $specPath"))
            if (!file.canRead()) return Result.failure(IllegalArgumentException("Cannot read file: $specPath"))

            return Result.success(MockServerConfig(specPath, port))
        }

        // Without an explicit port, one is resolved from the setting; an explicit port must be free and in range.
        private fun validatePort(port: Int?, portSetting: String?): Result<Int> {
            if (port == null) return Result.success(resolvePort(portSetting))

            if (port !in 0..65535) return Result.failure(IllegalArgumentException("Invalid port number: $port"))
            if (!isPortAvailable(port)) return Result.failure(IllegalArgumentException("Port $port is already in use. Leave the port blank to get a random free port."))

            return Result.success(port)
        }
    }
}
