/*
 * Detects whether a file is an OpenAPI or AsyncAPI spec and maps each kind to its tree node type.
 */
package io.ralraro.studio.internal.core.studio.process

import io.ralraro.core.OPENAPI_FILE_EXTENSIONS
import io.ralraro.core.pattern.readValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.studio.internal.core.studio.dto.TreeNodeType
import java.io.File

enum class SpecType(val value: String) {
    OPENAPI("openapi"),
    ASYNCAPI("asyncapi");

    override fun toString() = value

    fun toTreeNodeType(): TreeNodeType = when (this) {
        OPENAPI -> TreeNodeType.OPENAPI
        ASYNCAPI -> TreeNodeType.ASYNC
    }

    companion object {
        fun detect(file: File): SpecType? {
            if (!file.isFile) return null
            if (file.extension !in OPENAPI_FILE_EXTENSIONS) return null
            // Parses the file and returns the first entry whose value is a top-level key, so a
            // root "openapi" key gives OPENAPI. A parse failure or a non-object root gives null.
            return runCatching { val content = file.readValue() as JSONObjectValue
                SpecType.entries.find { it.value in content.jsonObject }
            }.getOrNull()
        }
    }
}
