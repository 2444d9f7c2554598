/*
 * Kinds of tree node, serialized under short lowercase names. Two helpers split them into spec and
 * non-spec files.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TreeNodeType {
    @SerialName("folder") FOLDER,
    @SerialName("file") NON_SPEC_FILE,
    @SerialName("json") JSON,
    @SerialName("yaml") YAML,
    @SerialName("openapi") OPENAPI,
    @SerialName("asyncapi") ASYNC,
    @SerialName("operation") OPERATION,
    @SerialName("http") HTTP;
    fun isSpecFile() = this == OPENAPI || this == ASYNC
    /**
     * FOLDER, OPERATION and HTTP fall in neither group, so TreeNode leaves them selectable.
     */
    fun isNonSpecFile() = this == JSON || this == YAML || this == NON_SPEC_FILE
}
