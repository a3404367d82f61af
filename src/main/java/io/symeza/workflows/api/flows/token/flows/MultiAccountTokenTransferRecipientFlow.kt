/*
 * Counterparty side of the transfer. Receiver is started by the initiating flow and first runs the
 * recipient flow. That flow syncs confidential identities, checks the proposed transaction and
 * signs it. Receiver then waits for the finalised copy, which must carry the same id. The order
 * mirrors the sender: identity sync, then signing, then finality.
 */
package io.symeza.workflows.api.flows.token.flows

import co.paralleluniverse.fibers.Suspendable

import io.symeza.workflows.api.flows.token.flows.functions.TransferTokenRecipientFunctions.processRecipientOfTokenMoveTransaction

import net.corda.confidential.IdentitySyncFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.ReceiveFinalityFlow
import net.corda.core.flows.SignTransactionFlow
import net.corda.core.transactions.SignedTransaction
import net.corda.core.utilities.contextLogger

class MultiAccountTokenTransferRecipientFlow(private val otherSideSession: FlowSession) :
    FlowLogic<SignedTransaction>() {
    companion object {
        private val log = contextLogger()
    }

    @Suspendable
    override fun call(): SignedTransaction {
        try {
            // Learns the counterparty's confidential identities before the check, so keys that
            // appear in the transaction can be resolved to parties.
            subFlow(IdentitySyncFlow.Receive(otherSideSession))
            val signedTransactionFlow = object : SignTransactionFlow(otherSideSession) {
                // If this check throws, SignTransactionFlow fails and no signature is sent back.
                override fun checkTransaction(stx: SignedTransaction) =
                    processRecipientOfTokenMoveTransaction(stx, serviceHub)
            }
            // Failures are logged and rethrown, so the initiator's signature collection fails too.
            return subFlow(signedTransactionFlow)
        } catch (err: Throwable) {
            log.error("failed to complete token transfer recipient flow", err)
            throw err
        }
    }

    @InitiatedBy(MultiAccountTokenTransferFlow::class)
    class Receiver(private val otherSideSession: FlowSession) : FlowLogic<SignedTransaction>() {
        @Suspendable
        override fun call(): SignedTransaction {
            val stx = subFlow(MultiAccountTokenTransferRecipientFlow(otherSideSession))
            // Passing stx.id makes ReceiveFinalityFlow accept only the transaction this node just
            // signed.
            return subFlow(ReceiveFinalityFlow(otherSideSession, stx.id))
        }
    }
}
