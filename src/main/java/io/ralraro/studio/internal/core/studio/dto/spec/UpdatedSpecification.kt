/*
 * A specification's path with the content to save or compare.
 */
package io.ralraro.studio.internal.core.studio.dto.spec

import kotlinx.serialization.Serializable

@Serializable
data class UpdatedSpecification(val path: String, val content: String)
