/*
 * Routes java.util.logging records to SLF4J by resetting the JUL configuration, removing the root
 * handlers and then installing the bridge.
 */
package io.ralraro.studio

import java.util.logging.LogManager

import org.slf4j.bridge.SLF4JBridgeHandler

/** Redirects JDK java.util.logging into SLF4J. */
object JULForwarder {
    fun forward() {
        LogManager.getLogManager().reset()
        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()
    }
}
