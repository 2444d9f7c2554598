/*
 * Holds build coordinates for the executable module; describe() renders only the version with a v
 * prefix, giving v2.17.2.
 */
package io.ralraro.ralraro.executable

object VersionInfo {
    val version: String = "2.17.2"
    val gitCommit: String = "0efe501d5c48aed413849a98515d15bae5370680"
    val gitShortCommit: String = "0efe501d"
    val group: String = "io.ralraro"
    val name: String = "ralraro-executable"

    fun describe(): String {
        return "v$version"
    }
}
