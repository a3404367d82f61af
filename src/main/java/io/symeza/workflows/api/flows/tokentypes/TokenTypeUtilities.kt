/*
 * Looks up TokenTypeState records in the node's vault: a paged list of all types, or a single type
 * matched by symbol and issuer, or by symbol among types whose custodian is one of this node's
 * legal identities. Each query runs inside the transaction helper, calls vaultService._queryBy and
 * passes an empty Sort. readTokenType chooses between the two single-type lookups from the shape
 * of its input string.
 */
package io.symeza.workflows.api.flows.tokentypes

import io.symeza.contracts.v1.token.TokenDescriptor
import io.symeza.contracts.v1.token.TokenTypeSchemaV1
import io.symeza.contracts.v1.token.TokenTypeState
import io.symeza.workflows.commons.utils.transaction
import net.corda.core.contracts.StateAndRef
import net.corda.core.identity.CordaX500Name
import net.corda.core.node.ServiceHub
import net.corda.core.node.services.vault.builder
import net.corda.core.node.services.vault.PageSpecification
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.node.services.vault.Sort

fun ServiceHub.listAllTokenTypes(page: Int, pageSize: Int): List<TokenTypeState> {
    return transaction {
        val criteria = QueryCriteria.VaultQueryCriteria(contractStateTypes = setOf(TokenTypeState::class.java))
        // The caller's page goes straight through; Corda's vault paging counts pages from 1.
        val pagingSpec = PageSpecification(
            pageNumber = page,
            pageSize = pageSize
        )
        vaultService._queryBy(
            criteria,
            pagingSpec,
            Sort(emptySet()),
            TokenTypeState::class.java
        )
            .states
            .map { it.state.data }
    }
}

fun ServiceHub.readTokenType(str: String): StateAndRef<TokenTypeState> {
    val parts = str.split(':')
    // Any colon selects descriptor parsing, so "ABC" is a bare symbol while any string containing
    // ':' goes to TokenDescriptor.parse.
    if (parts.size > 1) {
        // by token descriptor:

        val tokenDescriptor = TokenDescriptor.parse(str)
        // A null result becomes an IllegalStateException, so readTokenType never returns null.
        return findTokenType(tokenDescriptor.symbol, tokenDescriptor.issuerName)
            ?: throw IllegalStateException("unknown token type $tokenDescriptor")
    } else {
        // by symbol:

        return findTokenTypeIssuableByMe(str)
    }
}

private fun ServiceHub.findTokenTypeIssuableByMe(
    symbol: String
): StateAndRef<TokenTypeState> {
    // Names become strings because the custodian column is compared as text; a node with several
    // identities matches a type held by any of them.
    val ids = myInfo.legalIdentities.map {
        it.name.toString()
    }

    val symbolCriteria = QueryCriteria.VaultCustomQueryCriteria(
        builder { TokenTypeSchemaV1.PersistedTokenType::symbol.equal(symbol) }
    )
    val custodianCriteria = QueryCriteria.VaultCustomQueryCriteria(
        builder { TokenTypeSchemaV1.PersistedTokenType::custodian.`in`(ids) }
    )

    val criteria = symbolCriteria.and(custodianCriteria)

    return transaction {
        // With more than one match and no sort order, the query does not fix which row firstOrNull
        // returns.
        val tokenType = vaultService._queryBy(
            criteria,
            PageSpecification(),
            Sort(emptySet()),
            TokenTypeState::class.java
        )
            .states
            .firstOrNull()
        tokenType ?: throw IllegalStateException("unknown token type $symbol")
    }
}

fun ServiceHub.findTokenType(tokenDescriptor: TokenDescriptor): StateAndRef<TokenTypeState>? {
    return findTokenType(tokenDescriptor.symbol, tokenDescriptor.issuerName)
}

fun ServiceHub.findTokenType(symbol: String, issuerName: CordaX500Name): StateAndRef<TokenTypeState>? {
    val symbolCriteria = QueryCriteria.VaultCustomQueryCriteria(
        builder { TokenTypeSchemaV1.PersistedTokenType::symbol.equal(symbol) }
    )
    val issuerCriteria = QueryCriteria.VaultCustomQueryCriteria(
        builder { TokenTypeSchemaV1.PersistedTokenType::issuer.equal(issuerName.toString()) }
    )

    val criteria = symbolCriteria.and(issuerCriteria)

    return transaction {
        vaultService._queryBy(
            criteria,
            PageSpecification(),
            Sort(emptySet()),
            TokenTypeState::class.java
        )
            .states
            .firstOrNull()
    }
}
