/*
 * Watches files and directories through one java.nio WatchService and forwards each change to an
 * SseService as a JSON "WATCHER" event tagged with sourceId. A file is watched by registering its
 * parent directory, and a directory by registering itself, so each directory gets one WatchKey in
 * watchKeys while watchedFiles holds the canonical files and directories asked for. A coroutine
 * started at construction blocks on take(), maps the signaled key back to its directory, publishes
 * every event from it and resets the key. close() ends that loop.
 */
package io.ralraro.studio.internal.core.studio.events

import io.ralraro.core.log.logger
import io.ralraro.studio.internal.core.studio.dto.WatcherEvent
import java.io.File
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.WatchKey
import java.nio.file.WatchService
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FileWatcher(
    private val messageSink: SseService, private val sourceId: String,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : AutoCloseable {
    /**
     * Shared by all registrations; closing it makes the blocked take() throw
     * ClosedWatchServiceException.
     */
    private val watchService = FileSystems.getDefault().newWatchService()
    private val watchedFiles = ConcurrentHashMap.newKeySet<File>()
    private val watchKeys = ConcurrentHashMap<Path, WatchKey>()

    init {
        // Started in init so events are consumed before any watch call returns.
        scope.launch { processEvents() }
    }

    fun watchFiles(files: List<File>) {
        files.forEach { file ->
            require(file.isFile) { "File must be a file, not a directory: ${file.canonicalPath}" }
            require(file.exists()) { "File does not exist: ${file.canonicalPath}" }

            val canonicalFile = file.canonicalFile
            // add returns false for a canonical file already watched, so repeats, including
            // relative or symlinked aliases, register nothing.
            if (watchedFiles.add(canonicalFile)) {
                val directory = canonicalFile.parentFile.toPath()
                // Files in the same directory share one key, e.g. /a/x.yaml and /a/y.yaml register
                // /a once.
                if (!watchKeys.containsKey(directory)) {
                    val watchKey = directory.register(
                        watchService,
                        StandardWatchEventKinds.ENTRY_MODIFY,
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE
                    )
                    watchKeys.putIfAbsent(directory, watchKey)
                }
            }
        }
    }

    fun watchDirectory(directory: File) {
        if (!directory.exists()) {
            directory.mkdirs()
            // The new directory was not yet registered, so its creation is announced directly.
            scope.launch { publishEvent(directory, StandardWatchEventKinds.ENTRY_CREATE) }
        }
        // Checked after mkdirs, so an existing regular file fails here.
        require(directory.isDirectory) { "Directory must be a directory, not a file: ${directory.canonicalPath}" }

        val canonicalFile = directory.canonicalFile
        if (watchedFiles.add(canonicalFile)) {
            val path = canonicalFile.toPath()
            if (!watchKeys.containsKey(path)) {
                val watchKey = canonicalFile.toPath().register(
                    watchService,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE
                )
                watchKeys.putIfAbsent(path, watchKey)
            }
        }
    }

    fun unwatchFile(file: File) {
        watchedFiles.remove(file.canonicalFile)
        // A plain file's parent key stays registered. A dropped directory key is no longer found
        // by findPath, so its signals are skipped without reset.
        if (file.isDirectory) watchKeys.remove(file.canonicalFile.toPath())
    }

    private suspend fun processEvents() {
        try {
            while (true) {
                // take() blocks the thread, so it runs on the IO dispatcher.
                val key = withContext(Dispatchers.IO) { watchService.take() }

                val path = findPath(key) ?: continue

                collectEvents(key, path).forEach { (file, eventKind) ->
                    publishEvent(file, eventKind)
                }

                // reset() returns false once the key is invalid, such as when its directory is
                // deleted. The directory is then forgotten and reported as deleted.
                val isValid = key.reset()
                if (!isValid) {
                    watchKeys.remove(path)
                    watchedFiles.remove(path.toFile().canonicalFile)
                    scope.launch { publishEvent(path.toFile(), StandardWatchEventKinds.ENTRY_DELETE) }
                }
            }
        } catch (e: ClosedWatchServiceException) {
            // The watcher was closed; stop without logging.
        } catch (e: Exception) {
            // Any other failure ends the loop for good.
            logger.debug(e)
        }
    }

    private fun findPath(key: WatchKey): Path? {
        // Linear scan, since watchKeys is keyed by directory, not by key.
        return watchKeys.keys.find { watchKeys[it] == key }
    }

    private fun collectEvents(key: WatchKey, path: Path): List<Pair<File, WatchEvent.Kind<*>>> {
        return key.pollEvents().map {
            // The event context is the entry name relative to the registered directory, so
            // resolving it yields the full path.
            path.resolve(it.context() as Path).toFile().canonicalFile to it.kind()
        }
    }

    private suspend fun publishEvent(file: File, eventKind: WatchEvent.Kind<*>) {
        val watcherData = WatcherEvent(file, eventKind)
        val eventMessage = Json.encodeToString(watcherData)
        messageSink.send(this.sourceId, SseEvent("WATCHER", EventType.DATA, eventMessage))
    }

    override fun close() {
        // Cancelling first stops the loop's coroutine before the service closes.
        scope.cancel()
        watchService.close()
    }
}
