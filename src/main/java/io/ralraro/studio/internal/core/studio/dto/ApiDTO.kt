/*
 * Serializable record pairing an HTTP method and path with an integer status.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ApiDTO(val method: String, val path: String, val status: Int)
