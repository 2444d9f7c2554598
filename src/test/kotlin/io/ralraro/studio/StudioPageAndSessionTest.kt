/*
 * Drives the studio over HTTP to check its page, its sessions, Google sign-in and its usage
 * reporting. Most tests run inside the studio helper's in-process test application, with a client
 * that keeps cookies and does not follow redirects. The SSE test instead starts a real Netty
 * server, so a JDK HttpClient can read the stream line by line. Hosted-mode and sign-in tests
 * switch settings through nested withSetting calls, each of which clears its system property
 * afterward. The last test stops the shared insights receiver and starts it again on the same
 * port.
 */
package io.ralraro.studio

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.setCookie
import io.ralraro.conversions.OpenApiSpecification
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ralraro.studio.internal.config.StudioSettings
import io.ralraro.studio.internal.core.studio.StudioServer
import io.ralraro.studio.internal.core.studio.configureStudio
import java.net.CookieManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import io.ralraro.core.TestResult
import io.ralraro.standin.startGoogleTokenStandIn
import io.ralraro.stub.listener.MockEvent
import io.ralraro.studio.internal.core.studio.analytics.AnalyticsTracker
import io.ralraro.studio.internal.core.studio.analytics.MockServedEvent
import io.ralraro.studio.internal.core.studio.analytics.TestExecutedEvent
import io.ralraro.studio.internal.core.studio.util.ResolveStrategy
import io.ralraro.test.reports.TestExecutionResult
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StudioPageAndSessionTest {
    @Test
    fun `the page fills its placeholders for a new local session`() = studio { client, _ ->
        val page = client.get(STUDIO)
        assertEquals(HttpStatusCode.OK, page.status)
        // The first page visit sets the RalraroSession cookie, and the client's HttpCookies plugin
        // sends it back on later calls.
        assertTrue(page.setCookie().any { it.name == "RalraroSession" })
        val html = page.bodyAsText()
        // A leftover double brace would mean a template placeholder was not replaced.
        assertFalse("{{" in html)
        assertTrue("data-mode=\"local\"" in html && "data-examples=\"http://localhost:9001\"" in html)
        assertEquals(HttpStatusCode.OK, client.get("/_ralraro/static/studio.css").status)
    }

    @Test
    fun `hosted mode sends a request without a session to the login page`() = withSetting("running.mode", "hosted") {
        studio { client, _ ->
            val page = client.get(STUDIO)
            assertEquals(HttpStatusCode.Found, page.status)
            assertEquals("/auth/login", page.headers[HttpHeaders.Location])
            // Without a session, the SSE endpoint gives 401 instead of the redirect that the page
            // gets.
            assertEquals(HttpStatusCode.Unauthorized, client.get("$STUDIO/sse").status)
            assertTrue("/auth/google" in client.get("/auth/login").bodyAsText())
        }
    }

    @Test
    fun `google sign-in through the token stand-in creates the session and its workspace`() {
        val tokenPort = freePort()
        val tokenServer = startGoogleTokenStandIn(tokenPort)
        // The template folder holds a single spec, starter.yaml, which must appear in the new
        // user's workspace after sign-in.
        val template = Files.createTempDirectory("template").toFile().also { it.resolve("starter.yaml").writeText(PETS) }
        try {
            withSetting("running.mode", "hosted") {
                withSetting("google.token.server.url", "http://localhost:$tokenPort/token") {
                    withSetting("template.dir", template.path) {
                        studio { client, dir ->
                            val consent = client.get("/auth/google").headers[HttpHeaders.Location].orEmpty()
                            assertTrue("client_id=test-client" in consent && "redirect_uri=http://localhost/auth/google/callback" in consent)
                            val callback = client.get("/auth/google/callback?code=alice")
                            assertEquals(STUDIO, callback.headers[HttpHeaders.Location])
                            val page = client.get(STUDIO).bodyAsText()
                            assertTrue("<b>Alice</b> (alice@example.com)" in page)
                            // ResolveStrategy.hosted maps the specs folder and the user's email to
                            // that user's workspace folder.
                            assertTrue(ResolveStrategy.hosted.resolve(dir, "alice@example.com").resolve("starter.yaml").exists())
                            client.get("/auth/logout")
                            // After logout the session no longer counts, so the studio page
                            // redirects again.
                            assertEquals(HttpStatusCode.Found, client.get(STUDIO).status)
                        }
                    }
                }
            }
        } finally {
            tokenServer.stop(0)
        }
    }

    @Test
    fun `a change to a loaded spec reaches the session's SSE stream`() {
        // Reading insights starts the shared receiver and sets the insights system properties
        // before the server is configured.
        insights
        val dir = specsDir()
        val port = freePort()
        // The real server runs on a free port so that the SSE body can be read as it arrives,
        // rather than after the call completes.
        val server = embeddedServer(Netty, port) { configureStudio(dir, StudioSettings) }.start()
        try {
            // The CookieManager keeps the session cookie from the first page request. The load
            // call and the SSE call therefore belong to the same session.
            val http = HttpClient.newBuilder().cookieHandler(CookieManager()).build()
            fun request(path: String) = HttpRequest.newBuilder(URI("http://localhost:$port$STUDIO$path"))
            http.send(request("").build(), BodyHandlers.discarding())
            val spec = dir.resolve("pets.yaml")
            val load = request("/specifications/load").header("Content-Type", "application/json")
                .POST(BodyPublishers.ofString("""{"path":"${spec.path}","name":"pets"}""")).build()
            assertEquals(200, http.send(load, BodyHandlers.discarding()).statusCode())
            val stream = http.send(request("/sse").build(), BodyHandlers.ofLines()).body()
            // The append runs half a second later on another thread, after send has returned the
            // open stream. anyMatch then blocks, reading lines until one names both ENTRY_MODIFY
            // and pets.yaml; it has no timeout of its own.
            thread { Thread.sleep(500); spec.appendText("\n# changed\n") }
            assertTrue(stream.anyMatch { "ENTRY_MODIFY" in it && "pets.yaml" in it })
        } finally {
            // The arguments are a 100 ms grace period and a 500 ms hard timeout for stopping the
            // engine.
            server.stop(100, 500)
        }
    }

    @Test
    fun `usage that failed to post while the insights server was down is posted at the studio's stop`() {
        // With the receiver stopped, usage posts fail until it is started again below on the same
        // port.
        insights.stop(0)
        val server = StudioServer(specsDir(), StudioSettings)
        val scenario = OpenApiSpecification.fromYAML(PETS, "pets.yaml").toFeature().scenarios.first()
        val served = MockServedEvent(MockEvent(null, io.ralraro.core.HttpRequest("GET", "/pets"), null, TestResult.Success))
        val tracker = AnalyticsTracker()
        // The padded name " analyst " and the later "analyst" must be counted as one user. Only
        // then does mock_requests_served reach the count of 2 asserted below.
        tracker.track(served, " analyst ")
        // Long enough for one 15-second publishing cycle to fail
        Thread.sleep(16_500)
        // The receiver comes back on the port already stored in studio.insights.server.url.
        startInsightsReceiver(insights.address.port)
        tracker.track(served, "analyst")
        tracker.track(TestExecutedEvent(TestExecutionResult(scenario, io.ralraro.core.HttpRequest("POST", "/pets"), null, TestResult.Success)), "analyst")
        // Closing the server must post what is still pending, including the event whose earlier
        // post failed.
        server.close()
        // first throws NoSuchElementException if no received post mentions analyst.
        val posted = receivedUsage.first { "analyst" in it }
        // test-org comes from the studio.organisation.id property that StudioTestSupport sets.
        assertTrue(posted.startsWith("/api/orgs/test-org/consume "))
        assertTrue(""""labels":["studio","analyst"]""" in posted)
        assertTrue(""""eventName":"mock_requests_served","count":2""" in posted && """"eventName":"tests_run","count":1""" in posted)
    }
}
