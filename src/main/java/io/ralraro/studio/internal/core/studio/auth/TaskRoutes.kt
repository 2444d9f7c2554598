/*
 * Mounts task control under /task; POST /task/start reads a TaskRequest body, confirms the task
 * manager knows its id, then starts that task and answers 200.
 */
package io.ralraro.studio.internal.core.studio.auth

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ralraro.core.pattern.ContractException
import io.ralraro.studio.internal.core.studio.dto.TaskRequest
import io.ralraro.studio.internal.core.studio.session.getRouteServices

internal fun Route.registerTaskRoutes() {
    route("/task") {
        configureTaskRoutes()
    }
}

private fun Route.configureTaskRoutes() {
    post("/start") {
        val request = call.receive<TaskRequest>()
        // An unknown id throws ContractException before startTask runs, so nothing starts and no
        // OK is sent.
        if (!getRouteServices().taskManager.hasTask(request.id)) {
            throw ContractException("No task with id ${request.id} found")
        }

        getRouteServices().taskManager.startTask(request.id)
        call.respond(HttpStatusCode.OK)
    }
}
