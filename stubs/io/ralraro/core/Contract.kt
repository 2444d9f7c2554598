/*
 * Stand-in for the maker's io.ralraro.core contract model, which can't be had: a specification's
 * scenarios (one per path, method, request content type and response status), HTTP messages,
 * results and the backward compatibility check between two specifications.
 */
package io.ralraro.core

import io.ralraro.conversions.convertPathParameterStyle
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.media.MediaType

val OPENAPI_FILE_EXTENSIONS = listOf("yaml", "yml", "json")

const val configFilePath = "ralraro.yaml"

class RalraroConfig

enum class TestResult { Success, Failed, NotCovered, MissingInSpec }

sealed class Result {
    object Success : Result()

    data class Failure(val message: String, val breadCrumb: String = "") : Result() {
        fun reportString(): String = if (breadCrumb.isBlank()) message else "$breadCrumb: $message"
    }
}

data class Results(val results: List<Result>)

data class HttpRequest(
    val method: String?,
    val path: String?,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
) {
    fun toLogString(): String = logString("$method $path", headers, body)
}

data class HttpResponse(val status: Int, val headers: Map<String, String> = emptyMap(), val body: String? = null) {
    fun toLogString(): String = logString("$status", headers, body)
}

private fun logString(firstLine: String, headers: Map<String, String>, body: String?): String =
    (listOf(firstLine) + headers.map { (name, value) -> "$name: $value" } + listOfNotNull(body?.let { "\n$it" })).joinToString("\n")

data class HttpRequestPattern(val method: String?)

data class HeadersPattern(val contentType: String?)

data class HttpResponsePattern(val status: Int, val headersPattern: HeadersPattern)

/** path keeps parameters as (name:type), e.g. /pets/(id:integer); convertPathParameterStyle gives /pets/{id}. */
data class Scenario(
    val path: String,
    val method: String,
    val status: Int,
    val requestContentType: String?,
    val operation: Operation,
    val responseContentType: String?,
    val responseMediaType: MediaType?,
    val operationMetadata: Map<String, String> = emptyMap(),
    val ignoreFailure: Boolean = false,
) {
    val httpRequestPattern = HttpRequestPattern(method)
    val httpResponsePattern = HttpResponsePattern(status, HeadersPattern(responseContentType))

    fun matches(requestMethod: String, requestPath: String): Boolean =
        requestMethod.equals(method, ignoreCase = true) && pathRegex.matches(requestPath)

    private val pathRegex: Regex
        get() = Regex(Regex("\\((\\w+):(\\w+)\\)").split(path).joinToString("[^/]+") { Regex.escape(it) })
}

data class Feature(val scenarios: List<Scenario>, val path: String)

/** Finds what a client of older could use and newer takes away or newly demands. */
fun testBackwardCompatibility(older: Feature, newer: Feature): Results {
    val failures = older.scenarios.mapNotNull { old ->
        val operation = "${old.method} ${convertPathParameterStyle(old.path)}"
        val samePath = newer.scenarios.filter { convertPathParameterStyle(it.path) == convertPathParameterStyle(old.path) }
        val sameOperation = samePath.filter { it.method == old.method }
        when {
            samePath.isEmpty() -> listOf(Result.Failure("Path ${convertPathParameterStyle(old.path)} was removed", operation))
            sameOperation.isEmpty() -> listOf(Result.Failure("Operation was removed", operation))
            sameOperation.none { it.status == old.status } -> listOf(Result.Failure("Response ${old.status} was removed", operation))
            else -> newlyRequired(old.operation, sameOperation.first().operation).map { Result.Failure(it, operation) }
        }
    }.flatten()
    return Results(failures)
}

private fun newlyRequired(old: Operation, new: Operation): List<String> {
    val oldParameters = old.parameters.orEmpty().filter { it.required == true }.map { it.`in` to it.name }.toSet()
    val parameters = new.parameters.orEmpty().filter { it.required == true && (it.`in` to it.name) !in oldParameters }
        .map { "New required ${it.`in`} parameter '${it.name}'" }
    val oldFields = old.requestBody?.content?.values?.flatMap { it.schema?.required.orEmpty() }.orEmpty().toSet()
    val fields = new.requestBody?.content?.values?.flatMap { it.schema?.required.orEmpty() }.orEmpty().toSet()
        .filter { it !in oldFields }.map { "New required field '$it' in the request body" }
    val body = if (new.requestBody?.required == true && old.requestBody?.required != true) listOf("The request body is newly required") else emptyList()
    return parameters + fields + body
}
