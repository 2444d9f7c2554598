/*
 * Names the specification a stopped proxy generated.
 */
package io.ralraro.studio.internal.core.studio.dto

import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class ProxyGenerated(val path: String) {
    constructor(file: File) : this(file.canonicalPath)
}
