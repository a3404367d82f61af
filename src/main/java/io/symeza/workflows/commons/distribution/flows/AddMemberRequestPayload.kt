package io.symeza.workflows.commons.distribution.flows

import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.identity.Party
import net.corda.core.serialization.CordaSerializable

/**
 * Sent over a flow session, it names the party asking for additions and the (group, party) pairs
 * that party wants added.
 */
@CordaSerializable
data class AddMemberRequestPayload (
        val requester: Party,
        val additions: Set<Pair<UniqueIdentifier, Party>>
)
