package io.symeza.workflows.api.flows.token.flows

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.token.TokenDescriptor
import io.symeza.contracts.v1.token.TokenTransactionSummary
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.SendTransactionFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party
import net.corda.core.node.ServiceHub
import net.corda.core.transactions.SignedTransaction
import java.time.Instant

private const val FLUSH_AT = 1000

object UpdateIssuerTokenRegistryFlow {

    @StartableByService
    @StartableByRPC
    @InitiatingFlow
    class Sender(private val participant: Party, private val signedTransaction: SignedTransaction) : FlowLogic<Unit>() {

        @Suspendable
        fun update(targetSession: FlowSession) {
            subFlow(object : SendTransactionFlow(targetSession, signedTransaction) {})
        }

        @Suspendable
        override fun call()  {
            update(initiateFlow(participant))
        }
    }

}

@Suspendable
internal fun updateSelf(signedTransaction: SignedTransaction, serviceHub: ServiceHub) {
    // The record time is the upper bound of the transaction's time window; with no window or no
    // upper bound, this node's current clock is used instead.
    val txTime = signedTransaction.tx.timeWindow?.untilTime ?: Instant.now()
    val amounts = signedTransaction.tx.outputStates
        .filterIsInstance<TokenTransactionSummary.State>()
        .flatMap { it.amounts }
        .filter { serviceHub.myInfo.isLegalIdentity((it.amount.amountType as TokenDescriptor).getIssuer(serviceHub)) }
        .map {
            PersistentTokenRegistry(
                0L,
                signedTransaction.id.toString(),
                (it.amount.amountType as TokenDescriptor).symbol,
                it.accountAddress.uri,
                it.amount.quantity,
                it.amount.quantity.scale(),
                txTime
            )
        }

    serviceHub.withEntityManager {
        // Only manage the transaction if none is already active
        val createTx = !transaction.isActive
        if (createTx) {
            transaction.begin()
        }
        try {
            amounts.forEachIndexed { index, item ->
                persist(item)
                // After the item at index FLUSH_AT is persisted, pending inserts are written and
                // the persistence context is emptied.
                if (index == FLUSH_AT) {
                    flush()
                    clear()
                }
            }
            if (createTx) {
                transaction.commit()
            }
        } catch (ex: Throwable) {
            // Only a transaction begun here is rolled back, and the exception goes no further.
            if (createTx) {
                transaction.rollback()
            }
        }
    }
}
