/*
 * Builds and checks Corda transactions that move or redeem account-held tokens, then gathers the
 * counterparties' signatures. A move request is checked first by validateRequest. Then
 * prepareMultiTokenMoveWithSummary resolves a single recipient node and picks and soft-locks input
 * states for each source account under the builder's lockId. It then adds those inputs, the change
 * and recipient outputs, a Move command and a summary to the builder. Redeem follows the same
 * selection path, but its only outputs are change states sent back to the source accounts. The
 * builder must already hold a notary, because it is cast to Party. Sessions go only to remote
 * recipient nodes, and signatures are collected by folding over those sessions.
 */
package io.symeza.workflows.api.flows.token.flows.functions

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.account.AccountAddress
import io.symeza.contracts.v1.token.BigDecimalAmount
import io.symeza.contracts.v1.token.TokenContract
import io.symeza.contracts.v1.token.TokenDescriptor
import io.symeza.contracts.v1.token.TokenState
import io.symeza.contracts.v1.token.TokenTypeState
import io.symeza.workflows.api.flows.account.accountExists
import io.symeza.workflows.api.flows.account.verifyAccountsExist
import io.symeza.workflows.api.flows.token.flows.MultiAccountTokenRedeemFlow
import io.symeza.workflows.api.flows.token.flows.MultiAccountTokenTransferFlow
import io.symeza.workflows.api.flows.token.selection.AbstractTokenSelection
import java.math.BigDecimal
import java.security.PublicKey
import net.corda.confidential.IdentitySyncFlow
import net.corda.core.contracts.LinearPointer
import net.corda.core.contracts.StateAndRef
import net.corda.core.contracts.TransactionState
import net.corda.core.contracts.requireThat
import net.corda.core.flows.CollectSignatureFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.FlowSession
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party
import net.corda.core.node.ServiceHub
import net.corda.core.transactions.SignedTransaction
import net.corda.core.transactions.TransactionBuilder
import org.slf4j.LoggerFactory

/**
 * Holds no state except the logger, so every function works only on the builder, flow and service
 * hub it is given.
 */
object TransferTokenSenderFunctions {

    /**
     * Used for the input-size mismatch, the insufficient-collection error and the trace message
     * when no change is needed.
     */
    private val logger = LoggerFactory.getLogger(TransferTokenSenderFunctions::class.java)

    /**
     * Both per-side checks run before the zero-sum check, so an empty list or a quantity that is
     * not positive fails with requireThat's IllegalArgumentException before any totals are
     * computed.
     */
    @Suspendable
    fun validateRequest(request: MultiAccountTokenTransferFlow.Request) {
        checkAmounts(request.from)
        checkAmounts(request.to)
        checkInputsAndOutputsAreZeroSum(request.from, request.to)
    }

    /**
     * A quantity of exactly zero is rejected, because the comparison is strictly greater than
     * zero.
     */
    @Suspendable
    fun checkAmounts(amounts: List<Pair<AccountAddress, BigDecimalAmount<TokenDescriptor>>>) {
        requireThat {
            "that there are balances to transfer" using (amounts.isNotEmpty())
            "that amounts are greater than zero" using (amounts.all { it.second.quantity > BigDecimal.ZERO })
        }
    }

    /**
     * Nets amounts per token descriptor. Example: from A 10 USD and B 5 USD, to C 15 USD gives -10
     * - 5 + 15 = 0, which passes. A descriptor that appears only in to stays positive, so the
     * check throws IllegalStateException.
     */
    @Suspendable
    fun checkInputsAndOutputsAreZeroSum(from: List<Pair<AccountAddress, BigDecimalAmount<TokenDescriptor>>>,
                                        to: List<Pair<AccountAddress, BigDecimalAmount<TokenDescriptor>>>) {
        val totals = mutableMapOf<TokenDescriptor, BigDecimal>()
        // The first entry seen for a descriptor has no current total, so the map starts at its
        // negated quantity.
        from.forEach { tokenBalance ->
            totals.compute(tokenBalance.second.amountType) { _, curr ->
                curr?.minus(tokenBalance.second.quantity)
                        ?: tokenBalance.second.quantity.negate()
            }
        }
        to.forEach { tokenBalance ->
            totals.compute(tokenBalance.second.amountType) { _, curr ->
                curr?.plus(tokenBalance.second.quantity)
                        ?: tokenBalance.second.quantity
            }
        }
        // compareTo is used instead of equals so that totals with different scales, such as 0.00
        // and 0, both count as zero.
        val allZero = totals.values.all { it.compareTo(BigDecimal.ZERO) == 0 }
        check(allZero) { "totals did not equal zero" }
    }

    /**
     * The Move command is signed by both input and output owners, but the list returned here comes
     * from prepareTokenMove and holds only the input owners' keys.
     */
    @Suspendable
    fun TransactionBuilder.prepareMultiTokenMoveWithSummary(request: MultiAccountTokenTransferFlow.Request,
                                                            serviceHub: ServiceHub,
                                                            ourIdentity: Party): List<PublicKey> {
        // Each destination account is resolved to a node through its X500 name. All to-accounts
        // must sit on one node, and an empty to list gives zero recipients, which also fails.
        val recipients = request.to.map { findRecipient(serviceHub, it.first) }.distinct()
        require(recipients.size == 1) { "there can be one and only one recipient in a multi token transfer" }
        val recipient = recipients.single()
        // verify source and destination accounts exist and are different etc.
        verifyAccounts(request.from.map { it.first },
                request.to.map { it.first },
                recipient,
                serviceHub)
        // select input coins
        val inputsForMultipleAccounts = request.from.map { (account, amount) ->
            collectCoinsAndSoftLock(this, account, amount, serviceHub, notary as Party)
        }
        // The per-account sets are kept separate as well, because computeOutputsForMultiMove pairs
        // each set with its from entry by index.
        val inputs = inputsForMultipleAccounts.reduce { acc, next -> acc.union(next) }
        // compute output states
        val outputs =
                computeOutputsForMultiMove(inputsForMultipleAccounts, request.from, request.to, recipient)

        // append corda specific commands to the tx builder
        val signingKeys = prepareTokenMove(this, inputs, outputs)

        // append transaction summary
        val summary = TokenTransactionSummaryFunctions.generateSummaryList(request.from, request.to)
        // The summary names the single recipient and uses a fresh Move command value.
        TokenTransactionSummaryFunctions.addTokenTransactionSummary(this, TokenContract.Command.Move(), ourIdentity, request.description,
                listOf(recipient), summary, request.transactionTime)

        return signingKeys
    }

    /**
     * Checks only that the source accounts exist, since redeeming has no destination. The builder
     * gets the Redeem command, change outputs and a summary.
     */
    @Suspendable
    fun TransactionBuilder.prepareMultiTokenRedeemWithSummary(
            request: MultiAccountTokenRedeemFlow.Request,
            ourIdentity: Party,
            serviceHub: ServiceHub
    ): List<PublicKey> {
        // verify source accounts exist
        serviceHub.verifyAccountsExist(request.from.map { it.first })
        // select input coins
        val inputsForMultipleAccounts = request.from.map { (account, amount) ->
            collectCoinsAndSoftLock(this, account, amount, serviceHub, notary as Party)
        }
        // The merged set is what prepareTokenRedeem adds as inputs and groups by account to work
        // out change.
        val inputs = inputsForMultipleAccounts.reduce { acc, next -> acc.union(next) }

        val signingKeys = prepareTokenRedeem(this, inputs, request, serviceHub)

        // An empty destination list makes the summary record only the debits from the source
        // accounts.
        val summary = TokenTransactionSummaryFunctions.generateSummaryList(request.from, emptyList())
        TokenTransactionSummaryFunctions.addTokenTransactionSummary(this, TokenContract.Command.Redeem, ourIdentity, request.description,
                emptyList(), summary, request.transactionTime)

        return signingKeys
    }

    /**
     * Signatures are gathered one session at a time, so each later counterparty receives the
     * transaction already carrying the signatures added before it.
     */
    @Suspendable
    fun <T> FlowLogic<T>.collectTokenMoveSignatures(stx: SignedTransaction,
                                                    sessions: List<FlowSession>): SignedTransaction {
        return sessions.fold(stx) { acc, next -> collectTokenMoveSignatureFromOtherParty(this, acc, next) }
    }

    /**
     * Uses only the destination side of the request; source accounts never get a session.
     */
    @Suspendable
    fun <T> FlowLogic<T>.createSessionsFromAccounts(request: MultiAccountTokenTransferFlow.Request): List<FlowSession> {
        return createSessionsFromAccounts(request.to.map { it.first })
    }

    /**
     * Deduplicates by account address, not by party, so two distinct accounts on the same remote
     * node each produce a session. Accounts on our own node produce no session but must exist
     * locally, otherwise IllegalStateException is thrown.
     */
    @Suspendable
    fun <T> FlowLogic<T>.createSessionsFromAccounts(toAccounts: List<AccountAddress>): List<FlowSession> {
        return findRecipients(this, toAccounts.distinct())
                .filter { (accountAddress, partyInternal) ->
                    return@filter when {
                        !serviceHub.myInfo.isLegalIdentity(partyInternal) -> {
                            // accountAddress residence is not us so return all true
                            true
                        }
                        !serviceHub.accountExists(accountAddress) -> {
                            // accountAddress resides on the current node but not found locally
                            throw IllegalStateException("account does not exist on this node: $accountAddress")
                        }
                        else -> {
                            // all fine
                            false
                        }
                    }
                }
                .map { (_, party) -> createSession(this, party) }
    }

    /**
     * Adds the inputs, the outputs and one Move command to the builder, and returns the distinct
     * keys of the input owners.
     */
    @Suspendable
    private fun prepareTokenMove(
            txb: TransactionBuilder,
            inputs: Set<StateAndRef<TokenState>>,
            outputs: Set<TransactionState<TokenState>>
    ): List<PublicKey> {
        val inputSigningKeys = inputs.map { it.state.data.owner.owningKey }.distinct()

        // Output owner keys are not deduplicated here; the distinct call on the combined list
        // removes repeats across both sides.
        val outputSigningKeys = outputs.map { it.data.owner.owningKey }

        val signingKeys = (inputSigningKeys + outputSigningKeys).distinct()

        // put them all in place
        inputs.forEach { txb.addInputState(it) }
        outputs.forEach { txb.addOutputState(it) }
        // The command's signer list covers input and output owners, so a recipient owner must sign
        // as well as the spenders.
        txb.addCommand(TokenContract.Command.Move(), signingKeys)

        return inputSigningKeys
    }

    /**
     * Works out change for each (account, descriptor, pointer) key. Example: account A inputs of 7
     * and 5 USD total 12. A request for 10 leaves change of 2 back to A, and a request for 12
     * leaves no output.
     */
    @Suspendable
    private fun prepareTokenRedeem(
            txb: TransactionBuilder,
            inputs: Set<StateAndRef<TokenState>>,
            request: MultiAccountTokenRedeemFlow.Request,
            serviceHub: ServiceHub): List<PublicKey> {
        // These are data classes so that grouping compares all three fields by value.
        data class AccountTokenType(val account: AccountAddress,
                                    val tokenDescriptor: TokenDescriptor,
                                    val tokenTypePointer: LinearPointer<TokenTypeState>)

        data class AccountAmount(val accountAndType: AccountTokenType, val quantity: BigDecimal) {
            /**
             * Adding amounts for different keys is refused with check, so totals can only sum
             * within one account and token type.
             */
            operator fun plus(rhs: AccountAmount): AccountAmount {
                check(rhs.accountAndType == accountAndType)
                return AccountAmount(accountAndType, quantity + rhs.quantity)
            }
        }

        // any part of the inputs that is not redeemed goes back to the source account as change
        val tokenTypePointerLookup = inputs.map {
            // toMap keeps the last pointer seen for each descriptor.
            val tokenState = it.state.data
            tokenState.amount.amountType to tokenState.tokenTypePointer
        }.toMap()

        val tokenTypeLookup = inputs.map {
            val tokenState = it.state.data
            // Each pointer is resolved through the service hub so that the issuer of the change
            // outputs can be read from the token type state.
            tokenState.amount.amountType to tokenState.tokenTypePointer.resolve(serviceHub)
        }.toMap()

        // Builds one entry per input state, which is then summed per key into the total input by
        // account and token type.
        val accountAmounts = inputs.map {
            val state = it.state.data
            AccountAmount(
                    AccountTokenType(state.accountAddress, state.amount.amountType, state.tokenTypePointer),
                    state.amount.quantity)
        }
        // collect all balance per account and token
        val totalInputAmountByAccountAndType = accountAmounts.groupingBy { it.accountAndType }
                .reduce { _, acc, element -> acc + element }
                .mapValues { it.value.quantity }
        // collect all balance per account and token requested
        val requiredAmountsByAccountAndType = request.from.map { (account, amount) ->
            AccountAmount(
                    AccountTokenType(
                            account,
                            amount.amountType,
                            tokenTypePointerLookup[amount.amountType]
                                    ?: throw IllegalStateException("could not find token type pointer in collected tokens ${amount.amountType}")),
                    amount.quantity)
        }.groupingBy { it.accountAndType }
                .reduce { _, acc, element -> acc + element }
                .mapValues { it.value.quantity }

        // now we calculate the change amount per account by subtracting expected from input per account - should be zero or greater
        val changes = totalInputAmountByAccountAndType.map { (accountAndType, inputAmount) ->
            val expectedChangeAmount = inputAmount - (requiredAmountsByAccountAndType[accountAndType] ?: throw IllegalStateException("expected to find a destination account and token type of $accountAndType"))
            // A negative result means more was requested for this key than was selected for it.
            if (expectedChangeAmount < BigDecimal.ZERO) {
                throw IllegalStateException("change cannot be zero for $accountAndType but have a total input $inputAmount and require ${requiredAmountsByAccountAndType[accountAndType]}")
            }
            // A zero change is dropped by the following filter, so a fully redeemed key gets no
            // output.
            AccountAmount(accountAndType, expectedChangeAmount)
        }.filter { it.quantity > BigDecimal.ZERO }

        // now the change amounts we turn into an output of matching type and owner for the resulting change - if > 0
        val outputs = changes.map { accountAndAmount ->
            val owner = serviceHub.identityService.wellKnownPartyFromX500Name(accountAndAmount.accountAndType.account.party) ?: throw IllegalStateException("failed to lookup party ${accountAndAmount.accountAndType.account.party}")
            // The owner is the well-known party for the account's X500 name, and the issuer comes
            // from the resolved token type; a failed lookup for either throws.
            TokenState(
                    accountId = accountAndAmount.accountAndType.account.accountId,
                    amount = BigDecimalAmount(accountAndAmount.quantity, accountAndAmount.accountAndType.tokenDescriptor),
                    tokenTypePointer = accountAndAmount.accountAndType.tokenTypePointer,
                    issuingParty = tokenTypeLookup[accountAndAmount.accountAndType.tokenDescriptor]?.state?.data?.issuer ?: throw IllegalStateException("failed to lookup token descriptor ${accountAndAmount.accountAndType.tokenDescriptor}"),
                    owner = owner,
                    transactionTime = request.transactionTime
            )
        }

        // Redeem needs only the input owners' signatures, because change outputs go back to those
        // same accounts.
        val inputSigningKeys = inputs.map { it.state.data.owner.owningKey }.distinct()

        // put them all in place
        inputs.forEach { txb.addInputState(it) }
        outputs.forEach { txb.addOutputState(it) }
        txb.addCommand(TokenContract.Command.Redeem, inputSigningKeys)

        return inputSigningKeys
    }

    /**
     * Rejects any account that appears on both sides, then checks that the source accounts exist
     * locally.
     */
    @Suspendable
    private fun verifyAccounts(fromAccounts: List<AccountAddress>,
                               toAccounts: List<AccountAddress>,
                               recipient: Party,
                               serviceHub: ServiceHub) {
        val intersection = toAccounts.intersect(fromAccounts)
        if (intersection.isNotEmpty()) {
            // The message lists every address shared by the from and to lists, joined with commas.
            throw RuntimeException("cannot transfer between the same accounts ${intersection.joinToString(",")}")
        }
        // check each from account exists
        serviceHub.verifyAccountsExist(fromAccounts)
        // only check the destination accounts locally if the recipient is us
        if (serviceHub.myInfo.isLegalIdentity(recipient)) {
            // Remote destination accounts can't be checked here, so they are checked only when the
            // recipient is this node.
            serviceHub.verifyAccountsExist(toAccounts)
        }
    }

    /**
     * Produces one change output per source account where change is due, plus one output per
     * destination entry, owned by the recipient.
     */
    @Suspendable
    private fun computeOutputsForMultiMove(
            inputsForMultipleAccounts: List<Set<StateAndRef<TokenState>>>,
            from: List<Pair<AccountAddress, BigDecimalAmount<TokenDescriptor>>>,
            to: List<Pair<AccountAddress, BigDecimalAmount<TokenDescriptor>>>,
            recipient: Party): Set<TransactionState<TokenState>> {
        val outputs = mutableSetOf<TransactionState<TokenState>>()
        // Recipient outputs copy the notary, contract and other token fields from the first
        // selected input and replace only the account id, amount and owner.
        val templateState = inputsForMultipleAccounts.first().first().state
        // There is one input set for each from entry, and they are matched by position below, so
        // the two lists must be the same length.
        if (inputsForMultipleAccounts.size != from.size) {
            val msg = "input data sizes mismatch: balance list size (${inputsForMultipleAccounts.size}) does not match account list size (${from.size})"
            logger.error(msg)
            throw IllegalStateException(msg)
        }
        from.forEachIndexed { index, (account, amount) ->
            outputs += createRemainder(account, inputsForMultipleAccounts[index], amount)
        }
        to.forEach { (account, amount) ->
            outputs += deriveState(templateState, account.accountId, amount, recipient)
        }
        return outputs
    }

    /**
     * Uses data class copy, so every field not named here is kept from the template, in both the
     * state wrapper and the token data.
     */
    @Suspendable
    private fun deriveState(txs: TransactionState<TokenState>, accountId: String, amount: BigDecimalAmount<TokenDescriptor>, owner: AbstractParty): TransactionState<TokenState> {
        return txs.copy(
                data = txs.data.copy(
                        accountId = accountId,
                        amount = amount,
                        owner = owner
                )
        )
    }

    /**
     * Example: inputs of 4 and 8 USD total 12 for a request of 10, giving a change output of 2 to
     * the source account, owned by the first input's owner. A request of 12 adds nothing, and a
     * request of 13 throws.
     */
    @Suspendable
    private fun createRemainder(fromAccount: AccountAddress, inputs: Set<StateAndRef<TokenState>>, amount: BigDecimalAmount<TokenDescriptor>): Set<TransactionState<TokenState>> {
        val outputs = mutableSetOf<TransactionState<TokenState>>()
        val amountType = amount.amountType
        // The fold starts from zero in the requested type, so any selected input of another type
        // throws as soon as it is reached.
        val total = inputs.map { it.state.data.amount }
                .fold(BigDecimalAmount(0, amountType)) { acc, value ->
                    if (value.amountType != amountType) {
                        throw IllegalStateException("during summing up a set of ${BigDecimalAmount::class.simpleName} a token did")
                    }
                    BigDecimalAmount(acc.quantity + value.quantity, amountType)
                }
        if (total.amountType != amount.amountType) {
            throw IllegalStateException("cannot subtract amounts of different type")
        }
        val remainder = total.copy(quantity = total.quantity - amount.quantity)
        if (remainder.quantity > BigDecimal.ZERO) {
            // add change output
            val templateState = inputs.first().state
            outputs += deriveState(templateState,
                    fromAccount.accountId,
                    remainder,
                    inputs.first().state.data.owner)
        } else if (remainder.quantity < BigDecimal.ZERO) {
            // abort
            val msg = "required $amount but only collected $total"
            logger.error(msg)
            throw IllegalStateException(msg)
        } else {
            logger.trace("no change required for $amount from $total")
        }
        return outputs
    }

    /**
     * The selection implementation is picked using the JDBC connection metadata. Passing the
     * builder's lockId soft-locks the chosen states under this transaction.
     */
    @Suspendable
    private fun collectCoinsAndSoftLock(txb: TransactionBuilder,
                                        fromAccount: AccountAddress,
                                        amount: BigDecimalAmount<TokenDescriptor>,
                                        serviceHub: ServiceHub,
                                        notary: Party): Set<StateAndRef<TokenState>> {
        val tokenSelectionAlgo = AbstractTokenSelection.getInstance { serviceHub.jdbcSession().metaData }
        return tokenSelectionAlgo.unconsumedTokenStatesForSpending(serviceHub, amount, fromAccount.accountId, notary, txb.lockId)
    }

    /**
     * Pairs each account with the node that hosts it, in the order given, and throws through
     * findRecipient if a node is unknown.
     */
    private fun <T> findRecipients(flow: FlowLogic<T>, toAccounts: Collection<AccountAddress>): List<Pair<AccountAddress, Party>> {
        return toAccounts.map { Pair(it, findRecipient(flow.serviceHub, it)) }
    }

    @Suspendable
    private fun <T> createSession(flow: FlowLogic<T>, recipient: Party): FlowSession {
        return flow.initiateFlow(recipient)
    }

    /**
     * First sends the identities the counterparty needs to resolve the transaction, then asks for
     * a signature from the counterparty's legal identity key and appends it to stx.
     */
    @Suspendable
    private fun <T> collectTokenMoveSignatureFromOtherParty(flow: FlowLogic<T>,
                                                            stx: SignedTransaction,
                                                            session: FlowSession): SignedTransaction {
        // Sync the identities needed for resolving the TransactionBuilder and verifying the transaction, excluding us.
        flow.subFlow(IdentitySyncFlow.Send(session, stx.tx))

        val sellerSignature = flow.subFlow(
                CollectSignatureFlow(stx, session, session.counterparty.owningKey))
        return stx + sellerSignature
    }

    /**
     * a given account exists on one node. as such do not require a distributed look up service.
     * simply get the party from the network map service.
     */
    @Suspendable
    private fun findRecipient(serviceHub: ServiceHub, recipientAccount: AccountAddress): Party {
        // Only the first legal identity of the node is used, and an X500 name missing from the
        // network map throws IllegalStateException.
        val recipientNode = serviceHub.networkMapCache.getNodeByLegalName(recipientAccount.party)
        return recipientNode?.legalIdentities?.first() ?: throw IllegalStateException("cannot find recipient $recipientAccount")
    }
}
