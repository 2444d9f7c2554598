/*
 * Runs contract tests through the studio's HTTP endpoints against a local stub service, then reads
 * each run's stored results back. startRun first posts a test request, which only registers the
 * run under an eventId. It then posts that id to task/start, which launches the run. Results are
 * looked up by posting a path, method, optional request content type and response status to
 * test/{eventId}. The studio, postJson, storedData and STUDIO helpers are used as they stand.
 */
package io.ralraro.studio

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ContractTestRunTest {
    /**
     * Selections and exclusions are pasted into the JSON unquoted, so callers pass finished JSON
     * values: "\"/pets\"" gives "exclusions":["/pets"].
     */
    private fun testRequest(spec: String, baseUrl: String, selections: String = "", exclusions: String = "") =
        """{"path":"$spec","testBaseUrl":"$baseUrl","generative":false,"selections":[$selections],"exclusions":[$exclusions]}"""

    private suspend fun HttpClient.startRun(request: String): String {
        // The eventId is cut from the raw body with a regex, and the !! fails the test when the
        // answer has no eventId.
        val eventId = Regex(""""eventId":"([^"]+)"""").find(postJson("$STUDIO/test", request).bodyAsText())!!.groupValues[1]
        // Starting the task launches the run; TaskManager removes a task as it starts it, so the
        // same id cannot be started twice.
        assertEquals(HttpStatusCode.OK, postJson("$STUDIO/task/start", """{"id":"$eventId"}""").status)
        return eventId
    }

    @Test
    fun `a run checks each selected operation against the service and stores the pass or failure`() {
        // Port 0 lets the system choose a free port, read back later from service.address. Every
        // path under /pets gets the same body, with 200 for GET and 500 otherwise, so the GET
        // check passes and the POST check fails.
        val service = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/pets") { exchange ->
                val body = """{"id":7,"name":"Rex"}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(if (exchange.requestMethod == "GET") 200 else 500, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        // The finally block stops the stub even when an assertion or the studio fails.
        try {
            studio { client, dir ->
                val baseUrl = "http://localhost:${service.address.port}"
                val get = """{"path":"/pets/{id}","method":"GET","response":200}"""
                // The POST selection names a request content type, so its stored key differs from
                // the GET key by more than method and status.
                val post = """{"path":"/pets","method":"POST","requestContentType":"application/json","response":201}"""
                val eventId = client.startRun(testRequest(dir.resolve("pets.yaml").path, baseUrl))
                val passed = client.storedData("$STUDIO/test/$eventId", get)
                assertTrue("GET /pets/7" in passed && "Success" in passed)
                val failed = client.storedData("$STUDIO/test/$eventId", post)
                assertTrue("POST /pets" in failed && "Failed" in failed)

                // The exclusion applies to both selections; POST /pets runs first, so it is done once GET is stored.
                val selected = client.startRun(testRequest(dir.resolve("pets.yaml").path, baseUrl, "$post,$get", "\"/pets\""))
                // This lookup writes the GET path as /pets/(id:integer) instead of /pets/{id}.
                assertTrue("GET /pets/7" in client.storedData("$STUDIO/test/$selected", get.replace("{id}", "(id:integer)")))
                // POST /pets was excluded, so nothing was stored under its key and the studio
                // answers with its not-found message.
                assertTrue("No test result found" in client.postJson("$STUDIO/test/$selected", post).bodyAsText())
            }
        } finally {
            // A delay of 0 closes the stub without waiting for open exchanges.
            service.stop(0)
        }
    }

    @Test
    fun `a run is refused for an AsyncAPI spec, a bad base URL, an unknown task and an unknown event`() = studio { client, dir ->
        val asyncApi = client.postJson("$STUDIO/test", testRequest(dir.resolve("events.yaml").path, "http://localhost:9"))
        assertEquals(HttpStatusCode.BadRequest, asyncApi.status)
        assertTrue("Only OpenAPI specifications are supported" in asyncApi.bodyAsText())
        // The spec is the valid pets.yaml, so the only fault is the base URL with no scheme.
        val badUrl = client.postJson("$STUDIO/test", testRequest(dir.resolve("pets.yaml").path, "localhost:9"))
        assertEquals(HttpStatusCode.BadRequest, badUrl.status)
        assertTrue("Invalid baseUrl" in badUrl.bodyAsText())
        val task = client.postJson("$STUDIO/task/start", """{"id":"no-such-task"}""")
        assertEquals(HttpStatusCode.BadRequest, task.status)
        assertTrue("No task with id no-such-task found" in task.bodyAsText())
        // An event id with no stored run is refused even though the selection itself is well
        // formed.
        val event = client.postJson("$STUDIO/test/no-such-event", """{"path":"/pets","method":"GET","response":200}""")
        assertEquals(HttpStatusCode.BadRequest, event.status)
        assertTrue("No test result found for event id no-such-event" in event.bodyAsText())
    }
}
