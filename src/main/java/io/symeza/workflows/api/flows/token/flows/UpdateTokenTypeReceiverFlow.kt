/*
 * Answers UpdateTokenTypeFlow.Sender. Receiver is the registered responder and runs this flow,
 * which passes the session to CrudUpdateReceiverFlow and returns the transaction that flow yields.
 */
package io.symeza.workflows.api.flows.token.flows

import co.paralleluniverse.fibers.Suspendable
import io.symeza.workflows.api.flows.crud.CrudUpdateReceiverFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.transactions.SignedTransaction

class UpdateTokenTypeReceiverFlow(private val otherPartySession: FlowSession) : FlowLogic<SignedTransaction>() {

    @Suspendable
    override fun call(): SignedTransaction {
        return subFlow(CrudUpdateReceiverFlow(otherPartySession))
    }

    @InitiatedBy(UpdateTokenTypeFlow.Sender::class)
    class Receiver(private val otherPartySession: FlowSession) : FlowLogic<SignedTransaction>() {
        @Suspendable
        override fun call(): SignedTransaction {
            return subFlow(UpdateTokenTypeReceiverFlow(otherPartySession))
        }
    }
}
