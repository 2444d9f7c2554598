/*
 * Holds build coordinates for the studio module; describe() yields just the prefixed version,
 * v1.3.0, used in the version listing.
 */
package io.ralraro.studio

object VersionInfo {
    val version: String = "1.3.0"
    val gitCommit: String = "9df6535896b50b9e53772419b63d0702e5466189"
    val gitShortCommit: String = "9df65358"
    val group: String = "io.ralraro.studio"
    val name: String = "ralraro-studio"

    fun describe(): String {
        return "v$version"
    }
}
