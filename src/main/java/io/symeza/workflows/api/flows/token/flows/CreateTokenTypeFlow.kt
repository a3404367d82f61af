/*
 * Builds a TokenTypeState from the request, records it on the ledger through CrudCreateFlow, and
 * then registers its linearId and descriptor URI with the data distribution service.
 * CreateTokenTypeFlow is not itself initiating; its nested Sender is the startable entry point
 * that runs it as a subflow. Registration comes after the subflow returns, so a failed ledger
 * create leaves nothing registered.
 */
package io.symeza.workflows.api.flows.token.flows

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.token.TokenTypeContract
import io.symeza.contracts.v1.token.TokenTypeState
import io.symeza.workflows.api.CreateTokenTypeRequest
import io.symeza.workflows.api.flows.crud.CrudCreateFlow
import io.symeza.workflows.commons.distribution.dataDistribution
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.transactions.SignedTransaction

/**
 * Creates token types on a node.
 */
class CreateTokenTypeFlow(private val request: CreateTokenTypeRequest) : FlowLogic<SignedTransaction>() {

    @Suspendable
    override fun call(): SignedTransaction {

        // This one state object feeds both the create call and the later registration, so the
        // registered linearId and URI match the recorded state.
        val state = TokenTypeState(
            request.symbol,
            request.exponent,
            request.description,
            ourIdentity,
            request.getCustodianParty(serviceHub, ourIdentity),
            metaData = request.metaData,
            settlements = request.settlements,
            tracked = request.tracked,
        )

        // The notary lookup runs while the arguments are built, so an unknown notary throws before
        // CrudCreateFlow starts.
        val transaction = subFlow(CrudCreateFlow(
            TokenTypeState::class.java,
            listOf(state),
            TokenTypeContract.CONTRACT_ID,
            serviceHub.networkMapCache.getNotary(request.notary)
                ?: throw IllegalStateException("did not find notary ${request.notary}")))


        // create the linearId in the data distribution service
        serviceHub.dataDistribution().create(state.linearId, state.descriptor.uri)

        // return the  transaction
        return transaction
    }

    /**
     * Initiating wrapper that pairs with CreateTokenTypeFlowReceiver.Receiver on the other side.
     */
    @InitiatingFlow
    @StartableByRPC
    @StartableByService
    class Sender(private val request: CreateTokenTypeRequest) : FlowLogic<SignedTransaction>() {

        @Suspendable
        override fun call(): SignedTransaction {
            return subFlow(CreateTokenTypeFlow(request))
        }
    }

}
