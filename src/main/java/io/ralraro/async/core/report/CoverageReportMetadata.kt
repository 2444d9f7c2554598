/*
 * Holds one specification's coverage report as a record whose JSON field names are fixed by the
 * Jackson annotations, with a list of per-channel entries.
 */
package io.ralraro.async.core.report

import com.fasterxml.jackson.annotation.JsonProperty

data class CoverageReportMetadata(
    @JsonProperty("type")
    val type: String,
    @JsonProperty("repository")
    val repository: String? = null,
    @JsonProperty("branch")
    val branch: String? = null,
    @JsonProperty("specification")
    val specification: String,
    @JsonProperty("serviceType")
    val serviceType: String,
    @JsonProperty("channels")
    val channels: List<CoverageReportChannel>,
)
