// Small stand-in for the braid REST framework, written for this project, on Vert.x 3.9.
package io.cordite.braid.corda

import com.fasterxml.jackson.core.JsonFactory
import io.cordite.braid.core.context.BraidContext
import io.cordite.braid.core.context.BraidContext.Companion.jsonMapper
import io.vertx.core.Vertx
import io.vertx.ext.auth.AuthProvider
import net.corda.client.jackson.JacksonSupport
import net.corda.core.node.AppServiceHub

/**
 * A context for a node: services whose constructor takes an AppServiceHub get [serviceHub], and JSON
 * goes through Corda's Jackson module (parties by name, looked up in the node's identity service; X.500
 * names, hashes, keys and amounts as strings).
 */
class BraidCordaContext private constructor(
    val serviceHub: AppServiceHub,
    authProviderFactory: ((Vertx) -> AuthProvider)?,
) : BraidContext(authProviderFactory, {
    // Corda's party-aware mapper, with the settings every context's mapper gets (jsonMapper).
    @Suppress("DEPRECATION")
    jsonMapper(JacksonSupport.IdentityObjectMapper(serviceHub.identityService, JsonFactory(), false, false))
        .registerModule(JacksonSupport.cordaModule)
}) {
    companion object {
        fun create(serviceHub: AppServiceHub, authProvider: ((Vertx) -> AuthProvider)? = null) =
            BraidCordaContext(serviceHub, authProvider)
    }
}
