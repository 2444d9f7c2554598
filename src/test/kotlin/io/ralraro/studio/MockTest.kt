/*
 * Starts mocks through the studio's mock endpoints, calls them over plain HTTP and checks the
 * exchanges each mock stored, along with the refusals of start and stop. A mock start answers
 * before the mock listens, so each first request polls under a 10-second timeout, retrying every
 * 100 ms. field takes single values such as port and mockId out of raw JSON answers, without
 * parsing them. The first test also shows that an AsyncAPI spec starts a Kafka mock that reports
 * bootstrap servers instead of an HTTP endpoint.
 */
package io.ralraro.studio

import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

class MockTest {
    /**
     * The optional quote lets one pattern read both "port":8080 and "mockId":"abc". The value ends
     * at the next quote, comma or brace. The !! fails the test when the field is absent.
     */
    private fun field(json: String, name: String) = Regex(""""$name":"?([^",}]+)""").find(json)!!.groupValues[1]

    @Test
    fun `a started mock answers from the examples, stores each served request and frees its port on stop`() = studio { client, dir ->
        val pets = dir.resolve("pets.yaml").path
        val started = client.postJson("$STUDIO/mock/start", """{"specPath":"$pets"}""").bodyAsText()
        val port = field(started, "port").toInt()
        val mockId = field(started, "mockId")
        // The mock starts in the background, so the first request waits for its port.
        val connection = withTimeout(10_000) {
            var answered: HttpURLConnection? = null
            // A refused connection from a mock that is not listening yet becomes a 100 ms pause
            // and another try. Reading responseCode is what makes the connection open.
            while (answered == null) answered = runCatching {
                (URI("http://localhost:$port/pets/7").toURL().openConnection() as HttpURLConnection).also { it.responseCode }
            }.getOrElse { delay(100); null }
            answered
        }
        assertEquals(200, connection.responseCode)
        // Whitespace is stripped, so only the example's content is compared and not its layout.
        assertEquals("""{"id":7,"name":"Rex"}""", connection.inputStream.bufferedReader().readText().replace(Regex("\\s"), ""))
        val served = client.storedData("$STUDIO/mock/$mockId", """{"path":"/pets/{id}","method":"GET","response":200}""", 10_000)
        assertTrue("/pets/7" in served && "Rex" in served)
        // The {id} and (id:integer) forms of the path must select the same stored exchanges, so
        // the two answers have to be equal.
        assertEquals(served, client.postJson("$STUDIO/mock/$mockId", """{"path":"/pets/(id:integer)","method":"GET","response":200}""").bodyAsText())
        // /owners is not in pets.yaml, so the mock answers 400.
        assertEquals(400, (URI("http://localhost:$port/owners").toURL().openConnection() as HttpURLConnection).responseCode)
        val stopped = client.postJson("$STUDIO/mock/stop", """{"specPath":"$pets"}""")
        assertEquals(HttpStatusCode.OK, stopped.status)
        // Binding a socket to the port throws if it is still taken, so this line proves that stop
        // freed the port.
        ServerSocket(port).close()

        // events.yaml is an AsyncAPI spec, so the answer names Kafka bootstrap servers rather than
        // an HTTP port.
        val kafka = client.postJson("$STUDIO/mock/start", """{"specPath":"${dir.resolve("events.yaml")}"}""").bodyAsText()
        assertTrue(field(kafka, "kafkaBootstrapServers").startsWith("localhost:"))
    }

    @Test
    fun `a mock started before its examples folder exists serves the example written to it`() = studio { client, dir ->
        // Many operations make the start's load long enough for the example's restart to overlap it.
        val spec = dir.resolve("shop.yaml").apply { writeText(PETS + (1..2000).joinToString("") { "\n  /things$it:\n    get:\n      responses:\n        '200':\n          description: ok" }) }
        val port = field(client.postJson("$STUDIO/mock/start", """{"specPath":"$spec"}""").bodyAsText(), "port").toInt()
        // writeText does not create folders, so shop_examples has to exist by this point, after
        // the mock was started.
        dir.resolve("shop_examples/five.json").writeText("""{"request":{"method":"GET","path":"/pets/5"},"response":{"status":200,"body":{"id":5,"name":"Kit"}}}""")
        withTimeout(10_000) {
            // The loop polls until /pets/5 serves the new example, and the timeout fails the test
            // if it never does.
            while (runCatching { URI("http://localhost:$port/pets/5").toURL().readText() }.getOrNull()?.replace(Regex("\\s"), "") != """{"id":5,"name":"Kit"}""") delay(100)
        }
    }

    @Test
    fun `start and stop refuse a missing spec, a taken port, nothing running and an unknown event`() = studio { client, dir ->
        val noSpec = client.postJson("$STUDIO/mock/start", """{"port":"1"}""")
        assertEquals(HttpStatusCode.BadRequest, noSpec.status)
        assertTrue("Missing specPath" in noSpec.bodyAsText())
        val missing = client.postJson("$STUDIO/mock/start", """{"specPath":"${dir.resolve("gone.yaml")}"}""")
        assertTrue("File does not exist" in missing.bodyAsText())
        // The held socket keeps its port taken for the whole block, so a start on that port has to
        // be refused.
        ServerSocket(0).use { taken ->
            val busy = client.postJson("$STUDIO/mock/start", """{"specPath":"${dir.resolve("pets.yaml")}","port":"${taken.localPort}"}""")
            assertEquals(HttpStatusCode.BadRequest, busy.status)
            assertTrue("is already in use" in busy.bodyAsText())
        }
        // The start on the taken port failed, so no mock is running for pets.yaml.
        val notRunning = client.postJson("$STUDIO/mock/stop", """{"specPath":"${dir.resolve("pets.yaml")}"}""")
        assertEquals(HttpStatusCode.BadRequest, notRunning.status)
        assertTrue("No mock server running" in notRunning.bodyAsText())
        // An unknown mock id is refused even though the selection itself is well formed.
        val unknown = client.postJson("$STUDIO/mock/no-such-mock", """{"path":"/pets","method":"GET","response":200}""")
        assertEquals(HttpStatusCode.BadRequest, unknown.status)
    }
}
