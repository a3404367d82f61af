package io.symeza.workflows.api.flows.token.flows

import io.symeza.contracts.v1.token.TokenState
import net.corda.core.identity.Party
import java.time.Instant

/**
 * Issue one or more tokens.
 * @param tokens the tokens to be issued.
 * @param notary the notary to use.
 * @param description description of the transaction
 * @param transactionTime the time that the transaction should be recorded.
 */
data class IssueTokensFlowRequest(
    val tokens: List<TokenState>,
    /** the notary to use */
    val notary: Party,
    val description: String,

    /** The time to record the transaction with; defaults to now. */
    val transactionTime: Instant = Instant.now()

) {
    /**
     * Convenience form for issuing one token, wrapped in a one-element list. The default time is
     * taken when the request is built, not when it is used.
     */
    constructor(token: TokenState, notary: Party, description: String, transactionTime: Instant = Instant.now()) : this(
        listOf(token),
        notary,
        description,
        transactionTime
    )
}
