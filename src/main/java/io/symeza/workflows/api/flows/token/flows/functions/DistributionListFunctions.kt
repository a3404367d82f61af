package io.symeza.workflows.api.flows.token.flows.functions

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.token.TokenState
import io.symeza.contracts.v1.token.TokenTypeState
import io.symeza.workflows.api.flows.token.flows.MultiAccountTokenTransferFlow
import io.symeza.workflows.api.flows.tokentypes.findTokenType
import io.symeza.workflows.commons.distribution.dataDistribution
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.Party
import net.corda.core.transactions.TransactionBuilder

object DistributionListFunctions {

    /**
     * Adds the owners of the output tokens to the distribution groups of their token types,
     * directly for token types issued by us and by request to the issuer otherwise.
     */
    @Suspendable
    fun <T> FlowLogic<T>.updateDistributionGroupsMembership(
        txb: TransactionBuilder,
        request: MultiAccountTokenTransferFlow.Request
    ) {
        // Token types not found locally are dropped, so owners of such tokens join no group.
        val allTokenTypes = request.to
            .mapNotNull { serviceHub.findTokenType(it.second.amountType) }
            .map { it.state.data }

        val ourTokenTypes = allTokenTypes.filter { serviceHub.myInfo.isLegalIdentity(it.issuer) }
        // Every known token type not issued by us is left to its issuer to maintain.
        val otherTokenTypes = allTokenTypes.minus(ourTokenTypes)

        // Only token outputs count; other output states are ignored.
        val outputTokens = txb.outputStates().map { it.data }.filterIsInstance<TokenState>()

        updateDistributionGroupsMaintainedByUs(this, outputTokens, ourTokenTypes.associateBy { it.linearId })
        updateDistributionGroupsMaintainedByOthers(this, outputTokens, otherTokenTypes.associateBy { it.linearId })
    }

    @Suspendable
    private fun <T> updateDistributionGroupsMaintainedByUs(
        receiver: FlowLogic<T>,
        outputTokens: List<TokenState>,
        ourTokenTypes: Map<UniqueIdentifier, TokenTypeState>
    ) {
        // Our own identity is never added to our groups, and the set drops owners repeated across
        // several outputs.
        val members = outputTokens.asSequence()
            .filter { out -> ourTokenTypes.containsKey(out.tokenTypePointer.pointer) &&
                !receiver.serviceHub.myInfo.isLegalIdentity(out.owner as Party)
            }
            .map { txo -> txo.tokenTypePointer.pointer to (txo.owner as Party) }
            .toSet()
        receiver.serviceHub.dataDistribution().addMembers(members)
    }

    @Suspendable
    private fun <T> updateDistributionGroupsMaintainedByOthers(
        receiver: FlowLogic<T>,
        outputTokens: List<TokenState>,
        otherTokenTypes: Map<UniqueIdentifier, TokenTypeState>
    ) {
        // The group id is the token type's linear id, so each token type has its own group.
        data class UpdateMembership(val maintainer: Party, val groupId: UniqueIdentifier, val newMember: Party)

        // One request goes to each issuer, covering all of its groups in the transaction; the set
        // drops repeated group and owner pairs. We do not ask to add ourselves (a member need not,
        // and a request of a non-member is refused).
        outputTokens.asSequence()
            .filter { out -> otherTokenTypes.containsKey(out.tokenTypePointer.pointer) &&
                !receiver.serviceHub.myInfo.isLegalIdentity(out.owner as Party)
            }
            .map { txo -> txo.tokenTypePointer.pointer to (txo.owner as Party) }
            .map { (groupId, newMember) ->
                UpdateMembership(otherTokenTypes.getValue(groupId).issuer, groupId, newMember)
            }
            .groupBy { it.maintainer }
            .forEach { (maintainer, updates) ->
                receiver.serviceHub.dataDistribution().requestAdditionOfMember(
                    receiver,
                    maintainer,
                    updates.map { it.groupId to it.newMember }.toSet()
                )
            }
    }
}
