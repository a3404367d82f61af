package io.symeza.workflows.api.flows.token

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.tokens.workflows.utilities.sessionsForParties
import com.r3.corda.lib.tokens.workflows.utilities.toWellKnownParties
import java.security.PublicKey
import net.corda.core.contracts.ContractState
import net.corda.core.flows.CollectSignaturesFlow
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.ReceiveFinalityFlow
import net.corda.core.flows.SignTransactionFlow
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder

/**
 * Signs with this node's keys, collects the other signatures from output-state participants on
 * other nodes, then finalises with those same sessions.
 */
@Suspendable
fun <T> FlowLogic<T>.execute(transactionBuilder: TransactionBuilder) : SignedTransaction {

    // Gathers the signers of every command. filterMyKeys then keeps only the keys this node holds,
    // so counterparties' keys are never used to sign here.
    val signingKeys: MutableList<PublicKey> = arrayListOf()
    for(command in transactionBuilder.commands())
        signingKeys.addAll(command.signers)

    val ourKeys = serviceHub.keyManagementService.filterMyKeys(signingKeys)
    val initialTransaction = serviceHub.signInitialTransaction(transactionBuilder, ourKeys)

    // sessions for the participants of the output states
    val sessions: List<FlowSession> = createSessions(initialTransaction.tx.outputStates)

    // if we have sessions then collect their signatures.
    val signedTransaction = if (sessions.isEmpty()) initialTransaction else
        subFlow(CollectSignaturesFlow(initialTransaction, sessions))

    // finalize and return the signed transaction
    return subFlow(FinalityFlow(signedTransaction, sessions))
}

/**
 * A generic executable code for FlowLogic used to sign and finalises the given transaction
 */
@Suspendable
fun FlowLogic<*>.checkSignAndFinalise(
    otherSession: FlowSession,
    checkTransaction: (SignedTransaction) ->
    Unit = {}): SignedTransaction {

    // The default checkTransaction adds no checks beyond the transaction verification
    // SignTransactionFlow already does. Callers pass their own checks.
    val signedTransaction = subFlow(object : SignTransactionFlow(otherSession) {
         override fun checkTransaction(stx: SignedTransaction) {
             checkTransaction.invoke(stx)
        }
    })
    // Passing the signed id makes ReceiveFinalityFlow record only the transaction this node just
    // signed.
    return subFlow(ReceiveFinalityFlow(otherSession, signedTransaction.id))

}

/**
 * Returns no sessions when every participant resolves to this node. Finality then runs without
 * counterparties.
 */
@Suspendable
fun <T> FlowLogic<T>.createSessions(states: List<ContractState>): List<FlowSession> {
    // get all the participants of the given states
    val participants: MutableList<AbstractParty> = arrayListOf()
    states.forEach {
        participants.addAll(it.participants)
    }
    // create well-known parties for all the abstract parties so we can create flow sessions
    val wellKnownParties = participants.toWellKnownParties(serviceHub)

    // This filters out the legal identities that belong to this node
    val otherWellKnownParties: MutableList<Party> = arrayListOf()
    wellKnownParties.forEach {
        // This node's own identities are dropped, because it already signed and does not open
        // sessions to itself.
        if (!serviceHub.myInfo.isLegalIdentity(it))
            otherWellKnownParties.add(it)
    }
    // create a flow session for each party involved in the transaction
    return if (otherWellKnownParties.isEmpty()) listOf() else sessionsForParties(otherWellKnownParties)
}
