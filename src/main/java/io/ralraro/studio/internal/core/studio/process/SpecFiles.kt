/*
 * Classifies a file as a spec, either failing when it is not one or falling back to a node type
 * chosen by extension.
 */
package io.ralraro.studio.internal.core.studio.process

import io.ralraro.studio.internal.core.studio.dto.TreeNodeType
import java.io.File

fun requireSpecType(specFile: File): SpecType {
    return SpecType.detect(specFile) ?: throw IllegalArgumentException("Unsupported Spec: '${specFile.path}'")
}

fun specNodeType(target: File): TreeNodeType {
    if (target.isDirectory) return TreeNodeType.FOLDER
    // Spec detection is checked before the extension, so a YAML OpenAPI file becomes OPENAPI
    // rather than YAML.
    return SpecType.detect(target)?.toTreeNodeType() ?: when (target.extension) {
        "yml", "yaml" -> TreeNodeType.YAML
        "json" -> TreeNodeType.JSON
        else -> TreeNodeType.NON_SPEC_FILE
    }
}
