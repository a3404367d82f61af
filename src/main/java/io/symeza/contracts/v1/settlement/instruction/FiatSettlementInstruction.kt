package io.symeza.contracts.v1.settlement.instruction

import io.swagger.v3.oas.annotations.media.Schema

import net.corda.core.serialization.CordaSerializable

import java.time.Duration

/**
 * Settlement by a payment into a bank account.
 */
@CordaSerializable
@Schema(description = "settlement by bank transfer to the given account")
class FiatSettlementInstruction(
    @Schema(description = "name of the bank account holder")
    val accountName: String,
    @Schema(description = "bank account number, e.g. an IBAN")
    val accountNumber: String,
    @Schema(description = "identifier of the bank, e.g. a BIC or sort code")
    val bankIdentifier: String,
    timeLimit: Duration
) : SettlementInstruction(timeLimit)
