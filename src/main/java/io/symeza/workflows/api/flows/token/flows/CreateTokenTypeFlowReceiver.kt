/*
 * Answers CreateTokenTypeFlow.Sender: the nested Receiver is bound to it by @InitiatedBy and runs
 * this flow, which passes the session to CrudCreateReceiverFlow for TokenTypeState.
 */
package io.symeza.workflows.api.flows.token.flows

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.token.TokenTypeState
import io.symeza.workflows.api.flows.crud.CrudCreateReceiverFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.transactions.SignedTransaction

/**
 * Responder side of [CreateTokenTypeFlow]; delegates to [CrudCreateReceiverFlow].
 */
class CreateTokenTypeFlowReceiver(private val otherPartySession: FlowSession) : FlowLogic<SignedTransaction>() {

    @Suspendable
    override fun call(): SignedTransaction {
        // The counterpart's signing and finality steps are handled entirely by
        // CrudCreateReceiverFlow, typed here to TokenTypeState.
        return subFlow(CrudCreateReceiverFlow<TokenTypeState>(otherPartySession))
    }

    /**
     * Registering the responder on the nested class keeps it paired with Sender.
     */
    @InitiatedBy(CreateTokenTypeFlow.Sender::class)
    class Receiver(private val otherPartySession: FlowSession) : FlowLogic<SignedTransaction>() {

        @Suspendable
        override fun call(): SignedTransaction {
            return subFlow(CreateTokenTypeFlowReceiver(otherPartySession))
        }
    }
}
