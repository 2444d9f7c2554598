/*
 * Holds tasks registered under an id until they are started; a started task runs once, on the IO
 * dispatcher.
 */
package io.ralraro.studio.internal.core.studio.testing

import io.ralraro.core.log.logger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TaskManager(private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)) {
    private val tasks = ConcurrentHashMap<String, () -> Unit>()

    fun register(id: String, task: () -> Unit) {
        tasks[id] = task
    }

    fun hasTask(id: String) = tasks.containsKey(id)

    fun startTask(id: String) {
        val task = tasks.remove(id) ?: return
        scope.launch { runCatching(task).onFailure { logger.log(it, "Task $id failed") } }
    }
}
