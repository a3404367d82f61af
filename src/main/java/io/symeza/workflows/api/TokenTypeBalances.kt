/*
 * Wraps a map from token URI to that token type's balances.
 */
package io.symeza.workflows.api

import io.symeza.workflows.api.flows.account.Balances

data class TokenTypeBalances(
    val tokenUriBalanceMap: Map<String, Balances>
)
