package io.symeza.workflows.api.flows.token.flows.functions

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.token.TokenState
import io.symeza.workflows.api.flows.account.verifyAccountsExist
import io.symeza.workflows.api.flows.token.flows.isMyToken
import net.corda.core.node.ServiceHub
import net.corda.core.transactions.SignedTransaction

object TransferTokenRecipientFunctions {

    /**
     * Checks, before the recipient signs, that every token moved to this node lands in an account
     * that exists here.
     */
    @Suspendable
    fun processRecipientOfTokenMoveTransaction(stx: SignedTransaction, serviceHub: ServiceHub) {
        val received = stx.tx.outputsOfType<TokenState>().filter { it.isMyToken(serviceHub) }
        check(received.isNotEmpty()) { "the transaction moves no tokens to this node" }
        serviceHub.verifyAccountsExist(received.map { it.accountAddress })
    }
}
