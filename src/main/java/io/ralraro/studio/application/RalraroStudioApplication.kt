/*
 * Entry point for the studio: it prepares picocli and logging, prints a banner with the version
 * listing unless a version flag was given, runs StudioCommand and exits with the code that command
 * returns.
 */
package io.ralraro.studio.application

import io.ralraro.core.utilities.SystemExit
import io.ralraro.studio.JULForwarder
import io.ralraro.studio.internal.config.StudioCommand
import io.ralraro.studio.internal.core.studio.banner.StudioBanner

import picocli.CommandLine

class RalraroStudioApplication {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Set before parsing so that usage help adapts to the terminal width.
            configurePicocliWidth()
            installJulBridge()
            val commandLine = CommandLine(StudioCommand())
            // With -V or --version, picocli prints the listing itself, so the banner is skipped to
            // avoid showing the versions twice.
            val shouldPrintBanner = args.none { it == "-V" || it == "--version" }
            if (shouldPrintBanner) {
                StudioBanner.print()
                print("Ralraro Studio Version: ")
                commandLine.printVersionHelp(System.out)
                println()
            }

            val exitCode = commandLine.execute(*args)

            SystemExit.exitWith(exitCode)
        }

        private fun installJulBridge() {
            JULForwarder.forward()
        }

        private fun configurePicocliWidth() {
            System.setProperty("picocli.usage.width", "auto")
        }
    }
}
