/*
 * Runs on the maintainer's node when AddMembersToDistributionFlow reaches it. It receives the
 * request, checks it, applies the additions through the node's distribution service and answers
 * with a Boolean. The requester must be the session's counterparty and already a member of every
 * referenced group. Otherwise requireThat throws and nothing is added.
 */
package io.symeza.workflows.commons.distribution.flows

import co.paralleluniverse.fibers.Suspendable
import io.symeza.workflows.commons.distribution.dataDistribution
import net.corda.core.contracts.requireThat
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.flows.InitiatedBy
import net.corda.core.utilities.unwrap

/**
 * Handles a request from a distribution group member to add parties to one or more distribution groups.
 */
@InitiatedBy(AddMembersToDistributionFlow::class)
class AddMemberToDistributionHandlerFlow(
        private val otherSession: FlowSession
) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
        val distributionService = serviceHub.dataDistribution()

        val payload = otherSession.receive<AddMemberRequestPayload>().unwrap { it }

        // With an empty additions set, all() is true, so the membership check passes vacuously.
        requireThat {
            "requester matches the session party" using (otherSession.counterparty == payload.requester)
            "requester is member of all distribution lists being referred to" using
                    payload.additions.all { distributionService.hasMember(it.first, payload.requester) }
        }

        // make the addition in the set
        val additions = distributionService.addMembers(payload.additions)

        // Replies true only when addMembers returned a non-empty set, and the initiator returns
        // this value.
        otherSession.send(additions.isNotEmpty())
    }
}
