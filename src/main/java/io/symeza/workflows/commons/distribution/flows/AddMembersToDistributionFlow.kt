/*
 * Asks a group maintainer to add parties to distribution groups. It opens a session, sends a
 * request naming this node's first legal identity and returns the maintainer's Boolean reply. The
 * handler on the maintainer's side rejects the request unless this node already belongs to every
 * named group.
 */
package io.symeza.workflows.commons.distribution.flows

import co.paralleluniverse.fibers.Suspendable
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party
import net.corda.core.utilities.unwrap

@InitiatingFlow
@StartableByService
@StartableByRPC
class AddMembersToDistributionFlow(
        private val maintainer: Party,
        private val additions: Set<Pair<UniqueIdentifier, Party>>
) : FlowLogic<Boolean>() {

    @Suspendable
    override fun call(): Boolean {
        // TODO figure out if this requester IS part of the set

        val initPartySession = initiateFlow(maintainer)
        // The handler requires this identity to equal the counterparty it sees for the session.
        val payload = AddMemberRequestPayload(serviceHub.myInfo.legalIdentities.first(), additions)

        initPartySession.send(payload)

        // A requireThat failure in the handler arrives here as an exception, not as false.
        return initPartySession.receive<Boolean>().unwrap { it }
    }
}
