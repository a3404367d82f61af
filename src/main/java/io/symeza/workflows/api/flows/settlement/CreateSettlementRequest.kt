/*
 * Redeems tokens for a settlement request: it looks up the request's token type and notary, pairs
 * each account with its quantity in that token type, and passes the list to
 * MultiAccountTokenRedeemFlow as a subflow.
 */
package io.symeza.workflows.api.flows.settlement

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.account.AccountAddress
import io.symeza.contracts.v1.token.BigDecimalAmount
import io.symeza.workflows.api.SettlementRequest
import io.symeza.workflows.api.flows.token.flows.MultiAccountTokenRedeemFlow
import io.symeza.workflows.api.flows.tokentypes.readTokenType
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.transactions.SignedTransaction

/**
 * Posts the request's account amounts of its token type for settlement: they are redeemed from
 * this node's accounts, for the issuer to pay out as the settlement instructions say.
 */
@InitiatingFlow
@StartableByRPC
@StartableByService
class CreateSettlementRequest(val request: SettlementRequest) : FlowLogic<SignedTransaction>() {

    @Suspendable
    override fun call(): SignedTransaction {
        // The descriptor is read once and used for every amount, so all redeemed amounts share the
        // request's token type.
        val descriptor = serviceHub.readTokenType(request.tokenType).state.data.descriptor
        // An unknown notary name fails the flow before any amounts are built.
        val notary = serviceHub.networkMapCache.getNotary(request.notary)
            ?: throw IllegalStateException("did not find notary ${request.notary}")
        // Each address uses this node's name, so amounts come only from this node's accounts; e.g.
        // ("acc-1", 10) becomes AccountAddress("acc-1", our name) to 10 of the descriptor.
        val from = request.accountAmounts.map { (accountId, quantity) ->
            AccountAddress(accountId, ourIdentity.name) to BigDecimalAmount(quantity, descriptor)
        }
        // The redeem flow's signed transaction is returned unchanged as this flow's result.
        return subFlow(MultiAccountTokenRedeemFlow(MultiAccountTokenRedeemFlow.Request(
            from = from,
            description = request.description,
            notary = notary
        )))
    }
}
