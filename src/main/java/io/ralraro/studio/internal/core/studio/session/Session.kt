/*
 * A session's user identifier and name, plus a way to mark it used.
 */
package io.ralraro.studio.internal.core.studio.session

interface Session {
    fun touch()
    val userIdentifier: String
    val name: String
}
