/*
 * Stand-in for the maker's coverage endpoint, which can't be had: one operation and status of a
 * specification.
 */
package io.ralraro.test.reports.coverage

data class Endpoint(
    val path: String,
    val method: String,
    val responseStatus: Int,
    val requestContentType: String? = null,
    val responseContentType: String? = null,
)
