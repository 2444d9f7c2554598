/*
 * One channel's entry in a mock usage report.
 */
package io.ralraro.async.core.report

import com.fasterxml.jackson.annotation.JsonProperty

data class MockUsageChannel(
    @JsonProperty("name")
    val name: String,
    @JsonProperty("operation")
    val operation: String,
    @JsonProperty("count")
    val count: Int,
)
