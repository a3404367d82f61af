/*
 * Abstract base for settlement instructions that only carries the requested time limit. Jackson
 * writes the concrete class name into an "@class" property and uses it to rebuild the right
 * subtype, and Corda can serialize it.
 */
package io.symeza.contracts.v1.settlement.instruction

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import io.swagger.v3.oas.annotations.media.Schema

import net.corda.core.serialization.CordaSerializable

import java.time.Duration

/**
 * Id.CLASS stores the fully qualified class name, so renaming or moving a subclass breaks JSON
 * written earlier.
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
@JsonSubTypes(
        JsonSubTypes.Type(value = FiatSettlementInstruction::class), JsonSubTypes.Type(value = BitcoinSettlementInstruction::class))
@CordaSerializable
@Schema(description = "This is an abstract class. See FiatSettlementInstruction, BitcoinSettlementInstruction etc.")
abstract class SettlementInstruction(
    @Schema(description = "acceptable max duration for settlement. Requested by owner. Issuer has right to reject this.")
    val timeLimit: Duration
)
{
}
