package io.symeza.contracts.v1.token

import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.node.ServiceHub
import net.corda.core.serialization.CordaSerializable

/**
 * Names a token type by its symbol and its issuer. Its text form is `symbol:issuer`, e.g.
 * `GBP:O=PartyA, L=London, C=GB`.
 */
@CordaSerializable
data class TokenDescriptor(val symbol: String, val issuerName: CordaX500Name) {

    companion object {
        /**
         * Reads the `symbol:issuer` form. It splits at the first colon, so a symbol cannot hold one.
         */
        fun parse(uri: String): TokenDescriptor {
            // Without a colon, substringAfter would return the whole string, so this check gives
            // the clear error first.
            require(uri.contains(':')) { "token descriptor must have the form symbol:issuer, was $uri" }
            // 'GBP:O=PartyA, L=London, C=GB' gives symbol GBP. Colons after the first stay in the
            // name part.
            return TokenDescriptor(uri.substringBefore(':'), CordaX500Name.parse(uri.substringAfter(':')))
        }
    }

    /**
     * parse reads this back only while the symbol holds no colon.
     */
    val uri: String
        get() = "$symbol:$issuerName"

    /**
     * The issuer as a well-known party; throws if this node does not know it.
     */
    fun getIssuer(serviceHub: ServiceHub): Party {
        // This looks only at this node's identity service.
        return serviceHub.identityService.wellKnownPartyFromX500Name(issuerName)
            ?: throw IllegalStateException("cannot find issuer $issuerName")
    }

    override fun toString(): String = uri
}
