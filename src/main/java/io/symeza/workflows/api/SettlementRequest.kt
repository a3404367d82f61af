/*
 * Bundles everything an initiator supplies to start a settlement into one value that Corda can
 * serialize, with amounts held as BigDecimal and keyed by string.
 */
package io.symeza.workflows.api

import io.symeza.contracts.v1.settlement.instruction.SettlementInstruction
import io.swagger.v3.oas.annotations.media.Schema
import net.corda.core.identity.CordaX500Name
import net.corda.core.serialization.CordaSerializable
import java.math.BigDecimal

@CordaSerializable
data class SettlementRequest(
    @Schema(description = "fully qualified name for the token type that is being settled")
    val tokenType: String,
    @Schema(description = "list of amounts from accounts that will be posted for settlement")
    val accountAmounts: Map<String, BigDecimal>,
    @Schema(description = "a description for settlement")
    val description: String,
    @Schema(description = "ancillary meta data to be carried and presented to issuer")
    val metaData: Map<String, String>,
    @Schema(description = "list of acceptable settlement instructions. Will be reduced to one during settlement negotiation")
    val settlementInstructions: List<SettlementInstruction>,
    @Schema(description = "initiator defined id")
    val externalRequestId: String,
    @Schema(description = "notary required by initiator")
    val notary: CordaX500Name,
)
