/*
 * Forwards a finalised transfer to the issuers of the tracked token types it touches, and writes
 * local registry rows when this node is itself such an issuer. Amounts come from the transaction's
 * summary output states. Token types are deduplicated, looked up in the vault and kept only if
 * tracked. Sender is the initiating entry point, and updateSelf persists the rows through the
 * node's entity manager.
 */
package io.symeza.workflows.api.flows.token.flows

import co.paralleluniverse.fibers.Suspendable

import io.symeza.contracts.v1.token.TokenTransactionSummary
import io.symeza.contracts.v1.token.TokenTypeState
import io.symeza.workflows.api.flows.tokentypes.findTokenType

import java.time.Instant

import net.corda.core.flows.FlowLogic
import net.corda.core.flows.InitiatingFlow
import net.corda.core.flows.SendTransactionFlow
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.node.ServiceHub
import net.corda.core.transactions.SignedTransaction

/**
 * Index in the amounts list at which updateSelf flushes and clears the persistence context.
 */
private const val FLUSH_AT = 1000

class UpdateIssuerTokenRegistryFlow(private val signedTransaction: SignedTransaction) : FlowLogic<Unit>() {
  /**
   * Computed at construction. It is empty when the transaction has no
   * TokenTransactionSummary.State outputs, in which case no issuer is contacted.
   */
  private val transactionAmounts = signedTransaction.tx.outputStates
    .filterIsInstance<TokenTransactionSummary.State>()
    .flatMap { it.amounts }

  @StartableByService
  @StartableByRPC
  @InitiatingFlow
  class Sender(private val signedTransaction: SignedTransaction) : FlowLogic<Unit>() {
    @Suspendable
    override fun call() {
      subFlow(UpdateIssuerTokenRegistryFlow(signedTransaction))
    }
  }

  @Suspendable
  override fun call() {
    val trackedTokenTypes = getTrackedTokenTypes(transactionAmounts)

    // distinct means an issuer of several tracked types receives the transaction once.
    val allTrackingIssuers = trackedTokenTypes.map(TokenTypeState::issuer).distinct()
    val issuersToBeInformed = allTrackingIssuers.filter { !serviceHub.myInfo.isLegalIdentity(it) }

    issuersToBeInformed.forEach { issuer ->
      subFlow(SendTransactionFlow(initiateFlow(issuer), signedTransaction))
    }

    // This node writes rows itself instead of sending the transaction to its own identity.
    val shouldUpdateSelf = allTrackingIssuers.any { serviceHub.myInfo.isLegalIdentity(it) }

    if (shouldUpdateSelf) updateSelf(signedTransaction, serviceHub)
  }

  /**
   * Types are deduplicated before lookup so each is queried once. Types with no matching state are
   * dropped by mapNotNull.
   */
  @Suspendable
  private fun getTrackedTokenTypes(txSummaries: List<TokenTransactionSummary.NettedAccountAmount>): List<TokenTypeState> {
    val tokenTypes = txSummaries
      .map { it.amount.amountType }
      .distinct()

    return tokenTypes
      .mapNotNull { serviceHub.findTokenType(it)?.state?.data }
      .filter { it.tracked }
  }
}

@Suspendable
internal fun updateSelf(signedTransaction: SignedTransaction, serviceHub: ServiceHub) {
    // Rows take the time window's upper bound. If that bound is absent, the local time of writing
    // is used instead.
    val txTime = signedTransaction.tx.timeWindow?.untilTime ?: Instant.now()
    val amounts = signedTransaction.tx.outputStates
        .filterIsInstance<TokenTransactionSummary.State>()
        .flatMap { it.amounts }
        .filter { serviceHub.myInfo.isLegalIdentity(it.amount.amountType.getIssuer(serviceHub)) }
        .map {
            // For a quantity of 12.50 the scale is 2, so exponent is stored as 2.
            PersistentTokenRegistry(
                0L,
                signedTransaction.id.toString(),
                it.amount.amountType.symbol,
                it.accountAddress.uri,
                it.amount.quantity,
                it.amount.quantity.scale(),
                txTime
            )
        }

    serviceHub.withEntityManager {
        // Only manage the transaction if none is already active
        val createTx = !transaction.isActive
        if (createTx) {
            transaction.begin()
        }
        try {
            amounts.forEachIndexed { index, item ->
                persist(item)
                if (index == FLUSH_AT) {
                    flush()
                    clear()
                }
            }
            if (createTx) {
                transaction.commit()
            }
        } catch (ex: Throwable) {
            if (createTx) {
                transaction.rollback()
            }
        }
    }
}
