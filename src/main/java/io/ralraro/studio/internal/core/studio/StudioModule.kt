/*
 * Builds the studio's Ktor server: configureStudio starts background coroutines, installs the
 * plugins and then mounts every route. The coroutines send keep-alive pings every 15 seconds,
 * optionally push idle-timeout updates, and, in hosted mode only, prune expired sessions, all
 * through the shared SessionRegistry. Because they run on their own scopes, an ApplicationStopped
 * subscription cancels them and then calls SessionRegistry.closeAll. Requests pass through the
 * session cookie, the interceptor registered on the Call phase, and then the routing tree. That
 * tree serves static assets, the templated studio page, auth, health, API, proxy, process
 * WebSocket and mock endpoints.
 */
package io.ralraro.studio.internal.core.studio

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.http.content.resolveResource
import io.ktor.server.http.content.staticResources
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.server.plugins.cors.CORSConfig
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.plugins.statuspages.StatusPagesConfig
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.sessions.Sessions
import io.ktor.server.sessions.SessionsConfig
import io.ktor.server.sessions.get
import io.ktor.server.sessions.sessions
import io.ktor.server.sessions.cookie
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.util.escapeHTML
import io.ktor.util.toByteArray
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.config.StudioSettings
import io.ralraro.studio.internal.core.studio.auth.interceptRequest
import io.ralraro.studio.internal.core.studio.auth.registerApiRoutes
import io.ralraro.studio.internal.core.studio.auth.registerMockRoutes
import io.ralraro.studio.internal.core.studio.auth.registerRoutes
import io.ralraro.studio.internal.core.studio.auth.registerSseRoute
import io.ralraro.studio.internal.core.studio.auth.registerStatusRoute
import io.ralraro.studio.internal.core.studio.auth.registerTaskRoutes
import io.ralraro.studio.internal.core.studio.auth.registerTestRoutes
import io.ralraro.studio.internal.core.studio.dto.Error
import io.ralraro.studio.internal.core.studio.dto.RalraroSession
import io.ralraro.studio.internal.core.studio.session.SessionAccessor
import io.ralraro.studio.internal.core.studio.session.SessionRegistry
import io.ralraro.studio.internal.core.studio.session.getRouteSession
import io.ralraro.studio.internal.core.studio.session.getWebSocketServices
import io.ralraro.studio.internal.core.studio.util.ResolveStrategy
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlin.time.Duration.Companion.seconds

private const val ONE_MINUTE_SECONDS = 60L
private const val ONE_HOUR_SECONDS = 60 * ONE_MINUTE_SECONDS
/**
 * Works out to 6 × 60 × 60 = 21600 seconds. It is the fallback for both the session cookie
 * lifetime and the hosted cleanup age when settings.maxSessionAge is null.
 */
const val SESSION_MAX_AGE_SECONDS = 6 * ONE_HOUR_SECONDS
const val LOGIN_PATH = "/auth/login"
private const val SSE_PATH = "/sse"
private const val WEBSOCKET_PATH = "/ws"
private val STREAM_PATHS = listOf(SSE_PATH, WEBSOCKET_PATH)
val streamPaths: List<String> get() = STREAM_PATHS
const val STATIC_PATH = "/static/"
private const val STUDIO_BASE_PATH = "/_ralraro/studio"

/**
 * Goes through SessionAccessor.requireSession, while sessionIdOrNull uses findSession and yields
 * null when no session is found.
 */
fun ApplicationCall.sessionIdOf(): String = SessionAccessor.requireSession(this).id
fun ApplicationCall.sessionIdOrNull(): String? = SessionAccessor.findSession(this)?.id
/**
 * Reads the cookie-backed RalraroSession straight from Ktor's sessions and returns null when the
 * request carries none.
 */
fun currentSession(call: ApplicationCall): RalraroSession? = call.sessions.get<RalraroSession>()

fun Application.configureStudio(
    studioDir: File,
    settings: StudioSettings
) {
    // These scopes are not children of the application, so their loops run until cancelJobsOnStop
    // cancels them explicitly.
    val scope = CoroutineScope(Dispatchers.Default)
    val keepAliveJob: Job = scope.launch {
        while (true) {
            // The delay comes before the send, so the first keep-alive goes out 15 seconds after
            // startup.
            delay(15.seconds)
            SessionRegistry.sendKeepAlive()
        }
    }

    // This job exists only when maxProcessIdleTime is set. Its loop broadcasts and updates first
    // and then waits, so the first timeout pass runs right at startup and then every 10 seconds.
    val idleTimeJob: Job? = settings.maxProcessIdleTime?.toLong()?.let { timeout ->
        CoroutineScope(Dispatchers.Default).launch {
            while (true) {
                SessionRegistry.broadcastTimeout(timeout)
                SessionRegistry.updateServiceTimeouts(timeout)
                delay(10.seconds)
            }
        }
    }

    // Expired sessions are only cleaned up when running hosted
    val cleanupJob = if (settings.runningMode == ResolveStrategy.hosted) CoroutineScope(Dispatchers.Default).launch {
        while (true) {
            // Settings are read on every pass. With no configured age, sessions older than 21600
            // seconds are removed.
            val maxSessionAge = settings.maxSessionAge ?: SESSION_MAX_AGE_SECONDS
            SessionRegistry.removeExpired(maxSessionAge)
            delay(10.seconds)
        }
    } else null

    install(CORS, ::configureCors)
    install(ContentNegotiation, ::configureContentNegotiation)
    install(StatusPages, ::configureStatusPages)
    install(WebSockets)
    // The keep-alive job always exists, while the idle and cleanup jobs may be null, hence the
    // nullable parameters below.
    environment.monitor.subscribe(ApplicationStopped) {
        cancelJobsOnStop(keepAliveJob, idleTimeJob, cleanupJob, it)
    }
    // The interceptor is added before routing, so in the Call phase it runs ahead of the route
    // handlers.
    install(Sessions) { configureSessions(settings, this) }
    intercept(ApplicationCallPipeline.Call) { interceptRequest(settings) }
    routing {
        configureRouting(studioDir, settings, this)
    }
}

private fun configureCors(config: CORSConfig) {
    config.allowMethod(HttpMethod.Options)
    config.allowMethod(HttpMethod.Post)
    config.allowMethod(HttpMethod.Get)
    config.allowHeader(HttpHeaders.AccessControlAllowOrigin)
    config.allowHeader(HttpHeaders.ContentType)
    // Any origin is accepted. Allowing the Content-Type header lets browser JSON POSTs pass the
    // preflight OPTIONS request.
    config.anyHost()
}

private fun configureContentNegotiation(contentNegotiation: ContentNegotiationConfig) {
    contentNegotiation.json()
}

/**
 * StatusPages picks the handler for the most specific matching exception type. Contract,
 * bad-request and serialization failures therefore become 400, and only other throwables reach the
 * 500 catch-all.
 */
private fun configureStatusPages(config: StatusPagesConfig) {
    config.exception<ContractException> { call, cause ->
        call.respond(HttpStatusCode.BadRequest, Error(cause))
    }
    config.exception<BadRequestException> { call, cause ->
        call.respond(HttpStatusCode.BadRequest,Error(cause))
    }
    config.exception<SerializationException> { call, cause ->
        call.respond(HttpStatusCode.BadRequest, Error(cause))
    }
    config.exception<Throwable> { call, cause ->
        call.respond(HttpStatusCode.InternalServerError, Error(cause))
    }
}

private fun cancelJobsOnStop(
    keepAliveJob: Job,
    idleTimeJob: Job?,
    cleanupJob: Job?,
    application: Application
) {
    keepAliveJob.cancel()
    idleTimeJob?.cancel()
    cleanupJob?.cancel()
    SessionRegistry.closeAll()
}

private fun configureSessions(settings: StudioSettings, config: SessionsConfig) {
    config.cookie<RalraroSession>("RalraroSession") {
        // The cookie's browser lifetime uses the same value and default as the hosted cleanup
        // loop.
        cookie.maxAgeInSeconds = settings.maxSessionAge ?: SESSION_MAX_AGE_SECONDS
    }
}

private fun configureRouting(
    studioDir: File,
    settings: StudioSettings,
    rootRoute: Routing
) {
    // Serves classpath resources from studio/static under the _ralraro/static URL prefix.
    rootRoute.staticResources("_ralraro/static", "studio/static")
    rootRoute.route("/") {
        get {
            call.respondRedirect(STUDIO_BASE_PATH)
        }
    }
    rootRoute.route("auth") {
        registerRoutes(studioDir, settings)
    }
    rootRoute.route("/health") {
        get { call.respond(HttpStatusCode.OK) }
    }
    rootRoute.route(STUDIO_BASE_PATH) {
        get {
            // If the page resource is missing, the response is a plain 404 instead of an
            // exception.
            if (call.resolveResource("studio/index.html") == null) {
                call.respondText("Not found", status = HttpStatusCode.NotFound)
                return@get
            }
            // The second lookup repeats the check above, so this throw only fires if the resource
            // vanishes in between. In the substitutions below, the user name and identifier are
            // HTML-escaped, while the examples URL and mode are inserted as they are.
            val indexHtml = call.resolveResource("studio/index.html") ?: throw Exception("Internal error")
            // Fill the page's template placeholders with the current user and settings
            val html = String(indexHtml.readFrom().toByteArray(), Charsets.UTF_8)
                .replace("{{userName}}", getRouteSession().name.escapeHTML())
                .replace("{{userIdentifier}}", getRouteSession().userIdentifier.escapeHTML())
                .replace("{{server.examples.base.url}}", settings.examplesServerBaseUrl)
                .replace("{{MODE}}", settings.runningMode.name.lowercase())
            call.respondText(html, ContentType.Text.Html)
        }
        // Everything registered here is nested under STUDIO_BASE_PATH, so these routes' paths are
        // relative to it.
        registerStatusRoute()
        registerApiRoutes(studioDir, settings.runningMode, settings.maxUploadSize)
        registerTestRoutes()
        registerSseRoute()
        registerTaskRoutes()
    }

    rootRoute.route("$STUDIO_BASE_PATH/proxy") {
        // Uses the registerRoutes overload that takes the running mode, mounted under the proxy
        // prefix, separate from the auth routes.
        registerRoutes(studioDir, settings.runningMode)
    }
    rootRoute.webSocket("$STUDIO_BASE_PATH/proxy$WEBSOCKET_PATH") {
        // The socket is registered under the caller's session id before history is sent. The
        // finally block builds a SessionSpecific from the same id and socket to remove it, even
        // after an error.
        WebSocketSessions.proxySessions.add(SessionSpecific(this.call.sessionIdOf(), this))
        try {
            val service = getWebSocketServices().proxyController
            service.sendHistory(this)
            // Incoming text frames are only logged. The loop ends when the client closes, which
            // leads to deregistration.
            for (frame in incoming) {
                if (frame is Frame.Text) {
                    val text = frame.readText()
                    println("Proxy WebSocket message: $text")
                }
            }
        } catch (e: Exception) {
            println("Proxy WebSocket error: ${e.message}")
        } finally {
            WebSocketSessions.proxySessions.remove(SessionSpecific(this.call.sessionIdOf(), this))
        }
    }
    rootRoute.webSocket("$STUDIO_BASE_PATH/process$WEBSOCKET_PATH") {
        // Subscribes with the event broadcaster keyed by session id, then replays history,
        // following the same register, read and deregister order as the proxy socket.
        getWebSocketServices().eventBroadcaster.subscribe(this.call.sessionIdOf(), this)
        try {
            getWebSocketServices().eventBroadcaster.sendHistory(this)
            for (frame in incoming) {
                if (frame is Frame.Text) {
                    val text = frame.readText()
                    println("Process WebSocket message: $text")
                }
            }
        } catch (e: Exception) {
            println("Process WebSocket error: ${e.message}")
        } finally {
            getWebSocketServices().eventBroadcaster.unsubscribe(this.call.sessionIdOf(), this)
        }
    }

    rootRoute.route("$STUDIO_BASE_PATH/mock") {
        // Mock routes receive the configured port range from settings.
        registerMockRoutes(settings.portRange)
    }
}
