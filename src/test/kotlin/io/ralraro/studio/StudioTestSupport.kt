package io.ralraro.studio

import io.ktor.client.HttpClient
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ralraro.standin.startInsightsReceiverStandIn
import io.ralraro.studio.internal.config.StudioSettings
import io.ralraro.studio.internal.core.studio.configureStudio
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

const val STUDIO = "/_ralraro/studio"

/** Usage posts that reached the insights receiver stand-in, which every test run starts first. */
val receivedUsage = CopyOnWriteArrayList<String>()

/**
 * The receiver's port goes into studio.insights.server.url. The organisation id test-org appears
 * in every posted path.
 */
val insights = startInsightsReceiver(freePort()).also { receiver ->
    System.setProperty("studio.organisation.id", "test-org")
    System.setProperty("studio.insights.server.url", "http://localhost:${receiver.address.port}")
}

/**
 * Each post is stored as its path, one space, then its body; the usage test matches on that shape.
 */
fun startInsightsReceiver(port: Int) = startInsightsReceiverStandIn(port) { path, body -> receivedUsage.add("$path $body") }

/**
 * Binding port 0 lets the OS choose a free port, and use closes the socket at once so the caller
 * can bind the port.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/**
 * Each call makes a new temp folder holding the Pets OpenAPI spec and a minimal AsyncAPI file, so
 * tests never share or change each other's files.
 */
fun specsDir(): File = Files.createTempDirectory("specs").toFile().also { dir ->
    dir.resolve("pets.yaml").writeText(PETS)
    dir.resolve("events.yaml").writeText("asyncapi: 2.6.0\ninfo:\n  title: Events\n  version: 1.0.0\nchannels: {}\n")
}

fun studio(dir: File = specsDir(), block: suspend ApplicationTestBuilder.(HttpClient, File) -> Unit) {
    // Read only for its side effect of starting the receiver and setting the insights properties.
    insights
    testApplication {
        application { configureStudio(dir, StudioSettings) }
        val client = createClient {
            install(HttpCookies)
            install(WebSockets)
            // Redirects are left unfollowed so that tests can assert on 302 statuses and their
            // Location headers.
            followRedirects = false
        }
        block(client, dir)
    }
}

suspend fun HttpClient.postJson(path: String, json: String): HttpResponse = post(path) {
    contentType(ContentType.Application.Json)
    setBody(json)
}

/** Asks for the data stored under a test or mock event until the run has stored it. */
suspend fun HttpClient.storedData(eventUrl: String, dataRequest: String, timeoutMillis: Long = 30_000): String = withTimeout(timeoutMillis) {
    var body: String
    do {
        delay(100)
        body = postJson(eventUrl, dataRequest).bodyAsText()
    } while ("No test result found" in body)
    body
}

/**
 * Settings are system properties with the studio. prefix. The property is cleared afterward, not
 * restored, so a value set before the call is lost.
 */
fun withSetting(key: String, value: String, block: () -> Unit) {
    System.setProperty("studio.$key", value)
    try {
        block()
    } finally {
        System.clearProperty("studio.$key")
    }
}

/**
 * POST /pets takes a JSON body with a string name and answers 201. GET /pets/{id} takes an integer
 * id, with example 7, and answers 200 with the example body id 7, name Rex.
 */
val PETS = """
openapi: 3.0.3
info:
  title: Pets
  version: 1.0.0
paths:
  /pets:
    post:
      requestBody:
        content:
          application/json:
            schema:
              type: object
              properties:
                name:
                  type: string
      responses:
        '201':
          description: created
  /pets/{id}:
    get:
      parameters:
        - name: id
          in: path
          required: true
          schema:
            type: integer
          example: 7
      responses:
        '200':
          description: one pet
          content:
            application/json:
              schema:
                type: object
                required: [id, name]
                properties:
                  id:
                    type: integer
                  name:
                    type: string
              example:
                id: 7
                name: Rex
""".trimIndent()
