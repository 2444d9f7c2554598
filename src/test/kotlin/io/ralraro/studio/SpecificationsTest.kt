/*
 * Exercises the specification endpoints against a temporary workspace that holds pets.yaml and
 * events.yaml. One test loads a spec, lists its endpoints and content, and saves it, which is
 * refused when the content is invalid or the path is outside the workspace. The tree lists the
 * workspace and opens a spec into its operations. Imports skip files by extension, location and
 * size, under a 1KB limit set through withSetting. The backward-compatibility check and the
 * refusals of missing or unknown spec files complete the set.
 */
package io.ralraro.studio

import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SpecificationsTest {
    @Test
    fun `load, endpoints, content and save work on a spec in the folder`() = studio { client, dir ->
        val pets = dir.resolve("pets.yaml").path
        // Loading a spec creates its pets_examples folder next to it.
        assertEquals(HttpStatusCode.OK, client.postJson("$STUDIO/specifications/load", """{"path":"$pets","name":"pets"}""").status)
        assertTrue(dir.resolve("pets_examples").isDirectory)
        val endpoints = client.get("$STUDIO/specifications/endpoints?specification=$pets").bodyAsText()
        // Each endpoint is listed with its response status, in EndpointDTO's field order.
        assertTrue(""""path":"/pets/{id}","method":"GET","responseStatus":200""" in endpoints)
        // The content endpoint returns the file text unchanged.
        assertEquals(PETS, client.get("$STUDIO/specifications/content?specPath=$pets").bodyAsText())
        val saved = PETS.replace("title: Pets", "title: Saved pets")
        // Newlines are escaped by hand because the JSON body is built as a plain string.
        val content = saved.replace("\n", "\\n")
        assertEquals(HttpStatusCode.OK, client.postJson("$STUDIO/specifications/save", """{"path":"$pets","content":"$content"}""").status)
        assertEquals(saved, dir.resolve("pets.yaml").readText())
        // paths: 7 is not a valid paths object, so the save is refused and the file keeps the last
        // saved text.
        val invalid = client.postJson("$STUDIO/specifications/save", """{"path":"$pets","content":"openapi: 3.0.3\\npaths: 7"}""")
        assertEquals(HttpStatusCode.BadRequest, invalid.status)
        assertEquals(saved, dir.resolve("pets.yaml").readText())
        // The pets.yaml under specsDir() lies outside the workspace, so a save to it is refused
        // and it keeps the PETS text.
        val outside = specsDir().resolve("pets.yaml")
        val refused = client.postJson("$STUDIO/specifications/save", """{"path":"${outside.path}","content":"$content"}""")
        assertTrue("is outside the workspace" in refused.bodyAsText())
        assertEquals(PETS, outside.readText())
    }

    @Test
    fun `the tree lists the workspace specs and opens a spec into its operations`() = studio { client, dir ->
        dir.resolve("notes").mkdir()
        val tree = client.get("$STUDIO/specifications/tree").bodyAsText()
        // The regex checks the order as well as the types: the notes folder first, then
        // events.yaml as asyncapi, then pets.yaml as openapi.
        assertTrue(Regex(""""title":"notes","type":"folder".*"title":"events.yaml","type":"asyncapi".*"title":"pets.yaml","type":"openapi"""").containsMatchIn(tree))
        val operations = client.get("$STUDIO/specifications/tree?path=${dir.resolve("pets.yaml").path}").bodyAsText()
        // Opening a spec lists its paths as operation nodes and its methods as http nodes.
        assertTrue(Regex(""""title":"/pets","type":"operation".*"title":"post","type":"http"""").containsMatchIn(operations))
        // A path that does not exist is refused.
        assertEquals(HttpStatusCode.BadRequest, client.get("$STUDIO/specifications/tree?path=${dir.resolve("gone")}").status)
    }

    @Test
    fun `import writes uploaded specs and skips bad extensions, paths outside the workspace and big files`() =
        withSetting("max.upload.size", "1KB") {
            studio { client, dir ->
                val response = client.submitFormWithBinaryData("$STUDIO/specifications/import", formData {
                    // Every part is named file, and the upload name travels in its
                    // Content-Disposition filename.
                    fun file(name: String, text: String) =
                        append("file", text.toByteArray(), Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"$name\"") })
                    // take(900) keeps this file under the 1KB limit, whether that means 1000 or
                    // 1024 bytes, while big.yaml's 2000 bytes exceed either.
                    file("orders.yaml", PETS.replace("Pets", "Orders").take(900))
                    file("readme.txt", "text")
                    // ../ would place the file above the workspace, so it has to be skipped.
                    file("../outside.yaml", "openapi: 3.0.3")
                    file("big.yaml", "#".repeat(2000))
                })
                val body = response.bodyAsText()
                assertTrue(dir.resolve("orders.yaml").isFile && !dir.resolve("big.yaml").exists())
                // The skipped file must not have been written above the workspace either.
                assertTrue(!dir.parentFile.resolve("outside.yaml").exists())
                assertTrue("Skipped readme.txt (invalid extension)" in body)
                assertTrue("Skipped ../outside.yaml (outside the workspace)" in body)
                assertTrue("Skipped big.yaml (exceeded 1KB)" in body)
            }
        }

    @Test
    fun `backward compatibility reports a removed operation and a newly required field`() = studio { client, dir ->
        val pets = dir.resolve("pets.yaml").path
        // Posts the given content as a candidate new version of pets.yaml, with newlines escaped
        // for the hand-built JSON.
        suspend fun check(content: String) = client.postJson(
            "$STUDIO/specifications/test-backward-compatibility",
            """{"path":"$pets","content":"${content.replace("\n", "\\n")}"}""",
        )
        // Content identical to the file is compatible.
        assertEquals(HttpStatusCode.OK, check(PETS).status)
        // Cuts the text at /pets/{id}, dropping that operation and everything after it, and the
        // report has to name the dropped path.
        val removed = check(PETS.substringBefore("  /pets/{id}:"))
        assertEquals(HttpStatusCode.BadRequest, removed.status)
        assertTrue("/pets/{id}" in removed.bodyAsText())
        // replace changes every matching object schema, making name required where it was
        // optional, and the report has to name the field.
        val required = check(PETS.replace("              type: object\n              properties:", "              type: object\n              required: [name]\n              properties:"))
        assertEquals(HttpStatusCode.BadRequest, required.status)
        assertTrue("name" in required.bodyAsText())
    }

    @Test
    fun `a missing file or a file of no known spec type is refused`() = studio { client, dir ->
        val missing = client.postJson("$STUDIO/specifications/load", """{"path":"${dir.resolve("gone.yaml")}","name":"gone"}""")
        assertEquals(HttpStatusCode.BadRequest, missing.status)
        assertTrue("File does not exist" in missing.bodyAsText())
        // YAML with no openapi or asyncapi key is not a spec of any known type, so its content is
        // refused.
        dir.resolve("plain.yaml").writeText("name: not a spec\n")
        val plain = client.get("$STUDIO/specifications/content?specPath=${dir.resolve("plain.yaml")}")
        assertEquals(HttpStatusCode.BadRequest, plain.status)
        assertTrue("openapi or asyncapi" in plain.bodyAsText())
        // The endpoint listing only supports OpenAPI, so an AsyncAPI file is refused.
        val events = client.get("$STUDIO/specifications/endpoints?specification=${dir.resolve("events.yaml")}")
        assertTrue("Only OpenAPI specifications are supported" in events.bodyAsText())
    }
}
