/*
 * The fixed user identifier given to sessions that ensureLocalSession creates.
 */
package io.ralraro.studio.internal.core.studio.session

object SessionDefaults {
    const val localUserId = "local-user"
}
