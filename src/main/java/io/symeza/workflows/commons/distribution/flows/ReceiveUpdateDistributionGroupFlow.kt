/*
 * Responder to UpdateDistributionGroupFlow. It receives one signed transaction with its
 * dependencies, has ReceiveTransactionFlow verify and record it, and logs before and after.
 */
package io.symeza.workflows.commons.distribution.flows

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.flows.ReceiveTransactionFlow
import net.corda.core.node.StatesToRecord
import net.corda.core.utilities.contextLogger

@InitiatedBy(UpdateDistributionGroupFlow::class)
class ReceiveUpdateDistributionGroupFlow(
        private val otherSession: FlowSession
) : FlowLogic<Unit>() {

    companion object {
        private val log = contextLogger()
    }

    @Suspendable
    override fun call() {
        log.info("receiving update to distribution group")
        // ALL_VISIBLE stores every state in the transaction, not only those listing this node as a
        // participant. A member that is not a participant still ends up holding the group's latest
        // state.
        subFlow(ReceiveTransactionFlow(otherSession, statesToRecord = StatesToRecord.ALL_VISIBLE))
        log.info("finished receiving update to distribution group")
    }
}
