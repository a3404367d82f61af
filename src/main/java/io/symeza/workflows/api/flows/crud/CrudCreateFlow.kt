/*
 * Issues new linear states in one transaction after checking that the vault holds none with the
 * same external ids. The check runs first and throws before anything is built. A builder then gets
 * a Create command signed by the participant keys and one output per state under the named
 * contract, and execute turns it into the returned transaction.
 */
package io.symeza.workflows.api.flows.crud

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.crud.CrudCommands
import io.symeza.workflows.api.flows.token.execute
import net.corda.core.contracts.LinearState
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.Party
import net.corda.core.node.services.vault.QueryCriteria.LinearStateQueryCriteria
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder

class CrudCreateFlow<T: LinearState> (
	private val clazz: Class<T>,
	private val states: List<T>,
	private val contractClassName: String,
	private val notary: Party
) : FlowLogic<SignedTransaction>() {

    @Suspendable
    override fun call(): SignedTransaction {
        // Find out if states with these external ids already exist.
        val ids = states.filter { it.linearId.externalId != null }.map { it.linearId.externalId!! }
        // States without an external id are left out of this query, so they are never treated as
        // duplicates.
        val qc = LinearStateQueryCriteria(externalId = ids)
        serviceHub.vaultService.queryBy(clazz, qc).let { page ->
            if (page.states.isNotEmpty()) {
                throw RuntimeException("cannot create the following $contractClassName because they exist: " +
                        page.states.map { it.state.data.linearId.externalId }.joinToString(", "))
            }}

        // Prepare signers.
        val signers = states.flatMap { it.participants }.map { it.owningKey }.distinct()

        TransactionBuilder(notary = notary, serviceHub = serviceHub).also {
            // Keys are gathered across all outputs and deduplicated, so a party that appears in
            // several states is listed once.
            it.addCommand(CrudCommands.Create, signers)
            states.forEach { state -> it.addOutputState(state, contractClassName) }
        }.let {
            return execute(it)
        }
    }

}
