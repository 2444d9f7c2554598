/*
 * The body of an error answer: the message of what went wrong.
 */
package io.ralraro.studio.internal.core.studio.dto

import kotlinx.serialization.Serializable

@Serializable
data class Error(val message: String) {
    constructor(cause: Throwable) : this(cause.message ?: cause::class.simpleName.orEmpty())
}
