/*
 * Builds proxy settings from a string map of options, filling defaults for missing or unparsable
 * values and failing only when targetBaseURL is absent; recorded output goes to a writer rooted at
 * the canonical path of the given directory.
 */
package io.ralraro.studio.internal.core.studio.auth

import io.ralraro.proxy.FileWriter
import io.ralraro.proxy.RealFileWriter
import io.ralraro.studio.internal.core.studio.process.resolvePort
import io.ralraro.studio.internal.core.studio.session.watch.NetworkDefaults
import java.io.File

data class ProxyConfig(
    val host: String,
    val port: Int,
    val targetBaseURL: String,
    val outputDir: FileWriter,
    val filter: String = "",
    val timeoutInMilliseconds: Long = 6000
) {
    companion object ProxyConfigFactory {
        fun create(configMap: Map<String, String>, parentFile: File): Result<ProxyConfig> {
            val host = configMap["host"] ?: NetworkDefaults.BIND_ADDRESS
            // A port value that is not an integer, such as "80a", falls back to the port
            // SystemUtils supplies rather than causing a failure.
            val port = configMap["port"]?.toIntOrNull() ?: resolvePort()
            val baseUrl = configMap["targetBaseURL"] ?: return Result.failure(IllegalArgumentException("Missing targetBaseURL"))
            val outputDir = RealFileWriter(parentFile.canonicalPath)
            val filter = configMap["filter"] ?: ""
            val timeoutInMilliseconds = configMap["timeoutInMilliseconds"]?.toLongOrNull() ?: 6000L

            return Result.success(ProxyConfig(host, port, baseUrl, outputDir, filter, timeoutInMilliseconds))
        }
    }
}
