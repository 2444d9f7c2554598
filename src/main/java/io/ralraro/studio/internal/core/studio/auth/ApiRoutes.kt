/*
 * Registers the studio's HTTP routes for loading, reading, saving, comparing, browsing and
 * importing OpenAPI specifications. Write targets are confined to a per-user workspace that the
 * resolver derives from baseDir and the session's user identifier. The load, endpoints and content
 * routes first pass the requested path through validateSpecFile and turn any failure into a
 * ContractException. Save and import reject targets whose canonical path falls outside the
 * workspace. The tree route and the load route register files or directories with the shared file
 * watcher.
 */
package io.ralraro.studio.internal.core.studio.auth

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.MultiPartData
import io.ktor.http.content.PartData
import io.ktor.http.content.readAllParts
import io.ktor.http.content.streamProvider
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.readValue
import io.ralraro.core.pattern.unwrapOrContractException
import io.ralraro.core.testBackwardCompatibility
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.stub.API
import io.ralraro.studio.internal.core.studio.dto.ImportResponse
import io.ralraro.studio.internal.core.studio.dto.OperationDTO
import io.ralraro.studio.internal.core.studio.dto.Specification
import io.ralraro.studio.internal.core.studio.dto.TreeNode
import io.ralraro.studio.internal.core.studio.dto.TreeNodeType
import io.ralraro.studio.internal.core.studio.dto.spec.UpdatedSpecification
import io.ralraro.studio.internal.core.studio.process.requireSpecType
import io.ralraro.studio.internal.core.studio.process.SpecType
import io.ralraro.studio.internal.core.studio.process.examplesDirFor
import io.ralraro.studio.internal.core.studio.session.getRouteServices
import io.ralraro.studio.internal.core.studio.session.getRouteSession
import io.ralraro.studio.internal.core.studio.sessionIdOrNull
import io.ralraro.studio.internal.core.studio.util.ResolveStrategy
import java.io.File

/**
 * maxFileSize is used only by the import route; when it is null or cannot be parsed, uploads have
 * no size limit.
 */
fun Route.registerApiRoutes(baseDir: File, resolver: ResolveStrategy, maxFileSize: String?) {
    post("/specifications/load") {
        val dto = call.receive<Specification>()
        val file = validateSpecFile(File(dto.path)).unwrapOrContractException()
        // Non-OpenAPI specs that pass validation still get 200 OK, but they are neither registered
        // nor watched.
        if (requireSpecType(file) == SpecType.OPENAPI) {
            val specifications = getRouteServices().specificationStore
            specifications.register(call.sessionIdOrNull().orEmpty(), file)
            // Watches the examples directory that examplesDirFor derives from this spec.
            getRouteServices().fileWatcher.watchDirectory(examplesDirFor(file))
        }
        call.respond(HttpStatusCode.OK)
    }

    get("/specifications/endpoints") {
        // This route reads the "specification" query parameter, while the content route reads
        // "specPath".
        val path = call.parameters["specification"] ?: throw ContractException("Specification is missing")
        val file = validateSpecFile(File(path)).unwrapOrContractException()
        if (requireSpecType(file) != SpecType.OPENAPI) throw ContractException("Only OpenAPI specifications are supported")
        val operations = getRouteServices().testRunner.readEndpoints(file)
        call.respond(operations)
    }

    get("/specifications/content") {
        val path = call.parameters["specPath"] ?: throw ContractException("Specification is missing")
        val file = validateSpecFile(File(path)).unwrapOrContractException()
        if (requireSpecType(file) != SpecType.OPENAPI) throw ContractException("Only OpenAPI specifications are supported")
        val userContract = file.readText(Charsets.UTF_8)
        call.respond(userContract)
    }

    post("/specifications/save") {
        val dto = call.receive<UpdatedSpecification>()
        if (!API.isOpenAPI(dto.path)) throw ContractException("AsyncAPI specifications are not supported yet")
        // The content is parsed and converted before anything is written, so invalid YAML throws
        // here and leaves the file on disk unchanged.
        OpenApiSpecification.fromYAML(dto.content, dto.path).toFeature()
        val file = File(dto.path)
        // The comparison uses canonical paths, so ".." segments that resolve outside the workspace
        // are rejected.
        if (!file.isInside(resolver.resolve(baseDir, getRouteSession().userIdentifier))) throw ContractException("${dto.path} is outside the workspace")
        file.writeText(dto.content)
        // The store reloads only after the write, so it picks up the new content.
        getRouteServices().specificationStore.reload(dto.path)
        call.respond(HttpStatusCode.OK)
    }

    post("/specifications/test-backward-compatibility") {
        val dto = call.receive<UpdatedSpecification>()
        // OpenApiSpecification.fromFile needs a path, so the edited text goes to a temporary file.
        // deleteOnExit covers the case where parsing throws before the explicit delete below.
        val edited = File.createTempFile("spec", ".yaml")
        edited.deleteOnExit()
        edited.writeText(dto.content)
        // The first check applies to the stored file's path; the next applies to the temporary
        // copy of the edited text.
        if (!API.isOpenAPI(dto.path)) throw ContractException("File contents are not a valid OpenAPI specification")
        if (!API.isOpenAPI(edited.path)) throw ContractException("Edited contents are not a valid OpenAPI specification")
        val original = OpenApiSpecification.fromFile(dto.path).toFeature()
        val updated = OpenApiSpecification.fromFile(edited.path).toFeature()
        edited.delete()
        // distinct collapses identical report strings, so two failures with the same text are
        // returned once.
        val failures = testBackwardCompatibility(original, updated).results
            .filterIsInstance<Result.Failure>()
            .map { it.reportString() }
            .distinct()
        if (failures.isNotEmpty()) {
            // The status is set before respond, so the failure list is sent with 400.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(failures)
        } else {
            call.respond(HttpStatusCode.OK)
        }
    }

    get("/specifications/tree") {
        val workspace = resolver.resolve(baseDir, getRouteSession().userIdentifier)
        // Without a path parameter, the workspace root is listed.
        val path = call.parameters["path"] ?: workspace.canonicalPath
        val dir = File(path)
        if (!dir.exists()) throw ContractException("Node does not exist")
        // A spec file is shown as its operations grouped by path
        if (dir.isFile && requireSpecType(dir) == SpecType.OPENAPI) {
            val operations = getRouteServices().testRunner.readOperations(dir)
            call.respond(buildOperationTree(operations))
            // Returning here stops a spec file from reaching the directory check below.
            return@get
        }
        if (!dir.isDirectory) throw ContractException("Node is not a directory")
        val nodes = childNodes(dir)
        // Only children whose node type is a spec file are handed to the watcher.
        getRouteServices().fileWatcher.watchFiles(specFilesOf(nodes))
        call.respond(nodes)
    }

    post("/specifications/import") {
        val multipart = call.receive<MultiPartData>()
        val target = resolver.resolve(baseDir, getRouteSession().userIdentifier)
        val limit = parseSizeLimit(maxFileSize)
        val parts = multipart.readAllParts()
        // Each part yields exactly one result, so the response accounts for every uploaded part.
        val results: List<ReturnValue<File>> = parts.map { part ->
            when (part) {
                !is PartData.FileItem -> {
                    part.dispose()
                    HasFailure("Skipped ${part.name ?: part::class.simpleName} (not a file)")
                }
                else -> {
                    val name = part.originalFileName ?: "<unnamed>"
                    if (File(name).extension !in OPENAPI_FILE_EXTENSIONS) {
                        part.dispose()
                        HasFailure("Skipped $name (invalid extension)")
                    } else try {
                        // The client-supplied file name is resolved against the workspace; a name
                        // such as "../x.yaml" canonicalizes outside it and is skipped.
                        val destination = target.resolve(name)
                        if (!destination.isInside(target)) {
                            HasFailure("Skipped $name (outside the workspace)")
                        } else {
                            // The whole part is read into memory before the size comparison.
                            val bytes = part.streamProvider().readBytes()
                            when {
                                // For example, with maxFileSize "2MB" the limit is 2097152 bytes,
                                // so a 3000000-byte upload is skipped with a failure.
                                limit != null && bytes.size > limit -> HasFailure("Skipped $name (exceeded $maxFileSize)")
                                else -> destination.writeBytes(bytes).let { HasValue(destination)  }
                            }
                        }
                    } catch (throwable: Throwable) {
                        HasException(throwable)
                    } finally {
                        // The finally block disposes the part on every path through the try,
                        // including the outside-workspace skip and exceptions.
                        part.dispose()
                    }
                }
            }
        }
        val nodes = results.filterIsInstance<HasValue<File>>().map { TreeNode(it.value) }
        // Failures and caught exceptions that are ReturnFailure become report strings next to the
        // written nodes.
        val errors = results.filterIsInstance<ReturnFailure>().map { it.toFailure().reportString() }
        call.respond(ImportResponse(nodes, errors))
    }
}

/**
 * When the directory cannot be listed, the result is empty. A recursive walk also yields the
 * directory itself, which validation drops because it is not a file.
 */
fun listFiles(dir: File, recursive: Boolean = false): List<File> {
    val files = if (recursive) dir.walk().toList() else dir.listFiles()?.toList().orEmpty()
    logger.debug("Found ${files.size} files in ${dir.canonicalPath}")
    // Every candidate is fully parsed by validateSpecFile, so listing cost grows with file sizes.
    return files.filter { validateSpecFile(it) is HasValue }
}

fun validateSpecFile(file: File): ReturnValue<File> {
    if (!file.exists()) return HasFailure("File does not exist")
    // The cheap existence and extension checks run before any parsing.
    if (!file.isFile || file.extension !in OPENAPI_FILE_EXTENSIONS) return HasFailure("Not a file or does not have an OpenAPI extension")
    return try {
        val value = readValue(file)
        if (value !is JSONObjectValue) {
            // A non-object top-level value is thrown and caught below, so it comes back as
            // HasException rather than HasFailure.
            throw ClassCastException("Expected ${JSONObjectValue::class.simpleName} but got ${value::class.simpleName}")
        }
        val spec = value.jsonObject
        if (!spec.containsKey("openapi") && !spec.containsKey("asyncapi")) {
            HasFailure("Does not have an openapi or asyncapi key")
        } else {
            HasValue(file)
        }
    } catch (throwable: Throwable) {
        // Any read or parse error is returned as a value, never thrown to the caller.
        HasException(throwable)
    }
}

/**
 * Because false sorts before true, directories come before files, and each group is ordered by
 * name; dot-prefixed entries are dropped.
 */
private fun childNodes(dir: File): List<TreeNode> {
    return dir.listFiles()?.toList().orEmpty()
        .filter(File::isNotHidden)
        .sortedWith(compareBy(File::isFile, File::getName))
        .map(::TreeNode)
}

private fun File.isNotHidden(): Boolean = !name.startsWith(".")

/**
 * Path.startsWith compares whole name elements, so /work/abc is not inside /work/ab.
 */
private fun File.isInside(base: File): Boolean =
    canonicalFile.toPath().startsWith(base.canonicalFile.toPath())

private fun specFilesOf(nodes: List<TreeNode>): List<File> {
    return nodes.filter { it.type.isSpecFile() }.map { File(it.path) }
}

private fun buildOperationTree(operations: List<OperationDTO>): List<TreeNode> {
    // Groups operations by path; for example, GET and POST on /pets yield one /pets node with
    // children "get" and "post".
    return operations.groupBy { it.path }.map { (path, ops) ->
        TreeNode(
            path,
            TreeNodeType.OPERATION,
            "",
            false,
            true,
            ops.map { op ->
                TreeNode(
                    op.method.lowercase(),
                    TreeNodeType.HTTP,
                    "",
                    false,
                    true,
                )
            },
        )
    }
}

// Accepts a plain byte count or a value with a KB or MB suffix
private fun parseSizeLimit(text: String?): Long? {
    // A null setting means no limit.
    if (text == null) return null
    val upper = text.uppercase()
    return when {
        // Matching is case-insensitive: "10kb" becomes "10KB", strips to 10, and gives 10240; a
        // non-numeric prefix yields null, meaning no limit.
        upper.endsWith("KB") -> upper.stripUnit().toLongOrNull()?.let { it * 1024 }
        // For example, "5 MB" strips to "5" and gives 5242880.
        upper.endsWith("MB") -> upper.stripUnit().toLongOrNull()?.let { it * 1024 * 1024 }
        else -> upper.trim().toLongOrNull()
    }
}

/**
 * Trims, drops the two-letter unit, then trims again so a space before the unit is tolerated.
 */
private fun String.stripUnit(): String = this.trim().dropLast(2).trim()
