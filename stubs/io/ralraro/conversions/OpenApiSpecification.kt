/*
 * Stand-in for the maker's io.ralraro.conversions, which can't be had: reads an OpenAPI file or
 * text with swagger-parser and turns it into scenarios, one per path, method, request content type
 * and response status.
 */
package io.ralraro.conversions

import io.ralraro.core.Feature
import io.ralraro.core.Scenario
import io.ralraro.core.pattern.ContractException
import io.swagger.v3.parser.OpenAPIV3Parser
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.parser.core.models.ParseOptions
import io.swagger.v3.parser.core.models.SwaggerParseResult
import java.io.File

class OpenApiSpecification(private val openApi: OpenAPI, private val path: String) {
    fun toFeature(): Feature = Feature(scenarios(), path)

    private fun scenarios(): List<Scenario> = openApi.paths.orEmpty().flatMap { (path, item) ->
        item.readOperationsMap().flatMap { (method, operation) ->
            val parameterTypes = (item.parameters.orEmpty() + operation.parameters.orEmpty())
                .filter { it.`in` == "path" }.associate { it.name to (it.schema?.type ?: "string") }
            val internalPath = path.replace(Regex("\\{(\\w+)}")) { "(${it.groupValues[1]}:${parameterTypes[it.groupValues[1]] ?: "string"})" }
            val requestContentTypes = operation.requestBody?.content?.keys?.toList()?.takeIf { it.isNotEmpty() } ?: listOf(null)
            operation.responses.orEmpty().filterKeys { it.toIntOrNull() != null }.flatMap { (status, response) ->
                requestContentTypes.map { contentType ->
                    Scenario(
                        path = internalPath,
                        method = method.name,
                        status = status.toInt(),
                        requestContentType = contentType,
                        operation = operation,
                        responseContentType = response.content?.keys?.firstOrNull(),
                        responseMediaType = response.content?.values?.firstOrNull(),
                        operationMetadata = listOfNotNull(
                            operation.operationId?.let { "operationId" to it },
                            operation.summary?.let { "summary" to it },
                            operation.tags?.let { "tags" to it.joinToString(",") },
                        ).toMap(),
                        ignoreFailure = operation.tags.orEmpty().contains("WIP"),
                    )
                }
            }
        }
    }

    companion object {
        private val options = ParseOptions().apply {
            isResolve = true
            isResolveFully = true
        }

        fun fromFile(path: String): OpenApiSpecification =
            from(OpenAPIV3Parser().readLocation(File(path).toURI().toString(), null, options), path)

        fun fromYAML(yaml: String, path: String): OpenApiSpecification =
            from(OpenAPIV3Parser().readContents(yaml, null, options), path)

        private fun from(result: SwaggerParseResult, path: String): OpenApiSpecification {
            val openApi = result.openAPI?.takeIf { it.openapi != null }
                ?: throw ContractException("$path is not a valid OpenAPI specification: ${result.messages.orEmpty().joinToString("; ")}")
            return OpenApiSpecification(openApi, path)
        }
    }
}

/** /pets/(id:integer) becomes /pets/{id}. */
fun convertPathParameterStyle(path: String): String = path.replace(Regex("\\((\\w+):\\w+\\)"), "{$1}")
