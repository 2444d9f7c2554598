/*
 * The session cookie's content: a new random id for every session.
 */
package io.ralraro.studio.internal.core.studio.dto

import java.util.UUID

data class RalraroSession(val id: String = UUID.randomUUID().toString())
