package io.symeza.contracts.v1.settlement

import net.corda.core.serialization.CordaSerializable

/**
 * Lifecycle of a settlement: requested by the owner, then accepted or rejected by the issuer, and
 * settled once paid.
 */
@CordaSerializable
enum class SettlementStatus {
    /**
     * Declaration order follows the lifecycle, but this enum does not enforce the transitions.
     */
    REQUESTED,
    ACCEPTED,
    REJECTED,
    SETTLED
}
