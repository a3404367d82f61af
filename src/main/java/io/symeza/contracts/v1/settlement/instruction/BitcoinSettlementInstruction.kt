package io.symeza.contracts.v1.settlement.instruction

import io.swagger.v3.oas.annotations.media.Schema

import net.corda.core.serialization.CordaSerializable

import java.time.Duration

/**
 * Settlement by a payment to a bitcoin address.
 */
@CordaSerializable
@Schema(description = "settlement by bitcoin payment to the given address")
class BitcoinSettlementInstruction(
    @Schema(description = "bitcoin address to pay to")
    val address: String,
    timeLimit: Duration
) : SettlementInstruction(timeLimit)
