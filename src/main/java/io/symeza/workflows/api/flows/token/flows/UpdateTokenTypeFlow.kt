/*
 * Replaces an existing token type state, found by its current symbol, with a copy that carries the
 * requested symbol, exponent, description, custodian, metadata and settlements. Sender is the RPC
 * and service entry point and the initiating flow, so the sessions this flow's subflows open are
 * answered by UpdateTokenTypeReceiverFlow.Receiver. CrudUpdateFlow builds the transaction against
 * the named notary, and the distribution group is then refreshed.
 */
package io.symeza.workflows.api.flows.token.flows

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.token.TokenTypeContract
import io.symeza.workflows.api.UpdateTokenTypeRequest
import io.symeza.workflows.api.flows.crud.CrudUpdateFlow
import io.symeza.workflows.api.flows.tokentypes.readTokenType
import io.symeza.workflows.commons.distribution.dataDistribution
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.transactions.SignedTransaction

class UpdateTokenTypeFlow(private val request: UpdateTokenTypeRequest) : FlowLogic<SignedTransaction>() {

    @InitiatingFlow
    @StartableByRPC
    @StartableByService
    class Sender(private val request: UpdateTokenTypeRequest) : FlowLogic<SignedTransaction>() {
        @Suspendable
        override fun call(): SignedTransaction {
            return subFlow(UpdateTokenTypeFlow(request))
        }
    }

    @Suspendable
    override fun call(): SignedTransaction {
        // The notary is resolved by name before any state is read, so an unknown notary fails the
        // flow without touching the vault.
        val notary = serviceHub.networkMapCache.getNotary(request.notary)
            ?: throw IllegalStateException("did not find notary ${request.notary}")

        val input = serviceHub.readTokenType(request.currentSymbol)
        // A data-class copy keeps every field not listed here, including linearId, so the output
        // evolves the same linear state.
        val output = input.state.data.copy(
            symbol = request.symbol,
            exponent = request.exponent,
            description = request.description,
            custodianParty = request.getCustodianParty(serviceHub, ourIdentity),
            metaData = request.metaData,
            settlements = request.settlements
        )

        val stx = subFlow(
            CrudUpdateFlow(
                inputStates = listOf(input),
                states = listOf(output),
                contractClassName = TokenTypeContract.CONTRACT_ID,
                notary = notary
            )
        )

        // This runs only after CrudUpdateFlow returns, so a failed update leaves the distribution
        // group unchanged.
        serviceHub.dataDistribution().updateDistributionGroup(this, output.linearId)
        return stx
    }
}
