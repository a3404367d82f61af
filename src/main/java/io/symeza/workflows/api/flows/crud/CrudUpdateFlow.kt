/*
 * Replaces existing linear states with new versions in one transaction. Each given StateAndRef
 * becomes an input, and each new state becomes an output under the named contract. An Update
 * command carries the distinct participant keys of the outputs, and execute turns the builder into
 * the returned transaction.
 */
package io.symeza.workflows.api.flows.crud

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.crud.CrudCommands
import io.symeza.workflows.api.flows.token.execute
import net.corda.core.contracts.LinearState
import net.corda.core.contracts.StateAndRef
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.Party
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder

class CrudUpdateFlow<T: LinearState> (
        private val inputStates: List<StateAndRef<T>>,
		private val states: List<T>,
		private val contractClassName: String,
		private val notary: Party
) : FlowLogic<SignedTransaction>() {

	@Suspendable 
	override fun call(): SignedTransaction {
		TransactionBuilder(notary = notary, serviceHub = serviceHub).also {
			// Every participant signs, as in create, so that their receivers can sign and record.
			it.addCommand(CrudCommands.Update, states.flatMap { state -> state.participants }.map { party -> party.owningKey }.distinct())
            // Signers come from the outputs only, so a participant that appears just on an input
            // is not listed on the command.
            inputStates.forEach { state -> it.addInputState(state) }
			states.forEach { state -> it.addOutputState(state, contractClassName) }
		}.let {
			return execute(it)
		}
	}

}
