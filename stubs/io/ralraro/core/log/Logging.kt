/*
 * Stand-in for the maker's io.ralraro.core logging, which can't be had: a global logger that
 * prints through printers; the verbose one also prints debug lines and stack traces.
 */
package io.ralraro.core.log

interface LogPrinter {
    fun print(message: String)
}

object ConsolePrinter : LogPrinter {
    override fun print(message: String) = println(message)
}

class CompositePrinter(private val printers: List<LogPrinter>) : LogPrinter {
    override fun print(message: String) = printers.forEach { it.print(message) }
}

abstract class LogStrategy(private val printer: LogPrinter, private val verbose: Boolean) {
    fun log(message: String) = printer.print(message)

    fun log(e: Throwable, message: String = "") {
        printer.print(listOf(message, e.message ?: e::class.java.name).filter(String::isNotBlank).joinToString(": "))
        if (verbose) printer.print(e.stackTraceToString())
    }

    fun debug(message: String) {
        if (verbose) printer.print(message)
    }

    fun debug(e: Throwable) {
        if (verbose) printer.print(e.stackTraceToString())
    }
}

class Verbose(printer: LogPrinter) : LogStrategy(printer, true)

class NonVerbose(printer: LogPrinter) : LogStrategy(printer, false)

var logger: LogStrategy = NonVerbose(CompositePrinter(listOf(ConsolePrinter)))
