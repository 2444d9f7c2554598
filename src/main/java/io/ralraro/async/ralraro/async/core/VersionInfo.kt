/*
 * Exposes fixed build coordinates and commit identifiers as constants, with a helper that formats
 * the version string for display.
 */
package io.ralraro.async.ralraro.async.core

/**
 * Build version information.
 */
internal object VersionInfo {
    val version: String = "1.0.2"

    val gitCommit: String = "9c5ab40369036b92b1c8d071d54a38a74e260d65"

    /**
     * Matches the first eight characters of gitCommit.
     */
    val gitShortCommit: String = "9c5ab403"

    val group: String = "io.ralraro.async"

    val name: String = "ralraro-async-core"

    /**
     * Returns a formatted version string for display.
     * Format: "v<version>".
     */
    fun describe(): String {
        // With version 1.0.2 this returns "v1.0.2".
        return "v$version"
    }
}
