/*
 * Stand-in for Google's sign-in token service, which can't be had here. It answers the token POST
 * of the authorization-code flow with an unsigned id-token whose email and name come from the
 * code: code "alice" signs in alice@example.com, named Alice. Point studio.google.token.server.url
 * at http://localhost:<port>/token. Run: java -cp target/ralraro-studio.jar
 * io.ralraro.standin.GoogleTokenStandInKt <port>
 */
package io.ralraro.standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64

fun startGoogleTokenStandIn(port: Int): HttpServer = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
    createContext("/token") { exchange ->
        val form = exchange.requestBody.readBytes().decodeToString().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
        val code = form["code"].orEmpty()
        val now = System.currentTimeMillis() / 1000
        val claims = """{"iss":"http://localhost:$port","aud":"${form["client_id"].orEmpty()}","sub":"$code","email":"$code@example.com",""" +
            """"email_verified":true,"name":"${code.replaceFirstChar(Char::uppercase)}","iat":$now,"exp":${now + 3600}}"""
        val idToken = listOf("""{"alg":"none","typ":"JWT"}""", claims)
            .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        val body = """{"access_token":"stand-in-$code","token_type":"Bearer","expires_in":3600,"id_token":"$idToken"}""".toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (code.isBlank()) 400 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    start()
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 9100
    startGoogleTokenStandIn(port)
    println("Google token stand-in on http://localhost:$port/token")
}
