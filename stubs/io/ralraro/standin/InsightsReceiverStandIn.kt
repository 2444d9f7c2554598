/*
 * Stand-in for the usage-insights server, which can't be had here: it prints every usage POST it
 * receives and answers 200. Point studio.insights.server.url at http://localhost:<port>. Run:
 * java -cp target/ralraro-studio.jar io.ralraro.standin.InsightsReceiverStandInKt <port>
 */
package io.ralraro.standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

fun startInsightsReceiverStandIn(port: Int, received: (String, String) -> Unit = { path, body -> println("Usage received at $path: $body") }): HttpServer =
    HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { exchange ->
            received(exchange.requestURI.path, exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 9200
    startInsightsReceiverStandIn(port)
    println("Insights receiver stand-in on http://localhost:$port")
}
