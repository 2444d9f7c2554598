/*
 * Stand-in part of the maker's io.ralraro.core: builds request and response bodies from a
 * scenario's examples, or from its schema when it has none, and checks a body against a schema.
 */
package io.ralraro.core

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.Schema

private val mapper = ObjectMapper()

fun Scenario.responseBody(): String? = responseMediaType?.let(::bodyOf)

fun Scenario.requestBody(): String? = operation.requestBody?.content?.get(requestContentType)?.let(::bodyOf)

/** The path with each parameter filled from its example, or a value its schema allows. */
fun Scenario.requestPath(): String = Regex("\\((\\w+):(\\w+)\\)").replace(path) { match ->
    val parameter = operation.parameters.orEmpty().firstOrNull { it.`in` == "path" && it.name == match.groupValues[1] }
    (parameter?.example ?: parameter?.schema?.let(::sample) ?: "1").toString()
}

private fun bodyOf(media: MediaType): String? {
    val example = media.example ?: media.examples?.values?.firstOrNull()?.value ?: media.schema?.let(::sample) ?: return null
    return if (example is String && media.schema?.type == "string") example else mapper.writeValueAsString(example)
}

private fun sample(schema: Schema<*>): Any? = schema.example ?: schema.enum?.firstOrNull() ?: when (schema.type ?: schema.types?.firstOrNull()) {
    "object", null -> schema.properties?.mapValues { (_, property) -> sample(property) } ?: schema.allOf?.firstOrNull()?.let(::sample)
    "array" -> listOfNotNull(schema.items?.let(::sample))
    "integer" -> 1
    "number" -> 1.5
    "boolean" -> true
    else -> when (schema.format) {
        "date" -> "2024-01-01"
        "date-time" -> "2024-01-01T00:00:00Z"
        else -> "string"
    }
}

/** Lists where body breaks the schema: wrong types and missing required properties, at any depth. */
fun mismatches(schema: Schema<*>?, body: JsonNode?, at: String = "body"): List<String> {
    if (schema == null || body == null) return emptyList()
    val wrongType = when (schema.type ?: schema.types?.firstOrNull()) {
        "object" -> !body.isObject
        "array" -> !body.isArray
        "integer" -> !body.isIntegralNumber
        "number" -> !body.isNumber
        "boolean" -> !body.isBoolean
        "string" -> !body.isTextual
        else -> false
    }
    if (wrongType) return listOf("$at should be ${schema.type ?: schema.types?.firstOrNull()}")
    val missing = schema.required.orEmpty().filter { body.isObject && !body.has(it) }.map { "$at.$it is required" }
    val properties = schema.properties.orEmpty().flatMap { (name, property) -> mismatches(property, body.get(name), "$at.$name") }
    val items = if (body.isArray) body.flatMapIndexed { index, item -> mismatches(schema.items, item, "$at[$index]") } else emptyList()
    return missing + properties + items
}
