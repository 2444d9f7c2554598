/*
 * Handles authentication for the studio's HTTP server: a request interceptor that checks each call
 * for a session, plus Google OAuth, login and logout routes. In local running mode the interceptor
 * issues an anonymous session and never blocks. In other modes it turns away requests without a
 * valid session, except for a few exempt paths. The Google route redirects to the consent page,
 * and the callback exchanges the code for an ID token. The callback then creates a cookie session,
 * registered in SessionRegistry under the same id, and in hosted mode may prepare a per-user
 * working directory from a template.
 */
package io.ralraro.studio.internal.core.studio.auth

import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.http.content.resolveResource
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.sessions.clear
import io.ktor.server.sessions.sessions
import io.ktor.server.sessions.set
import io.ktor.util.pipeline.PipelineContext
import io.ralraro.core.log.logger
import io.ralraro.studio.internal.config.StudioSettings
import io.ralraro.studio.internal.core.studio.GoogleOAuthClient
import io.ralraro.studio.internal.core.studio.LOGIN_PATH
import io.ralraro.studio.internal.core.studio.STATIC_PATH
import io.ralraro.studio.internal.core.studio.currentSession
import io.ralraro.studio.internal.core.studio.sessionIdOf
import io.ralraro.studio.internal.core.studio.streamPaths
import io.ralraro.studio.internal.core.studio.dto.RalraroSession
import io.ralraro.studio.internal.core.studio.util.ResolveStrategy
import io.ralraro.studio.internal.core.studio.session.SessionRegistry
import io.ralraro.studio.internal.core.studio.session.getRouteSession
import java.io.File

/**
 * The fixed callback path must match where the callback route below is mounted, or the redirect
 * back from Google will not reach it.
 */
private const val GOOGLE_CALLBACK_PATH = "/auth/google/callback"

suspend fun PipelineContext<Unit, ApplicationCall>.interceptRequest(
    settings: StudioSettings
) {

    val ralraroSession = currentSession(call)

    // Local mode skips all path checks and never touches the route session. A caller without a
    // cookie session gets one with empty name and email.
    if (settings.runningMode == ResolveStrategy.local) {
        if (ralraroSession == null) {
            createSession(call, "", "")
        } else if (SessionRegistry.isAvailable(ralraroSession.id)) {
            SessionRegistry.ensureLocalSession(ralraroSession.id)
        }
        return
    }

    val uri = call.request.path()

    logger.debug("auth: Intercepting request to path: $uri")

    // Paths under /auth, the health check, static content and the favicon are always let through,
    // so the login flow and assets work without a session.
    if (!uri.startsWith("/auth") && uri != "/health" && !uri.contains(STATIC_PATH) && !uri.endsWith("/favicon.ico")) {
        // The request is turned away when it has no session, or when SessionRegistry.isAvailable
        // returns true for its id.
        if (ralraroSession == null || SessionRegistry.isAvailable(ralraroSession.id)) {

            if (ralraroSession == null) {
                logger.debug("auth: Ralraro session is null")
            } else {
                logger.debug("auth: Ralraro session store ${if (SessionRegistry.isAvailable(ralraroSession.id)) "does not exist" else "exists"}")
            }

            // Stream endpoints get a bare 401 instead of a redirect, because a redirect to an HTML
            // login page is of no use to a streaming client.
            val isStreamPath = streamPaths.any { uri.endsWith(it) }

            if (isStreamPath) {
                call.respond(HttpStatusCode.Unauthorized)
            }
            else {
                logger.debug("auth: Unauthorized access to path: $uri, redirecting to login")
                call.respondRedirect(LOGIN_PATH)
            }
            // finish() stops the pipeline, so the route handler does not run after the 401 or
            // redirect has been sent.
            return finish()
        }
    } else {
        logger.debug("auth: No authentication required for path: $uri")
        return
    }

    logger.debug("auth: Ralraro session ID: ${ralraroSession?.id}, path: $uri, access is authenticated and authorized")

    // Reached only for non-exempt paths that passed the session check.
    val ralraroRouteSession = getRouteSession()
    ralraroRouteSession.touch()
}

fun Route.registerRoutes(
    workingDirectoryFile: File,
    settings: StudioSettings
) {
    route("/google") {
        registerGoogleRoute(settings, this)
    }

    route("/google/callback") {
        registerCallbackRoute(settings, workingDirectoryFile, this)
    }

    route("/login") {
        registerLoginRoute(this)
    }

    route("/logout") {
        registerLogoutRoute(this)
    }
}

private fun PipelineContext<Unit, ApplicationCall>.buildBaseUrl(): String {
    val scheme = call.request.local.scheme
    val host = call.request.local.serverHost
    val port = call.request.local.serverPort

    val portPart = if (port == 80 || port == 443) "" else ":$port"

    return "$scheme://$host$portPart"
}

private fun PipelineContext<Unit, ApplicationCall>.buildCallbackUrl(settings: StudioSettings): String {
    // A configured baseUrl takes precedence over the URL seen locally, which may differ behind a
    // proxy. Both OAuth routes build the redirect URI here, so the authorization request and the
    // code exchange use the same value.
    val baseUrl = settings.baseUrl ?: buildBaseUrl()
    return "$baseUrl$GOOGLE_CALLBACK_PATH"
}

private fun createSessionFromPayload(call: ApplicationCall, payload: GoogleIdToken.Payload) {
    // Falls back to "Unknown user" when the token carries no name claim. The email is taken from
    // the payload as is.
    val name = payload["name"]?.toString() ?: "Unknown user"
    val email = payload.email

    createSession(call, name, email)
}

fun createSession(call: ApplicationCall, name: String, email: String) {
    // The new session's id is stored both in the cookie session and in SessionRegistry, so later
    // lookups by the cookie's id find the registered name and email.
    val ralraroSession: RalraroSession = RalraroSession()
    call.sessions.set(ralraroSession)
    SessionRegistry.createSession(ralraroSession.id, name, email)
}

private fun registerGoogleRoute(
    settings: StudioSettings,
    route: Route,
) {
    route.get {
        val clientId = StudioSettings.googleAuthClientId
        val clientSecret = StudioSettings.googleAuthClientSecret
        val callbackUrl = buildCallbackUrl(settings)
        val authUrl = GoogleOAuthClient(clientId, clientSecret, callbackUrl).authorizationUrl()

        context.respondRedirect(authUrl)
    }
}

private fun registerCallbackRoute(
    settings: StudioSettings,
    workingDirectoryFile: File,
    route: Route
) {
    route.get {
        val googleOAuthClient = GoogleOAuthClient(
            clientId = StudioSettings.googleAuthClientId,
            clientSecret = StudioSettings.googleAuthClientSecret,
            redirectUri = buildCallbackUrl(settings)
        )

        // Without a code query parameter the request fails with a bad-request error, and no
        // session is created.
        val googleAuthCode = context.request.queryParameters["code"] ?: throw BadRequestException("Missing authorization code")
        val payload = googleOAuthClient.exchangeCode(googleAuthCode).parseIdToken().payload

        createSessionFromPayload(context, payload)

        val templatePath = settings.templateDir

        // A user directory is prepared only in hosted mode with a template directory configured.
        // The directory is resolved from the user's email.
        if (settings.runningMode == ResolveStrategy.hosted && templatePath != null) {
            val userDirectory = settings.runningMode.resolve(workingDirectoryFile, payload.email)

            // An existing directory is left as it is, so a user's files are not overwritten on
            // later logins.
            if (userDirectory.exists()) {
                logger.debug("Working directory already exists for user ${payload.email} at ${userDirectory.absolutePath}")
            } else {
                userDirectory.mkdirs()

                val templateDir = File(templatePath)
                // The template is copied only into a directory that is still empty, so
                // copyRecursively meets no existing files.
                if (userDirectory.listFiles().orEmpty().isEmpty() && templateDir.exists() && templateDir.isDirectory) {
                    templateDir.copyRecursively(userDirectory)
                    logger.debug("Copied template directory from $templatePath to ${userDirectory.absolutePath}")
                } else {
                    logger.debug("Template directory $templatePath does not exist or is not a directory")
                }
                logger.debug("Created working directory for user ${payload.email} at ${userDirectory.absolutePath}")
            }
        }
        context.respondRedirect("/_ralraro/studio")
    }
}

private fun registerLoginRoute(route: Route) {
    route.get {
        // Serves studio/login.html from resources, or a plain 404 if it cannot be resolved.
        val content = context.resolveResource("studio/login.html")
        if (content != null) {
            context.respond(content)
        } else {
            context.respondText("Not found", status = HttpStatusCode.NotFound)
        }
    }
}

private fun registerLogoutRoute(route: Route) {
    route.get {
        // The registry entry is removed before the cookie session is cleared, while the session id
        // can still be read from the call.
        SessionRegistry.deleteSession(call.sessionIdOf())
        context.sessions.clear<RalraroSession>()
        context.respondRedirect("/_ralraro/studio")
    }
}
