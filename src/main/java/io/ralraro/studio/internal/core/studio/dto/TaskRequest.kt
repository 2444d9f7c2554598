/*
 * Names the registered task to start.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class TaskRequest(val id: String)
