/*
 * Declares the Braid-exposed contract for token type operations, and every method returns a Vert.x
 * future that completes asynchronously. Each unpaged call is a default method that delegates to
 * its paged counterpart with page 1 and size 200. Implementers therefore only need to supply
 * create, update and the two paged methods. The registry call also carries JAX-RS and OpenAPI
 * annotations that describe one path parameter and two query parameters.
 */
package io.symeza.workflows.api

import io.cordite.braid.core.annotation.BraidMethod
import io.symeza.contracts.v1.token.TokenTypeState
import io.swagger.v3.oas.annotations.Operation
import io.swagger.v3.oas.annotations.Parameter
import io.swagger.v3.oas.annotations.media.Schema
import io.vertx.core.Future
import javax.ws.rs.PathParam
import javax.ws.rs.QueryParam

/**
 * Creates, updates and lists token types, and reads the token registry of an issued token type.
 */
interface TokenTypesAPI {

    @BraidMethod(
        description = "create a token type that can then be used to issue tokens",
    )
    fun createTokenType(request: CreateTokenTypeRequest): Future<TokenTypeState>

    @BraidMethod(
        description = "Update the definition of a token type, given its symbol, with new values",
        returnType = TokenTypeState::class
    )
    fun updateTokenType(request: UpdateTokenTypeRequest): Future<TokenTypeState>

    fun listTokenTypesPaged(
        page: Int = 1,
        pageSize: Int = 200
    ): Future<List<TokenTypeState>>

    @BraidMethod(
        description = "retrieve 200 token types",
        returnType = TokenTypeState::class
    )
    /**
     * Returns only the first page, so it yields at most 200 token types if the implementation
     * honours pageSize; callers who need more must page through themselves.
     */
    fun listTokenTypes(): Future<List<TokenTypeState>> = listTokenTypesPaged(1, 200)

    @BraidMethod(
        description = "Get the token registry for an issued token type",
    )
    @Operation(
        summary = "Get the token registry for an issued token type",
    )
    fun getTokenRegistryPaged(
        @PathParam(
            value = "symbol"
        )
        symbol: String,
        @Parameter(
            description = "page number - must be greater than zero",
            schema = Schema(
                defaultValue = "1",
                type = "string"
            )
        )
        @QueryParam(value = "page-number") page: Int,
        @Parameter(
            description = "page number - must be greater than zero",
            schema = Schema(
                defaultValue = "200",
                type = "string"
            )
        )
        @QueryParam(value = "page-size") pageSize: Int
    ): Future<List<TokenAmountAccount>>

    @BraidMethod(
        description = "retrieve 200 of the latest token registry for a tracked token",
    )
    /**
     * Fixes page 1 and size 200, so getTokenRegistry("USD") is the same call as
     * getTokenRegistryPaged("USD", 1, 200).
     */
    fun getTokenRegistry(
        @PathParam(
            value = "symbol"
        )
        symbol: String
    ): Future<List<TokenAmountAccount>> = getTokenRegistryPaged(symbol, 1, 200)
}
