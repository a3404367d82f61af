package io.symeza.workflows.api.flows.token.flows

import co.paralleluniverse.fibers.Suspendable

import io.symeza.contracts.v1.token.TokenTransactionSummary
import io.symeza.contracts.v1.token.TokenTypeState
import io.symeza.workflows.api.flows.tokentypes.findTokenType

import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.transactions.SignedTransaction

/**
 * Sends the transaction to every tracking issuer that is not this node, and updates the local
 * registry if this node is one.
 */
class UpdateIssuerTokenRegistryFlow(private val signedTransaction: SignedTransaction) : FlowLogic<Unit>() {
  /**
   * Read once at construction; with no summary outputs it is empty and nobody is informed.
   */
  private val transactionAmounts = signedTransaction.tx.outputStates
    .filterIsInstance<TokenTransactionSummary.State>()
    .flatMap { it.amounts }

  @InitiatingFlow
  class Sender(private val signedTransaction: SignedTransaction) : FlowLogic<Unit>() {
    override fun call() {
      subFlow(UpdateIssuerTokenRegistryFlow(signedTransaction))
    }
  }

  @Suspendable
  override fun call() {
    val trackedTokenTypes = getTrackedTokenTypes(transactionAmounts)

    val allTrackingIssuers = trackedTokenTypes.map(TokenTypeState::issuer)
    val issuersToBeInformed = allTrackingIssuers.filter { !serviceHub.myInfo.isLegalIdentity(it) }

    issuersToBeInformed.forEach { issuer ->
      val session = initiateFlow(issuer)
      session.send(signedTransaction)
    }

    // The local update runs only after all sends.
    val shouldUpdateSelf = allTrackingIssuers.any { serviceHub.myInfo.isLegalIdentity(it) }

    if (shouldUpdateSelf) updateSelf(signedTransaction, serviceHub)
  }

  @Suspendable
  private fun getTrackedTokenTypes(txSummaries: List<TokenTransactionSummary.NettedAccountAmount>): List<TokenTypeState> {
    // Each token type is looked up once; types that cannot be found are dropped.
    val tokenTypes = txSummaries
      .map { it.amount.amountType }
      .distinct()

    return tokenTypes
      .mapNotNull { findTokenType(serviceHub, it)?.state?.data }
      .filter { it.tracked }
  }
}
