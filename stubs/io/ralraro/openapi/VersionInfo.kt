/*
 * Stand-in for the maker's OpenAPI module build description, which can't be had.
 */
package io.ralraro.openapi

object VersionInfo {
    val version: String = "stand-in"

    fun describe(): String = "v$version"
}
