package io.symeza.workflows.api.flows.account

import java.math.BigDecimal
import net.corda.core.serialization.CordaSerializable

/**
 * Available leaves encumbered tokens out; total counts them.
 */
@CordaSerializable
data class Balances(
    val available: BigDecimal = BigDecimal.ZERO,
    val total: BigDecimal = BigDecimal.ZERO,
)
