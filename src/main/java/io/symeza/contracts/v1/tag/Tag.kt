package io.symeza.contracts.v1.tag

import net.corda.core.serialization.CordaSerializable

/**
 * A category and value pair attached to an account, e.g. ("type", "savings").
 */
@CordaSerializable
data class Tag(val category: String, val value: String)
