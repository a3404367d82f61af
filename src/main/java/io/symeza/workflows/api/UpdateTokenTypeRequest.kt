/*
 * Carries the new values for the token type identified by currentSymbol, including a possibly
 * different symbol; unlike the create request, it has no tracked flag.
 */
package io.symeza.workflows.api

import io.swagger.v3.oas.annotations.media.Schema
import io.symeza.contracts.v1.settlement.instruction.SettlementInstruction
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.node.ServiceHub
import net.corda.core.serialization.CordaSerializable

@CordaSerializable
@Schema(description = "new values for the token type that has the symbol currentSymbol")
data class UpdateTokenTypeRequest(
    val currentSymbol: String,
    val symbol: String,
    val exponent: Int,
    val description: String,
    val notary: CordaX500Name,
    val metaData: Map<String, String> = emptyMap(),
    val settlements: List<SettlementInstruction> = emptyList(),
    @Schema(description = "the node that holds the token type in custody; the issuer when left out")
    val custodian: CordaX500Name? = null,
) {
    /**
     * Uses the create request's lookup: no custodian gives ourIdentity, and an unknown name throws
     * IllegalArgumentException.
     */
    fun getCustodianParty(serviceHub: ServiceHub, ourIdentity: Party): Party =
        findCustodianParty(custodian, serviceHub, ourIdentity)
}
