/*
 * Keeps distribution groups and their member parties in the node database through JPA criteria
 * queries, and starts the flows that carry group changes to other nodes. A group is one
 * DataDistributionGroup row keyed by the UUID inside its UniqueIdentifier. Each member is a
 * DataDistributionGroupMember row pairing that UUID with a Party. The add paths first drop pairs
 * that hasMember already finds, so existing members are not stored again. Removal loads each
 * stored record and deletes it in a later entity manager block.
 */
package io.symeza.workflows.commons.distribution.impl

import co.paralleluniverse.fibers.Suspendable

import io.symeza.workflows.commons.distribution.DataDistributionGroupAPI
import io.symeza.workflows.commons.distribution.flows.AddMembersToDistributionFlow
import io.symeza.workflows.commons.distribution.flows.UpdateDistributionGroupFlow

import javax.persistence.criteria.Path

import kotlin.reflect.KProperty1

import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.Party
import net.corda.core.node.AppServiceHub
import net.corda.core.node.services.CordaService
import net.corda.core.serialization.SingletonSerializeAsToken
import net.corda.core.utilities.contextLogger
import net.corda.core.utilities.getOrThrow

/**
 * Registered as a Corda service, so the node creates one instance per node and hands it to flows
 * through the service hub.
 */
@CordaService
class DataDistributionGroupService(private val serviceHub: AppServiceHub):
    SingletonSerializeAsToken(),
    DataDistributionGroupAPI {

    companion object {
        private val logger = contextLogger()
    }

    init {
        logger.info("data distribution group service started")
    }

    @Suspendable
    override fun create(groupId: UniqueIdentifier, description: String) {
        // Throws IllegalStateException when the id is already stored, which keeps getDistribution
        // at no more than one row per id.
        check(!exists(groupId)) { "distribution already exists $groupId" }
        serviceHub.withEntityManager {
            persist(DataDistributionGroup(groupId.id, description))
        }
    }

    @Suspendable
    override fun exists(groupId: UniqueIdentifier): Boolean {
        return getDistribution(groupId) != null
    }

    @Suspendable
    fun getDistribution(distributionId: UniqueIdentifier): DataDistributionGroup? {
        return serviceHub.withEntityManager {
            val query = criteriaBuilder.createQuery(
                DataDistributionGroup::class.java
            )
            query.apply {
                val root = from(DataDistributionGroup::class.java)
                where(criteriaBuilder.equal(root.get(DataDistributionGroup::linearId), distributionId.id))
                select(root)
            }
            // singleOrNull gives null both for no rows and for more than one, so exists is true
            // only when exactly one row matches.
            createQuery(query).resultList
        }.singleOrNull()
    }

    @Suspendable
    override fun addMember(groupId: UniqueIdentifier, member: Party): Boolean {
        // True only when the pair was new and got stored; an existing member gives false.
        return addMembers(groupId to member).isNotEmpty()
    }

    @Suspendable
    override fun addMembers(vararg members: Pair<UniqueIdentifier, Party>): Set<Pair<UniqueIdentifier, Party>> {
        return addMembers(members.toSet())
    }

    @Suspendable
    override fun addMembers(members: Set<Pair<UniqueIdentifier, Party>>): Set<Pair<UniqueIdentifier, Party>> {
        // This overload does not check that a group row exists, so a member row can be stored
        // under any id.
        val idAndParties = filterNewParties(members)
        if (idAndParties.isNotEmpty()) {
            // When every pair is already a member, no entity manager block is opened.
            addPartiesToDistributionList(idAndParties)
        }
        return idAndParties
    }

    @Suspendable
    override fun addMembers(groupId: UniqueIdentifier, members: Set<Party>):Set<Party> {
        // A missing group yields an empty set here, while getMembers throws for the same case.
        return if (exists(groupId)) {
            // Runs one query per party to find those not yet stored.
            val newMembers = members.filter { !hasMember(groupId, it) }.toSet()
            serviceHub.withEntityManager {
                newMembers.forEach {
                    persist(DataDistributionGroupMember(groupId.id, it))
                }
            }
            newMembers
        } else {
            emptySet()
        }
    }

    @Suspendable
    override fun removeMembers(vararg members: Pair<UniqueIdentifier, Party>) {
        removeMembers(members.toSet())
    }

    @Suspendable
    override fun removeMembers(members: Set<Pair<UniqueIdentifier, Party>>) {
        removePartiesFromDistributionList(members)
    }

    @Suspendable
    override fun getMembers(groupId: UniqueIdentifier): Set<Party> {
        // Throws for an unknown group; a known group with no member rows gives an empty set.
        check(exists(groupId)) { "distribution not found $groupId" }
        return serviceHub.withEntityManager {
            val query = criteriaBuilder.createQuery(
                DataDistributionGroupMember::class.java
            )
            query.apply {
                val root = from(DataDistributionGroupMember::class.java)
                where(criteriaBuilder.equal(root.get(DataDistributionGroupMember::linearId), groupId.id))
                select(root)
            }
            createQuery(query).resultList.map { it.party }.toSet()
        }
    }

    @Suspendable
    override fun hasMember(groupId: UniqueIdentifier, member: Party): Boolean {
        return getMemberRecord(groupId, member) != null
    }

    @Suspendable
    override fun requestAdditionOfMember(flow: FlowLogic<*>, maintainer: Party, members: Set<Pair<UniqueIdentifier, Party>>) {
        // The filtered list only decides whether the flow runs, and the full set goes to the flow.
        // For example, {(g, maintainer)} starts nothing, while {(g, maintainer), (g, B)} passes
        // both pairs.
        val filtered = members.filter { it.second != maintainer }
        if (filtered.isNotEmpty()) {
            flow.subFlow(AddMembersToDistributionFlow(maintainer, members))
        }
    }

    @Suspendable
    fun getMemberRecord(distributionId: UniqueIdentifier, party: Party): DataDistributionGroupMember? {
        return serviceHub.withEntityManager {
            val query = criteriaBuilder.createQuery(
                DataDistributionGroupMember::class.java
            )
            query.apply {
                val root = from(DataDistributionGroupMember::class.java)
                val linearIdEq = criteriaBuilder.equal(root.get(DataDistributionGroupMember::linearId), distributionId.id)
                // Both conditions must hold, so the lookup finds one party's row within one group.
                val partyEq = criteriaBuilder.equal(root.get(DataDistributionGroupMember::party), party)
                where(criteriaBuilder.and(linearIdEq, partyEq))
                select(root)
            }
            createQuery(query).resultList
        }.singleOrNull()
    }

    @Suspendable
    private fun filterNewParties(members: Set<Pair<UniqueIdentifier, Party>>): Set<Pair<UniqueIdentifier, Party>> {
        return members.filter { (id, party) ->
            !hasMember(id, party)
        }.toSet()
    }

    @Suspendable
    private fun addPartiesToDistributionList(idAndParties: Collection<Pair<UniqueIdentifier, Party>>) {
        serviceHub.withEntityManager {
            idAndParties.forEach { (id, party) ->
                if(!hasMember(id, party)) {
                    persist(DataDistributionGroupMember(id.id, party))
                }
            }
        }
    }

    @Suspendable
    private fun removePartiesFromDistributionList(idAndParties: Set<Pair<UniqueIdentifier, Party>>) {
        // The stored record of each pair is loaded and removed; pairs that are not members have
        // none and are skipped.
        val records = idAndParties.mapNotNull { (id, party) -> getMemberRecord(id, party) }
        serviceHub.withEntityManager {
            // Each record was loaded in an earlier withEntityManager call, so merge attaches it to
            // this one first; JPA remove rejects detached entities.
            records.forEach { remove(merge(it)) }
        }
    }

    @Suspendable
    override fun updateDistributionGroup(flow: FlowLogic<*>, groupId: UniqueIdentifier) {
        // Runs inside the caller's flow, so it needs a flow context and shares that flow's session
        // handling.
        flow.subFlow(UpdateDistributionGroupFlow(groupId))
    }

    @Suspendable
    fun updateDistributionGroup(distributionId: UniqueIdentifier) {
        // Starts a separate flow from the service and blocks until it finishes; getOrThrow
        // rethrows the flow's failure.
        serviceHub
            .startFlow(UpdateDistributionGroupFlow(distributionId))
            .returnValue
            .getOrThrow()
    }

    // Resolves a criteria path from a Kotlin property reference by its name
    private fun <X, T> Path<X>.get(property: KProperty1<X, T>): Path<T> {
        // Only the property name is used, so it must equal the mapped attribute name, or Path.get
        // throws IllegalArgumentException when the query is built.
        return this.get<T>(property.name)
    }
}
