package io.symeza.contracts.v1.token

import java.math.BigDecimal
import net.corda.core.serialization.CordaSerializable

/**
 * A decimal quantity of [amountType], e.g. 12.50 of a token.
 */
@CordaSerializable
data class BigDecimalAmount<T : Any>(val quantity: BigDecimal, val amountType: T) {

    /**
     * valueOf(Long) gives scale 0, so 12 is not equal to 12.00 under the data class equals.
     */
    constructor(quantity: Long, amountType: T) : this(BigDecimal.valueOf(quantity), amountType)
}
