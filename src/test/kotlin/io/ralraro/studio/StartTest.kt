/*
 * Checks the studio command's start-up and its base routes. A specs path that does not exist, or
 * that names a plain file, makes picocli's execute return exit code 1. The configured module
 * answers /health with 200 and redirects / with 302 to the studio path.
 */
package io.ralraro.studio

import io.ktor.client.request.get
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ralraro.studio.internal.config.StudioCommand
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import picocli.CommandLine

class StartTest {
    @Test
    fun `a missing or non-directory specs folder ends the start with 1`() {
        assertEquals(1, CommandLine(StudioCommand()).execute("--specs-dir", "/no/such/folder"))
        // A temp file exists but is not a directory, which is the second case that must fail.
        val file = File.createTempFile("spec", ".yaml")
        assertEquals(1, CommandLine(StudioCommand()).execute("--specs-dir", file.path))
    }

    @Test
    fun `the module answers health and redirects the root to the studio`() = studio { client, _ ->
        assertEquals(HttpStatusCode.OK, client.get("/health").status)
        val root = client.get("/")
        assertEquals(HttpStatusCode.Found, root.status)
        assertEquals(STUDIO, root.headers[HttpHeaders.Location])
    }
}
