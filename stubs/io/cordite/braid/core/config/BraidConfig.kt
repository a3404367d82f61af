// Small stand-in for the braid REST framework, written for this project, on Vert.x 3.9.
package io.cordite.braid.core.config

import com.fasterxml.jackson.annotation.JsonIgnore
import io.cordite.braid.core.context.BraidContext
import io.cordite.braid.core.http.HttpServerConfig
import io.cordite.braid.core.jsonrpc.JsonRpcConfig
import io.cordite.braid.core.openapi.config.RestConfig
import io.cordite.braid.core.server.BraidServer
import io.vertx.core.Future

data class BraidConfig(
    val port: Int = 8080,
    val http: HttpServerConfig = HttpServerConfig(),
    val rest: RestConfig = RestConfig(),
    val jsonrpc: JsonRpcConfig = JsonRpcConfig(),
) {
    @get:JsonIgnore
    val httpServerConfig: HttpServerConfig get() = http
    @get:JsonIgnore
    val restConfig: RestConfig get() = rest

    /** A copy with the REST config that [fn] returns: amendRestConfig { withPaths { ... } } */
    fun amendRestConfig(fn: RestConfig.() -> RestConfig): BraidConfig = copy(rest = rest.fn())

    /** Starts the HTTP(S) server on [port] (loopback) with the registered paths. */
    fun start(context: BraidContext): Future<BraidServer> = BraidServer.start(this, context)
}
