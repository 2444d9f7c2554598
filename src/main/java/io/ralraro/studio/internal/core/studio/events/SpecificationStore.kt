/*
 * Remembers which specification files each session has loaded and has that session's file watcher
 * watch them, so a change on disk reaches the session's SSE stream. reload watches a saved file
 * again for every session that loaded it.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.studio.internal.core.studio.session.SessionRegistry
import java.io.Closeable
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class SpecificationStore(val host: String = "localhost") : Closeable {
    private val loaded = ConcurrentHashMap<String, MutableSet<File>>()

    fun register(sessionId: String, file: File) {
        loaded.getOrPut(sessionId) { ConcurrentHashMap.newKeySet() }.add(file.canonicalFile)
        SessionRegistry.getServices(sessionId).fileWatcher.watchFiles(listOf(file))
    }

    fun reload(path: String) {
        val file = File(path).canonicalFile
        loaded.filterValues { file in it }.keys.forEach { register(it, file) }
    }

    fun removeSession(sessionId: String) {
        loaded.remove(sessionId)
    }

    override fun close() = loaded.clear()
}
