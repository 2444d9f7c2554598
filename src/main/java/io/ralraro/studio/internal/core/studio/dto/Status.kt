/*
 * The body of the status answer.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class Status(val status: String)
