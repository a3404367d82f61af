package io.symeza.contracts.v1.account

import net.corda.core.identity.CordaX500Name
import net.corda.core.serialization.CordaSerializable

/**
 * An account on the node of [party]. Its text form, `accountId@party`, is the account's `DGL.ID`
 * alias.
 */
@CordaSerializable
data class AccountAddress(val accountId: String, val party: CordaX500Name) {

    /**
     * For example `acc1@O=PartyA, L=London, C=GB`. This is the value stored under the DGL.ID
     * alias.
     */
    val uri: String
        get() = "$accountId@$party"

    override fun toString(): String = uri
}
