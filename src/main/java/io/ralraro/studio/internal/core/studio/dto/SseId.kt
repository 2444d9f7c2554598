/*
 * The id under which a run's events reach the SSE stream.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class SseId(val eventId: String)
