/*
 * Responds on the given session by handing the work wholly to checkSignAndFinalise and returning
 * its transaction, the same body as the create receiver.
 */
package io.symeza.workflows.api.flows.crud

import co.paralleluniverse.fibers.Suspendable
import io.symeza.workflows.api.flows.token.checkSignAndFinalise
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.transactions.SignedTransaction

class CrudUpdateReceiverFlow(private val otherPartySession: FlowSession) : FlowLogic<SignedTransaction>() {

    @Suspendable
    override fun call(): SignedTransaction = checkSignAndFinalise(otherPartySession)

}
