/*
 * One operation of a specification file, as the specification tree lists it.
 */
package io.ralraro.studio.internal.core.studio.dto

import java.io.File

data class OperationDTO(val path: String, val method: String, val specPath: File, val metadata: Map<String, String>)
