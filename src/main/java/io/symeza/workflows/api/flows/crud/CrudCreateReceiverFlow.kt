/*
 * Responds on the given session by handing the work wholly to checkSignAndFinalise and returning
 * the transaction it yields, the same body as CrudUpdateReceiverFlow.
 */
package io.symeza.workflows.api.flows.crud

import co.paralleluniverse.fibers.Suspendable
import io.symeza.workflows.api.flows.token.checkSignAndFinalise
import net.corda.core.contracts.LinearState
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.transactions.SignedTransaction

class CrudCreateReceiverFlow<T: LinearState> (private val otherPartySession: FlowSession): FlowLogic<SignedTransaction>() {

	@Suspendable
	override fun call(): SignedTransaction = checkSignAndFinalise(otherPartySession)

}
