package io.symeza.workflows.api.flows.token.flows

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.token.TokenState
import io.symeza.workflows.api.flows.account.verifyAccountsExist
import io.symeza.workflows.api.flows.token.checkSignAndFinalise
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.transactions.SignedTransaction

/**
 * Receives, checks and signs a token issuance transaction.
 */
class IssueTokensReceivingFlow(
    private val otherPartySession: FlowSession
) : FlowLogic<SignedTransaction>() {

    @Suspendable
    override fun call(): SignedTransaction {
        // Hands the session and the verify check to the shared check, sign and finalise routine.
        return checkSignAndFinalise(otherPartySession, ::verify)
    }

    /**
     * Checks that the accounts of the issued tokens held by this node exist.
     */
    private fun verify(stx: SignedTransaction) {
        // Resolving to a ledger transaction gives typed access to the issued outputs.
        val ltx = stx.tx.toLedgerTransaction(serviceHub)
        val tokens = ltx.outputsOfType<TokenState>()
        // Only tokens this node recognises as its own are checked. Accounts on tokens for other
        // holders are not looked up here.
        val mine = tokens.filter { it.isMyToken(serviceHub) }
        serviceHub.verifyAccountsExist(mine.map { it.accountAddress })
    }

    /** The flow a node must call to receive the IssueTokensFlow */
    @InitiatedBy(IssueTokensFlow.Sender::class)
    class Receiver(private val otherPartySession: FlowSession) : FlowLogic<SignedTransaction>() {
        @Suspendable
        override fun call(): SignedTransaction {
            // Runs the shared receiving logic as a subflow, so this responder behaves the same as
            // calling it directly.
            return subFlow(IssueTokensReceivingFlow(otherPartySession))
        }
    }
}
