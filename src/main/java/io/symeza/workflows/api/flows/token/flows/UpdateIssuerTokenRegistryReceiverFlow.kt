/*
 * Answers UpdateIssuerTokenRegistryFlow.Sender. The nested Receiver is the registered responder
 * and runs the outer flow. That flow receives and resolves the counterparty's transaction,
 * requires it to be fully signed, and then hands it to updateSelf together with this node's
 * service hub.
 */
package io.symeza.workflows.api.flows.token.flows

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.ReceiveTransactionFlow
import net.corda.core.node.StatesToRecord

class UpdateIssuerTokenRegistryReceiverFlow(private val otherPartySession: FlowSession) : FlowLogic<Unit>() {

    @Suspendable
    override fun call() {
        // StatesToRecord.NONE keeps the vault from storing the received states, so any local
        // change is left to updateSelf.
        subFlow(
            ReceiveTransactionFlow(
                otherSideSession = otherPartySession,
                checkSufficientSignatures = true,
                statesToRecord = StatesToRecord.NONE
            )
        ).also { stx ->
            updateSelf(stx, serviceHub)
        }
    }

    @InitiatedBy(UpdateIssuerTokenRegistryFlow.Sender::class)
    class Receiver(private val session: FlowSession) : FlowLogic<Unit>() {
        @Suspendable
        override fun call() {
            subFlow(UpdateIssuerTokenRegistryReceiverFlow(session))
        }
    }
}
