/*
 * Serializable event describing a process by its Mode, spec path, id, host and port.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.process.Mode
import kotlinx.serialization.Serializable

@Serializable
data class ProcEvent(val type: Mode? = null, val specPath: String? = null, val id: String? = null, val remove: Boolean = false,  val host: String? = null, val port: Int? = null)
