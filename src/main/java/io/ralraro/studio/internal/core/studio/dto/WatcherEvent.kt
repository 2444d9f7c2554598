/*
 * A change on disk: the changed file as a tree node and the kind of change.
 */
package io.ralraro.studio.internal.core.studio.dto

import java.io.File
import java.nio.file.WatchEvent
import kotlinx.serialization.Serializable

@Serializable
data class WatcherEvent(val node: TreeNode, val kind: String, val type: String = "watcher") {
    constructor(file: File, kind: WatchEvent.Kind<*>) : this(TreeNode(file), kind.name())
}
