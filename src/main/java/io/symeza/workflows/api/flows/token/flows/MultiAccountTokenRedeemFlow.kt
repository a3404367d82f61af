package io.symeza.workflows.api.flows.token.flows

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.account.AccountAddress
import io.symeza.contracts.v1.token.BigDecimalAmount
import io.symeza.contracts.v1.token.TokenDescriptor
import io.symeza.workflows.api.flows.token.flows.functions.TransferTokenSenderFunctions.prepareMultiTokenRedeemWithSummary
import net.corda.core.contracts.requireThat
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import java.math.BigDecimal
import java.time.Instant

/**
 * The redeem flow redeems tokens from a collection of accounts.
 */
class MultiAccountTokenRedeemFlow(
    private val request: Request
) :
    FlowLogic<SignedTransaction>() {

    /**
     * Represents a request to redeem tokens from several accounts.
     * @param from accounts to spend from with quantities to be spent
     * @param description optional description
     * @param notary the notary to use
     * @param transactionTime the time that the transaction should be recorded.
     */
    data class Request(
        val from: List<Pair<AccountAddress, BigDecimalAmount<TokenDescriptor>>>,
        val description: String = "",
        val transactionTime: Instant = Instant.now(),
        val notary: Party,
    )

    @Suspendable
    override fun call(): SignedTransaction {
        /**
         * Validate before building, so a bad request fails before any inputs are selected or
         * signed.
         */
        validate()

        val txb = TransactionBuilder(
            notary = request.notary,
            serviceHub = serviceHub
        )

        /**
         * Adds the inputs and outputs to the builder. Only the keys of the inputs being redeemed
         * come back, and those are the keys used to sign.
         */
        val inputSigningKeys = txb.prepareMultiTokenRedeemWithSummary(request, ourIdentity, serviceHub)

        // sign with the keys of the inputs being redeemed
        val stx = serviceHub.signInitialTransaction(txb, inputSigningKeys)

        /**
         * The session list is empty, so no counterparty receives or signs the transaction. It is
         * notarised and recorded by this node only.
         */
        return subFlow(FinalityFlow(stx, emptyList()))
    }

    /**
     * Basic check of the request contents.
     */
    @Suspendable
    private fun validate() {
        checkAmounts(request.from)
    }

    /**
     * Checks the requirements on the amounts to redeem.
     */
    @Suspendable
    private fun checkAmounts(amounts: List<Pair<AccountAddress, BigDecimalAmount<TokenDescriptor>>>) {
        // requireThat throws IllegalArgumentException on the first failed rule. The list must be
        // non-empty, and every quantity must be strictly positive, so 0, 0.00 and negative amounts
        // are rejected. The same account appearing twice is not checked here.
        requireThat {
            "that there are balances to transfer" using amounts.isNotEmpty()
            "that amounts are greater than zero" using amounts.all { it.second.quantity > BigDecimal.ZERO }
        }
    }

    /**
     * The flow a node must call to initiate a redeem.
     * @param request - the redeem request
     */
    @InitiatingFlow
    @StartableByRPC
    @StartableByService
    class Sender(private val request: Request) : FlowLogic<SignedTransaction>() {
        /**
         * This is the initiating, RPC-startable entry point. It delegates all work to the flow
         * above.
         */
        @Suspendable
        override fun call(): SignedTransaction = subFlow(MultiAccountTokenRedeemFlow(request))
    }
}
