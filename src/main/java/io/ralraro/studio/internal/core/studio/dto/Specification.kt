/*
 * Serializable specification entry with path and name, whose type defaults to SpecType.OPENAPI's
 * string value.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.process.SpecType
import kotlinx.serialization.Serializable

@Serializable
data class Specification(
    val path: String,
    val name: String,
    val type: String = SpecType.OPENAPI.value
)
