/*
 * Stand-in for the maker's io.ralraro.stub, which can't be had: a small HTTP mock on Ktor. It
 * answers a request from the example files that match it, else from the scenario of the
 * specification it matches (its example, or a body generated from the schema), and with 400 when
 * nothing matches. Each answer is reported to the mock event listeners.
 */
package io.ralraro.stub

import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ralraro.core.Feature
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.RalraroConfig
import io.ralraro.core.TestResult
import io.ralraro.core.pattern.readValue
import io.ralraro.core.responseBody
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.stub.listener.MockEvent
import io.ralraro.stub.listener.MockEventListener
import java.io.Closeable
import java.io.File

/** An example file of a specification: {"request": {"method", "path"}, "response": {"status", "body"}}. */
data class ScenarioStub(val method: String, val path: String, val response: HttpResponse)

object API {
    fun isOpenAPI(path: String): Boolean =
        runCatching { (readValue(File(path)) as JSONObjectValue).jsonObject.containsKey("openapi") }.getOrDefault(false)

    /** Each specification with the example files of its <name>_examples folder. */
    fun loadContractStubsFromFiles(
        contractPathDataList: List<ContractPathData>,
        dataDirPaths: List<String>,
        config: RalraroConfig,
        endPointDirForToFileGen: Boolean = false,
    ): List<Pair<Feature, List<ScenarioStub>>> = contractPathDataList.map { pathData ->
        val spec = File(pathData.path)
        val examples = (listOf(File(spec.absoluteFile.parentFile, "${spec.nameWithoutExtension}_examples")) + dataDirPaths.map(::File))
            .flatMap { dir -> dir.listFiles { file -> file.extension == "json" }.orEmpty().sortedBy { it.name } }
        OpenApiSpecification.fromFile(pathData.path).toFeature() to examples.map(::readExample)
    }

    private fun readExample(file: File): ScenarioStub {
        val example = ObjectMapper().readTree(file)
        val response = example.path("response")
        return ScenarioStub(
            example.path("request").path("method").asText("GET").uppercase(),
            example.path("request").path("path").asText("/"),
            HttpResponse(response.path("status").asInt(200), mapOf("Content-Type" to "application/json"), response.get("body")?.let { if (it.isTextual) it.asText() else it.toString() }),
        )
    }
}

fun contractInfoToHttpExpectations(contractInfo: List<Pair<Feature, List<ScenarioStub>>>): List<ScenarioStub> =
    contractInfo.flatMap { it.second }

class HttpStub(
    private val features: List<Feature>,
    private val httpExpectations: List<ScenarioStub> = emptyList(),
    host: String = "0.0.0.0",
    port: Int = 9000,
    val configurationFilePath: String? = null,
    private val mockEvents: List<MockEventListener> = emptyList(),
) : Closeable {
    private val server: ApplicationEngine = embeddedServer(Netty, port = port, host = host) {
        routing {
            route("{...}") {
                handle {
                    val request = HttpRequest(call.request.httpMethod.value, call.request.path(), body = call.receiveText().ifEmpty { null })
                    val (response, event) = answer(request)
                    mockEvents.forEach { it.onRespond(event) }
                    call.respondText(
                        response.body.orEmpty(),
                        response.headers["Content-Type"]?.let(ContentType::parse) ?: ContentType.Text.Plain,
                        HttpStatusCode.fromValue(response.status),
                    )
                }
            }
        }
    }.start(wait = false)

    private fun answer(request: HttpRequest): Pair<HttpResponse, MockEvent> {
        val method = request.method.orEmpty()
        val path = request.path.orEmpty()
        val scenarios = features.flatMap { it.scenarios }.filter { it.matches(method, path) }
        val example = httpExpectations.firstOrNull { it.method == method && it.path == path }
        val scenario = example?.let { stub -> scenarios.firstOrNull { it.status == stub.response.status } }
            ?: scenarios.filter { it.status in 200..299 }.minByOrNull { it.status }
            ?: return HttpResponse(400, body = "No operation in the specification matches $method $path").let {
                it to MockEvent(null, request, it, TestResult.MissingInSpec)
            }
        val response = example?.response ?: HttpResponse(
            scenario.status,
            scenario.httpResponsePattern.headersPattern.contentType?.let { mapOf("Content-Type" to it) }.orEmpty(),
            scenario.responseBody(),
        )
        return response to MockEvent(scenario, request, response, TestResult.Success)
    }

    override fun close() {
        server.stop(100, 1000)
    }
}
