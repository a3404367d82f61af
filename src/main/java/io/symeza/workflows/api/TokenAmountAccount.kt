/*
 * Ties a token amount to an account id, and the factory builds the nested TokenAmount from plain
 * strings in one call.
 */
package io.symeza.workflows.api

import io.swagger.v3.oas.annotations.media.Schema

@Schema(description = "An object that represents an amount against an account - either as a debit or a credit")
data class TokenAmountAccount(
    @Schema(description = "The account id being referenced.")
    val tokenAmount: TokenAmount,
    @Schema(description = "The account id being referenced.")
    val accountId: String,
) {
    companion object {
        /**
         * Passes the symbol and amount through unchanged with no parsing or validation, e.g.
         * ("USD", "10.5", "acc-1") gives TokenAmount("USD", "10.5") on account "acc-1".
         */
        fun createTokenAmountAccount(
            symbolOrTokenURI: String,
            amount: String,
            accountId: String
        ): TokenAmountAccount {
            return TokenAmountAccount(
                TokenAmount(symbolOrTokenURI, amount),
                accountId
            )
        }
    }
}
