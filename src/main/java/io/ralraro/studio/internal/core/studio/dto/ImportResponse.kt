/*
 * The answer to an import: the files written, as tree nodes, and the skipped parts' messages.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class ImportResponse(val nodes: List<TreeNode>, val errors: List<String>)
