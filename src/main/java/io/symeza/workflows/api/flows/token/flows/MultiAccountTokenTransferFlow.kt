/*
 * Moves token amounts from several source accounts to several destination accounts in one Corda
 * transaction, then records the result. The steps run in a fixed order, and each feeds the next.
 * The builder is filled and signed locally with the keys returned while it is prepared. The
 * sessions opened from the request are used both to collect signatures and for FinalityFlow. Only
 * after finality are the distribution groups updated and the tracking issuers sent the
 * transaction.
 */
package io.symeza.workflows.api.flows.token.flows

import co.paralleluniverse.fibers.Suspendable

import io.symeza.contracts.v1.account.AccountAddress
import io.symeza.contracts.v1.token.BigDecimalAmount
import io.symeza.contracts.v1.token.TokenDescriptor
import io.symeza.workflows.api.flows.token.flows.functions.DistributionListFunctions.updateDistributionGroupsMembership
import io.symeza.workflows.api.flows.token.flows.functions.TransferTokenSenderFunctions.collectTokenMoveSignatures
import io.symeza.workflows.api.flows.token.flows.functions.TransferTokenSenderFunctions.createSessionsFromAccounts
import io.symeza.workflows.api.flows.token.flows.functions.TransferTokenSenderFunctions.prepareMultiTokenMoveWithSummary
import io.symeza.workflows.api.flows.token.flows.functions.TransferTokenSenderFunctions.validateRequest
import io.symeza.workflows.commons.utils.contextLogger

import java.time.Instant

import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder

@InitiatingFlow
@StartableByRPC
@StartableByService
class MultiAccountTokenTransferFlow(val request: Request) : FlowLogic<SignedTransaction>() {
  companion object {
    private val log = contextLogger()
  }

  @Suspendable
  override fun call(): SignedTransaction {

    // Every stage shares one try, so a failure at any stage lands in the same log-and-rethrow
    // path.
    try {
      validateRequest(request)

      // Stage 1.
      val txb = TransactionBuilder(notary = request.notary, serviceHub = serviceHub)

      // Stage 2.
      val inputSigningKeys = txb.prepareMultiTokenMoveWithSummary(request, serviceHub, ourIdentity)

      // Stage 3.
      val initialTransaction = serviceHub.signInitialTransaction(txb, inputSigningKeys)

      // Stage 4.
      val sessions = createSessionsFromAccounts(request)

      // Stage 5.
      val signedTransaction = collectTokenMoveSignatures(
        initialTransaction,
        sessions
      )

      // Stage 6.
      val finalTransaction = subFlow(FinalityFlow(signedTransaction, sessions))

      // Runs only after FinalityFlow returns, so a failed finalisation leaves membership
      // untouched. It is given the builder, not the finalised transaction.
      updateDistributionGroupsMembership(txb, request)

      // Stage 7.
      // We send to parties involved in issuance to register/update the token
      subFlow(UpdateIssuerTokenRegistryFlow.Sender(finalTransaction))

      return finalTransaction
    } catch (error: Throwable) {
      log.error("failed to execute token transfer", error)
      throw error
    }
  }

  /**
   * Each side pairs an account with an amount of a token type. description defaults to empty, and
   * notary is the notary the builder is created with.
   */
  data class Request(
    val from: List<Pair<AccountAddress, BigDecimalAmount<TokenDescriptor>>>,
    val to: List<Pair<AccountAddress, BigDecimalAmount<TokenDescriptor>>>,
    val description: String = "",
    val transactionTime: Instant,
    val notary: Party
  )
}
