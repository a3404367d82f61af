/*
 * Declares the operations on distribution groups, which are sets of parties keyed by a
 * UniqueIdentifier, and exposes the node's implementation through a ServiceHub extension. Every
 * method is @Suspendable so that flow fibers can call it. Membership changes take (group, party)
 * pairs, so one call can touch several groups. The last two methods receive the calling FlowLogic.
 */
package io.symeza.workflows.commons.distribution

import co.paralleluniverse.fibers.Suspendable
import io.symeza.workflows.commons.distribution.impl.DataDistributionGroupService
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.Party
import net.corda.core.node.ServiceHub

interface DataDistributionGroupAPI {
    @Suspendable
    fun create(groupId: UniqueIdentifier, description: String)

    @Suspendable
    fun exists(groupId: UniqueIdentifier) : Boolean

    @Suspendable
    fun addMember(groupId: UniqueIdentifier, member: Party): Boolean

    /**
     * The vararg and set overloads take (group, party) pairs and return a set of the same pair
     * type. AddMemberToDistributionHandlerFlow treats a non-empty result as success.
     */
    @Suspendable
    fun addMembers(vararg members: Pair<UniqueIdentifier, Party>): Set<Pair<UniqueIdentifier, Party>>

    @Suspendable
    fun addMembers(members: Set<Pair<UniqueIdentifier, Party>>): Set<Pair<UniqueIdentifier, Party>>

    /**
     * Single-group form: every party in the set goes to the one groupId.
     */
    @Suspendable
    fun addMembers(groupId: UniqueIdentifier, members: Set<Party>): Set<Party>

    @Suspendable
    fun removeMembers(vararg members: Pair<UniqueIdentifier, Party>)

    @Suspendable
    fun removeMembers(members: Set<Pair<UniqueIdentifier, Party>>)

    @Suspendable
    fun getMembers(groupId: UniqueIdentifier): Set<Party>

    @Suspendable
    fun hasMember(groupId: UniqueIdentifier, member: Party): Boolean

    /**
     * Takes the caller's flow, so that any work it does can run inside that flow.
     */
    @Suspendable
    fun updateDistributionGroup(flow: FlowLogic<*>, groupId: UniqueIdentifier)

    @Suspendable
    fun requestAdditionOfMember(flow: FlowLogic<*>, maintainer: Party, members: Set<Pair<UniqueIdentifier, Party>>)
}

@Suspendable
fun ServiceHub.dataDistribution(): DataDistributionGroupAPI {
    return this.cordaService(DataDistributionGroupService::class.java)
}
