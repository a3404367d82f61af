/*
 * Describes a token amount for the API, keeping the amount as a string so that parsing it into a
 * number is left to callers.
 */
package io.symeza.workflows.api

import io.swagger.v3.oas.annotations.media.Schema

@Schema(description = "An object that represents an amount of a certain token type")
data class TokenAmount(
    @Schema(
        description = "symbol or token URI that represents the token type",
        example = "USD"
    )
    val symbolOrTokenURI: String,
    @Schema(description = "amount of token type as a string")
    val amount: String
)
