package com.dorverel.hermesandroid

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory

/**
 * A local HTTP server that gives every request the same answer, for the parsing rules of
 * HermesApi; it keeps what each request asked (method, path with query, body).
 */
class OneAnswer(private val status: Int, private val body: String) : AutoCloseable {
    data class Asked(val method: String, val path: String, val body: String)

    init {
        useAndroidHttp()
    }

    val asked = mutableListOf<Asked>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            asked += Asked(exchange.requestMethod, exchange.requestURI.toString(), exchange.requestBody.readBytes().decodeToString())
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        start()
    }
    val auth = AuthState("http://127.0.0.1:${server.address.port}", "token", "default", "admin", "", true)

    override fun close() = server.stop(0)
}

/**
 * Gives the host the HttpURLConnection an Android phone has (OkHttp's), which takes PATCH as the
 * JVM's own does not. The factory can be set once per JVM; later calls keep it.
 */
fun useAndroidHttp() {
    runCatching { URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient())) }
}
