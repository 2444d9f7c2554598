/*
 * Describes one serializable entry in a file tree, either from explicit fields or from a File
 * whose type comes from specNodeType; children stays null unless a caller supplies it.
 */
package io.ralraro.studio.internal.core.studio.dto

import io.ralraro.studio.internal.core.studio.process.specNodeType
import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class TreeNode(
    val title: String,
    val type: TreeNodeType,
    val path: String,
    val hasMoreChildren: Boolean,
    val unselectable: Boolean = false,
    val children: List<TreeNode>? = null
) {
    constructor(file: File, type: TreeNodeType) :
        this(
            title = file.name,
            type = type,
            path = file.canonicalPath,
            hasMoreChildren = file.isDirectory || type == TreeNodeType.OPENAPI,
            unselectable = type.isNonSpecFile()
        )

    constructor(file: File) : this(file, specNodeType(file))
}
