// Small stand-in for the braid REST framework, written for this project, on Vert.x 3.9.
package io.cordite.braid.core.jsonrpc

/** Kept for the config's shape only: this stand-in serves no JSON-RPC. */
class JsonRpcConfig {
    override fun equals(other: Any?) = other is JsonRpcConfig
    override fun hashCode() = 0
    override fun toString() = "JsonRpcConfig()"
}
