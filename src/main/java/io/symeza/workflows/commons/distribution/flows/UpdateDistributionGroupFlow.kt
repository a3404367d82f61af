/*
 * Pushes the transaction that produced a distribution group's current state to each party the
 * distribution service lists for that group. It finds the unconsumed LinearState with the group id
 * and loads the transaction that created it. Then, for each member, it opens a new session and
 * runs SendTransactionFlow, which ReceiveUpdateDistributionGroupFlow answers.
 */
package io.symeza.workflows.commons.distribution.flows

import co.paralleluniverse.fibers.Suspendable
import io.symeza.workflows.commons.distribution.dataDistribution
import net.corda.core.contracts.LinearState
import net.corda.core.contracts.StateAndRef
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.SendTransactionFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.QueryCriteria.LinearStateQueryCriteria
import net.corda.core.node.services.vault.PageSpecification
import net.corda.core.node.services.vault.Sort
import net.corda.core.transactions.SignedTransaction
import net.corda.core.utilities.contextLogger

@StartableByRPC
@StartableByService
@InitiatingFlow
class UpdateDistributionGroupFlow(private val groupId: UniqueIdentifier) : FlowLogic<Unit>() {

    companion object {
        private val log = contextLogger()
    }

    @Suspendable
    override fun call() {
        // The default criteria match only unconsumed states, and only the default first page is
        // searched. No match, or more than one (singleOrNull then yields null), throws
        // IllegalStateException.
        val ref: StateAndRef<LinearState> = serviceHub.vaultService
            .queryBy<LinearState>(
                    LinearStateQueryCriteria(linearId = listOf(groupId)),
                    PageSpecification(),
                    Sort(emptySet())
            ).states.singleOrNull() ?: throw IllegalStateException("did not find LinearState distribution group data $groupId")

        // The state ref's txhash names the transaction that output the state, and members receive
        // that whole transaction.
        val tx: SignedTransaction = serviceHub.validatedTransactions.getTransaction(ref.ref.txhash) ?: throw IllegalStateException("Can't find tx with specified hash.")

        val members = serviceHub.dataDistribution().getMembers(groupId)

        log.info("updating ${members.size} parties with the latest state $groupId")
        // Members are updated one after another, so an exception for one member stops the loop and
        // later members receive nothing. An empty member set just logs 0 and sends nothing.
        members.forEach{ send(it, tx) }

        log.info("done update for $groupId")
    }

    @Suspendable
    private fun send(party: Party, tx: SignedTransaction) {
        // Each party gets a fresh session, which starts ReceiveUpdateDistributionGroupFlow on that
        // node.
        val session = initiateFlow(party)
        subFlow(SendTransactionFlow(session, tx))
    }
}
