package io.symeza.workflows.commons.braid

import io.cordite.braid.corda.BraidCordaContext
import io.cordite.braid.core.async.getOrThrow
import io.cordite.braid.core.config.BraidConfig
import io.cordite.braid.core.server.BraidServer

/**
 * bootstrap the config to a running server and print out some useful messages
 */
fun BraidConfig.bootstrapAndLog(braidContext: BraidCordaContext): BraidServer {
    // Blocks until the server has started and rethrows a startup failure, so nothing is logged for
    // a server that never came up.
    val braidServer = this.start(braidContext).getOrThrow()

    // print out the service addresses
    val protocol = if (this.httpServerConfig.tlsEnabled) "https" else "http"
    // The host is always logged as localhost, whatever interface the server actually binds to.
    val host = "localhost"
    val swagger = this.restConfig.openApiPath
    val rest = this.restConfig.restPath
    println("Swagger: $protocol://$host:${this.port}$swagger")
    println("REST endpoint: $protocol://$host:${this.port}$rest")

    return braidServer
}
