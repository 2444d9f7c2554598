/*
 * Stand-in for the maker's io.ralraro.core utilities, which can't be had: process exit, flags read
 * from system properties or the environment, base URL checks and contract path data.
 */
package io.ralraro.core.utilities

import java.net.URI
import kotlin.system.exitProcess

object SystemExit {
    fun exitWith(code: Int): Nothing = exitProcess(code)
}

object Flags {
    fun getStringValue(name: String): String? = System.getProperty(name) ?: System.getenv(name)

    /** Sets the flags as system properties while block runs, then puts back what was there. */
    fun <T> using(vararg flags: Pair<String, String>, block: () -> T): T {
        val previous = flags.associate { (name, _) -> name to System.getProperty(name) }
        flags.forEach { (name, value) -> System.setProperty(name, value) }
        try {
            return block()
        } finally {
            previous.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
        }
    }
}

enum class URIValidationResult(val message: String) {
    URIParsingError("Please specify a valid URL in 'scheme://host[:port][path]' format, e.g. http://localhost:9000"),
    InvalidURLSchemeError("Please specify a valid scheme / protocol (http or https)"),
    InvalidPortError("Please specify a valid port number"),
    Success("This URL is valid");
}

object Utilities {
    fun validateTestOrStubUri(uri: String): URIValidationResult {
        val parsed = runCatching { URI(uri) }.getOrNull() ?: return URIValidationResult.URIParsingError
        if (parsed.host.isNullOrBlank()) return URIValidationResult.URIParsingError
        if (parsed.scheme?.lowercase() !in listOf("http", "https")) return URIValidationResult.InvalidURLSchemeError
        if (parsed.port != -1 && parsed.port !in 1..65535) return URIValidationResult.InvalidPortError
        return URIValidationResult.Success
    }
}

fun readEnvVarOrProperty(envVarName: String, propertyName: String): String? =
    System.getenv(envVarName) ?: System.getProperty(propertyName)

data class ContractPathData(val baseDir: String, val path: String)
