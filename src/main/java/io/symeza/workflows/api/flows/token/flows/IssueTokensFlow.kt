package io.symeza.workflows.api.flows.token.flows

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.token.TokenContract
import io.symeza.contracts.v1.token.TokenState
import io.symeza.contracts.v1.token.TokenTransactionSummary
import io.symeza.workflows.api.flows.account.verifyAccountsExist
import io.symeza.workflows.api.flows.token.execute
import io.symeza.workflows.api.flows.token.flows.functions.TokenTransactionSummaryFunctions
import java.security.PublicKey
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.node.ServiceHub
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder

/**
 * A flow to issue new tokens onto the ledger. This can be reused by other flows to create tokens.
 * - Verifies that accounts exist for the tokens held by this node
 * - Updates the issuer token registry once the tokens are issued
 *
 */
class IssueTokensFlow(val request: IssueTokensFlowRequest) : FlowLogic<SignedTransaction>() {

    /**
     * The issuer registry update runs only after execute has finalised, so a failed issue never
     * reaches it.
     */
    @Suspendable
    override fun call(): SignedTransaction {

        // check which tokens have been issued to myself
        val tokensMine = request.tokens.filter { it.isMyToken(serviceHub) }

        // verify the accounts exist for each token that we hold
        serviceHub.verifyAccountsExist(
            tokensMine.map { it.accountAddress})

        // construct a transaction template
        val builder = TransactionBuilder(
            request.notary,
            serviceHub = serviceHub)

        // now select appropriate signers
        val keys : MutableList<PublicKey> = arrayListOf()
        // Signers are every participant of each token plus this node. distinct() works per token
        // only, so two tokens held by A give [A, us, A, us].
        for (state in request.tokens){
            // get the keys for all participants of state and extend
            val participantKeys = mutableListOf<PublicKey>()
            state.participants.forEach { participantKeys.add(it.owningKey) }
            val allKeys = participantKeys + ourIdentity.owningKey
            keys.addAll(allKeys.distinct())

        }

        // add the command to the builder
        builder.addCommand(TokenContract.Command.Issue, keys)

        // add the token outputs
        for (it in request.tokens) {
            // Each output is attached under the token's own contractId.
            builder.addOutputState(it, it.contractId)
        }

        // add a transaction summary
        TokenTransactionSummaryFunctions.addTokenTransactionSummary(
            builder,
            TokenContract.Command.Issue,
            ourIdentity,
            request.description,
            participants = request.tokens.flatMap { it.participants } ,
            netAmounts = nettedAccountAmounts(request.tokens),
            transactionTime = request.transactionTime)


        // execute the transaction and notify all participants
        val stx = this.execute(builder)

        // call the update issuer token registry flow
        subFlow(UpdateIssuerTokenRegistryFlow.Sender(stx))

        // return the result
        return stx
    }

    /**
     * Builds one entry per token, with no netting across tokens. Issuing 5 and then 7 to account X
     * gives two entries, (X, 5) and (X, 7).
     */
    private fun nettedAccountAmounts(tokens: List<TokenState>): List<TokenTransactionSummary.NettedAccountAmount> {
        val result: MutableList<TokenTransactionSummary.NettedAccountAmount> =
            arrayListOf()
        for (token in tokens) {
            result.add(
                TokenTransactionSummary.NettedAccountAmount(
                    token.accountAddress, token.amount
                )
            )
        }
        return result
    }

    /**
     * RPC and service entry point. It starts the sessions that counterparties answer for the
     * issuance.
     */
    @InitiatingFlow
    @StartableByRPC
    @StartableByService
    class Sender(val request: IssueTokensFlowRequest) : FlowLogic<SignedTransaction>() {

        @Suspendable
        override fun call(): SignedTransaction{
            return subFlow(IssueTokensFlow(request))
        }
    }

}

/**
 * Helper functions
 */

/**
 * Returns true if the node's key management service holds the token owner's public key.
 */
internal fun TokenState.isMyToken(serviceHub: ServiceHub): Boolean {
    // Matches against every key the node's key management service holds, not only its legal
    // identity key.
    return serviceHub.keyManagementService.keys.contains(owner.owningKey)
}
