/*
 * The usage counts posted to the insights server for one set of labels.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class UsageDto(val labels: List<String>, val usages: List<UsageRecord>)

@Serializable
data class UsageRecord(val eventName: String, val count: Int)
