/*
 * Stand-in for the maker's io.ralraro.proxy, which can't be had: a recording proxy on Ktor. It
 * forwards each request to the target and returns the answer unchanged, records the exchange, and
 * on close writes proxy_generated.yaml, an OpenAPI specification of the recorded paths and
 * operations, through its FileWriter.
 */
package io.ralraro.proxy

import io.ktor.client.HttpClient
import io.ktor.client.engine.apache.Apache
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.ContentType
import io.ktor.server.application.call
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.uri
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.util.filter
import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.swagger.v3.core.util.Yaml
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.Operation
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.Paths
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.MediaType
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.responses.ApiResponse
import io.swagger.v3.oas.models.responses.ApiResponses
import java.io.Closeable
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

interface FileWriter {
    fun writeText(fileName: String, content: String)
}

class RealFileWriter(private val directory: String) : FileWriter {
    override fun writeText(fileName: String, content: String) {
        File(directory).mkdirs()
        File(directory, fileName).writeText(content)
    }
}

class Proxy(
    host: String,
    port: Int,
    private val targetBaseURL: String,
    private val outputDir: FileWriter,
    keyData: Any?,
    timeoutInMilliseconds: Long,
    filter: String,
    private val requestObserver: (HttpRequest, HttpResponse) -> Unit,
) : Closeable {
    private val recorded = CopyOnWriteArrayList<Pair<HttpRequest, HttpResponse>>()
    private val client = HttpClient(Apache) {
        expectSuccess = false
        followRedirects = false
        install(HttpTimeout) { requestTimeoutMillis = timeoutInMilliseconds }
    }
    private val skippedHeaders = setOf(HttpHeaders.Host, HttpHeaders.ContentLength, HttpHeaders.TransferEncoding, HttpHeaders.Connection, HttpHeaders.ContentType)

    private val server: ApplicationEngine = embeddedServer(Netty, port = port, host = host) {
        routing {
            route("{...}") {
                handle {
                    val body = call.receive<ByteArray>()
                    val contentType = call.request.headers[HttpHeaders.ContentType]
                    val answer = client.request(targetBaseURL.trimEnd('/') + call.request.uri) {
                        method = HttpMethod.parse(call.request.httpMethod.value)
                        call.request.headers.filter { name, _ -> skippedHeaders.none { it.equals(name, true) } }.forEach { name, values -> values.forEach { headers.append(name, it) } }
                        if (body.isNotEmpty()) setBody(ByteArrayContent(body, contentType?.let(ContentType::parse) ?: ContentType.Application.OctetStream))
                    }
                    val answerBody = answer.readBytes()
                    val request = HttpRequest(call.request.httpMethod.value, call.request.path(), mapOfNotNull(contentType), body.decodeToString().ifEmpty { null })
                    val response = HttpResponse(answer.status.value, mapOfNotNull(answer.headers[HttpHeaders.ContentType]), answerBody.decodeToString())
                    recorded.add(request to response)
                    requestObserver(request, response)
                    answer.headers.filter { name, _ -> skippedHeaders.none { it.equals(name, true) } }.forEach { name, values -> values.forEach { call.response.headers.append(name, it, safeOnly = false) } }
                    call.respondBytes(answerBody, answer.headers[HttpHeaders.ContentType]?.let(ContentType::parse), HttpStatusCode.fromValue(answer.status.value))
                }
            }
        }
    }.start(wait = false)

    private fun mapOfNotNull(contentType: String?) = contentType?.let { mapOf(HttpHeaders.ContentType to it) }.orEmpty()

    /** The recorded paths, with each method and each status seen, as an OpenAPI document. */
    private fun generatedSpecification(): String {
        val paths = Paths()
        recorded.groupBy { it.first.path.orEmpty() }.forEach { (path, exchanges) ->
            val item = PathItem()
            exchanges.groupBy { it.first.method.orEmpty().uppercase() }.forEach { (method, byMethod) ->
                val responses = ApiResponses()
                byMethod.forEach { (_, response) ->
                    responses.addApiResponse(response.status.toString(), ApiResponse().description("Recorded response").apply {
                        response.headers[HttpHeaders.ContentType]?.substringBefore(';')?.let { content(Content().addMediaType(it, MediaType().schema(Schema<Any>()))) }
                    })
                }
                item.operation(PathItem.HttpMethod.valueOf(method), Operation().summary("$method $path").responses(responses))
            }
            paths.addPathItem(path, item)
        }
        return Yaml.pretty(OpenAPI().info(Info().title("Recorded from $targetBaseURL").version("1.0.0")).paths(paths))
    }

    override fun close() {
        server.stop(100, 1000)
        client.close()
        outputDir.writeText("proxy_generated.yaml", generatedSpecification())
    }
}
