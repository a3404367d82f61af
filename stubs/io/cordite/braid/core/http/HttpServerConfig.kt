// Small stand-in for the braid REST framework, written for this project, on Vert.x 3.9.
package io.cordite.braid.core.http

/** HTTPS when tlsEnabled: PEM certificate and key files, or a self-signed certificate when either path is missing. */
data class HttpServerConfig(
    val tlsEnabled: Boolean = false,
    val certPath: String? = null,
    val keyPath: String? = null,
    val websocketFrameSize: Int = 65536,
    val websocketMessageSize: Int = 65536 * 4,
)
