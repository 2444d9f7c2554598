/*
 * Maps a server id to a directory under a base directory, with each enum constant supplying its
 * own resolve.
 */
package io.ralraro.studio.internal.core.studio.util

import java.io.File
import java.security.MessageDigest

enum class ResolveStrategy {
    local {
        // Ignores serverId, so every server shares the base directory itself.
        override fun resolve(base: File, serverId: String) = base
    },

    hosted {
        // Each server id gets its own sub-directory, named by the reversed MD5 hex of the id
        override fun resolve(base: File, serverId: String): File {
            val hashedHost = MessageDigest.getInstance("MD5")
                .digest(serverId.toByteArray())
                .joinToString("") { "%02x".format(it) }
                .reversed()
                .lowercase()

            return base.resolve(hashedHost)
        }
    };

    abstract fun resolve(base: File, serverId: String): File
}
