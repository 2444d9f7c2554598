/*
 * Holds one specification's mock usage report in the same shape as the coverage metadata, but its
 * channels list carries mock usage entries.
 */
package io.ralraro.async.core.report

import com.fasterxml.jackson.annotation.JsonProperty

data class MockUsageMetadata(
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
    val channels: List<MockUsageChannel>,
)
