/*
 * Selects recorded data, or the tests to run, by path, method, request content type and response
 * status. toIncludeFilter writes the selection as a test filter, with path templates as wildcards,
 * and storeKey names the recorded data it selects.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.conversions.convertPathParameterStyle
import io.ralraro.studio.internal.core.studio.dto.mock.MockServerEvent
import io.ralraro.studio.internal.core.studio.process.replaceTemplatesWithWildcard
import kotlinx.serialization.Serializable

@Serializable
data class TestDataRequest(
    val path: String,
    val method: String,
    val requestContentType: String? = null,
    val response: Int,
) {
    constructor(event: MockServerEvent, requestContentType: String?) :
        this(event.url, event.method, requestContentType, event.status)

    fun toIncludeFilter(): String = listOfNotNull(
        "PATH='${path.replaceTemplatesWithWildcard()}'",
        "METHOD='$method'",
        "STATUS='$response'",
        requestContentType?.let { "REQUEST-BODY.CONTENT-TYPE='$it'" },
    ).joinToString(" && ", "(", ")")

    /**
     * The converted path, method, request content type if any and response, joined with hyphens:
     * path "/pets", method "GET", no content type and response 200 give "/pets-GET-200".
     */
    fun storeKey(): String =
        listOfNotNull(convertPathParameterStyle(path), method, requestContentType, response).joinToString("-")
}

typealias MockDataRequest = TestDataRequest
