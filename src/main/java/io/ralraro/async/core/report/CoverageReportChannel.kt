/*
 * One channel's entry in a coverage report.
 */
package io.ralraro.async.core.report

import com.fasterxml.jackson.annotation.JsonProperty

data class CoverageReportChannel(
    @JsonProperty("name")
    val name: String,
    @JsonProperty("operation")
    val operation: String,
    @JsonProperty("count")
    val count: Int,
)
