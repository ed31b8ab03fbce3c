package jetbrains.charisma.main

import org.glassfish.jersey.jackson.JacksonFeature
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory
import org.glassfish.jersey.media.sse.SseFeature
import org.glassfish.jersey.server.ResourceConfig
import java.net.URI
import java.util.concurrent.Executors

/**
 * The program's HTTP server on 127.0.0.1: every JAX-RS resource and provider of the program and of
 * the web framework, found by package.
 */
class HttpServer(val uri: URI, private val server: com.sun.net.httpserver.HttpServer) {

    fun stop() = server.stop(0)

    companion object {
        fun start(port: Int): HttpServer {
            // Bound to the loopback address only, so other hosts cannot reach it.
            val uri = URI("http://127.0.0.1:$port/")
            val config = ResourceConfig()
                    .packages("jetbrains", "webr")
                    .register(JacksonFeature::class.java)
                    .register(SseFeature::class.java)
            // A thread per exchange: an open event stream holds its thread.
            val server = JdkHttpServerFactory.createHttpServer(uri, config, false)
            server.executor = Executors.newCachedThreadPool()
            server.start()
            return HttpServer(uri, server)
        }
    }
}
