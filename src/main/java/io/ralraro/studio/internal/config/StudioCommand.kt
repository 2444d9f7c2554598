/*
 * Picocli command that checks startup conditions, starts the studio server over the given specs
 * directory and then blocks the main thread until the JVM shuts down. Logging is configured first,
 * so later messages follow the debug flag. The port probe runs before the try block, so its
 * failure escapes execute instead of returning 1. A missing specs directory, or one that is not a
 * directory, prints a FATAL line and returns 1.
 */
package io.ralraro.studio.internal.config

import io.ralraro.core.log.CompositePrinter
import io.ralraro.core.log.ConsolePrinter
import io.ralraro.core.log.NonVerbose
import io.ralraro.core.log.Verbose
import io.ralraro.core.log.logger
import io.ralraro.studio.application.StudioVersionProvider
import io.ralraro.studio.internal.core.studio.StudioServer

import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.Callable

import picocli.AutoComplete
import picocli.CommandLine

@CommandLine.Command(
    name = "ralraro-studio",
    subcommands = [AutoComplete.GenerateCompletion::class],
    versionProvider = StudioVersionProvider::class,
    mixinStandardHelpOptions = true,
    scope = CommandLine.ScopeType.INHERIT
)
class StudioCommand : Callable<Int> {

    @CommandLine.Option(names = ["--debug"], description = ["Run in debug mode"])
    var debug: Boolean = false

    @CommandLine.Option(names = ["--specs-dir"], description = ["Directory containing the specifications"])
    var specsDir: String = "."

    fun execute(): Int {
        LoggingConfigurator.configureLogging(debug)
        checkPortAvailable()
        logger.log(StudioSettings.describeSystemProperties())
        try {
            val specsDir = File(this.specsDir)
            if (!specsDir.exists()) {
                println("FATAL: The specified specification directory does not exist: ${this.specsDir}")
                return 1
            }
            if (!specsDir.isDirectory) {
                println("FATAL: The specified spec directory is not a directory: ${this.specsDir}")
                return 1
            }
            // Passes the configured test limit to other code through a JVM-wide system property,
            // set before the server is built.
            System.setProperty("MAX_TEST_COUNT", StudioSettings.maxTestCount.toString())
            val server = StudioServer(specsDir, StudioSettings)
            // The hook is the only place the server gets closed, which happens when the process is
            // terminated.
            Runtime.getRuntime().addShutdownHook(Thread { closeServer(server) })
            // A thread joining itself never returns on its own, so this keeps the process alive
            // while the server runs.
            Thread.currentThread().join()
            return 0
        } catch (e: Throwable) {
            logger.log(e)
            return 1
        }
    }

    /**
     * Binds port 9000 and releases it at once; an IOException means another process already holds
     * the port.
     */
    private fun checkPortAvailable(): Boolean {
        val port = 9000
        return try {
            ServerSocket(port).use { false }
        } catch (e: IOException) {
            throw Exception("Port $port is already in use")
        }
    }

    private fun closeServer(server: StudioServer) {
        server.close()
    }

    override fun call(): Int {
        return execute()
    }

    /**
     * Replaces the global logger; both the verbose and the non-verbose mode print to the console.
     */
    companion object LoggingConfigurator {
        fun configureLogging(debug: Boolean) {
            logger = if (debug) {
                Verbose(CompositePrinter(listOf(ConsolePrinter)))
            } else {
                NonVerbose(CompositePrinter(listOf(ConsolePrinter)))
            }
        }
    }
}
