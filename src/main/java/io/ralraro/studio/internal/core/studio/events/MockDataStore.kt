/*
 * Stores recorded test and mock data as files: one folder per name and one JSON array per key,
 * to which save appends. reload forgets everything stored under a name.
 */
package io.ralraro.studio.internal.core.studio.events

import java.io.File
import java.net.URLEncoder
import java.nio.file.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray

class MockDataStore(private val root: File = Files.createTempDirectory("studio-data").toFile()) {
    fun <T> save(name: String, key: String, data: T, encode: (T) -> String) = synchronized(this) {
        val file = fileFor(name, key)
        val stored = if (file.exists()) Json.parseToJsonElement(file.readText()).jsonArray else JsonArray(emptyList())
        file.parentFile.mkdirs()
        file.writeText(JsonArray(stored + Json.parseToJsonElement(encode(data))).toString())
    }

    fun <T> load(name: String, key: String, decode: (File) -> T): T? = synchronized(this) {
        fileFor(name, key).takeIf { it.exists() }?.let(decode)
    }

    fun reload(name: String) = synchronized(this) {
        File(root, encoded(name)).deleteRecursively()
    }

    private fun fileFor(name: String, key: String) = File(File(root, encoded(name)), "${encoded(key)}.json")

    private fun encoded(text: String) = URLEncoder.encode(text, Charsets.UTF_8)
}
