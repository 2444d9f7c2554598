/*
 * Prints the studio's start-up banner to standard output.
 */
package io.ralraro.studio.internal.core.studio.banner

object StudioBanner {
    /**
     * Each entry is one row of the banner, printed top to bottom; each doubled backslash is the
     * Kotlin escape for a single backslash.
     */
    private val lines = listOf(
        " ___      _                   ___ _           _ _     ",
        "| _ \\__ _| |_ _ __ _ _ _ ___ / __| |_ _  _ __| (_)___ ",
        "|   / _` | | '_/ _` | '_/ _ \\\\__ \\  _| || / _` | / _ \\",
        "|_|_\\__,_|_|_| \\__,_|_| \\___/|___/\\__|\\_,_\\__,_|_\\___/",
    )

    fun print() {
        lines.forEach(::println)
        // The empty line keeps later output off the banner's last row.
        println()
    }
}
