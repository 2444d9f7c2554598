/*
 * Picks free ports, checks path containment, locates example directories and reads the server
 * host. With no range, resolvePort takes an OS-chosen port. Otherwise it tries one random port in
 * the range, then scans the range from its start.
 */
package io.ralraro.studio.internal.core.studio.process

import java.io.File
import java.net.ServerSocket

fun resolvePort(portRange: String? = null): Int {
    if (portRange == null) {
        return ServerSocket(0).use { serverSocket -> serverSocket.localPort }
            .takeIf { it > 0 } ?: throw RuntimeException("Could not find a free port")
    }

    // Needs exactly one hyphen: "9000-9100" gives start 9000 and end 9100, while "9000" fails
    // here.
    val parts = portRange.split("-")
    require(parts.size == 2) { "Invalid port range format: $portRange. Expected format is 'start-end'." }

    val startPort = parts[0].toIntOrNull() ?: throw IllegalArgumentException("Invalid start port in range: $portRange")
    val endPort = parts[1].toIntOrNull() ?: throw IllegalArgumentException("Invalid end port in range: $portRange")

    return randomFreePortInRange(startPort, endPort)
        ?: firstFreePort(startPort, endPort)
        ?: throw RuntimeException("Could not find a free port")
}

private fun firstFreePort(startPort: Int, endPort: Int): Int? {
    for (port in startPort..endPort) {
        if (isPortAvailable(port)) return port
    }
    return null
}

// Only the first element of the sequence is taken, so this is a single random attempt
private fun randomFreePortInRange(startPort: Int, endPort: Int): Int? = (0..10).asSequence().map {
    val candidate = (startPort..endPort).random()
    if (isPortAvailable(candidate)) candidate else null
}.first()

fun isWithin(parent: File, child: File): Boolean {
    // A file is only within itself. For a directory, both paths are resolved through symlinks, so
    // both must exist.
    if (parent.isFile) return parent == child

    val parentPath = parent.toPath().toRealPath()
    val childPath = child.toPath().toRealPath()

    return childPath.startsWith(parentPath)
}

/**
 * For /specs/api.yaml this gives /specs/api_examples next to the canonical file.
 */
fun examplesDirFor(file: File): File = with(file.canonicalFile) {
    this.resolveSibling("${file.nameWithoutExtension}_examples")
}

fun String.replaceTemplatesWithWildcard(): String {
    return this.replace(Regex("\\{.*?}"), "*")
}

fun isPortAvailable(port: Int): Boolean {
    return try {
        // A port counts as free only if a socket can bind it at this moment.
        ServerSocket(port).use { true }
    } catch (_: Exception) {
        false
    }
}

fun hostOrDefault(default: String): String {
    return System.getProperty("server.host") ?: default
}
