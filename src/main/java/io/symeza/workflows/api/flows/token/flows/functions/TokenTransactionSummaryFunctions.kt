package io.symeza.workflows.api.flows.token.flows.functions

import io.symeza.contracts.v1.account.AccountAddress
import io.symeza.contracts.v1.token.BigDecimalAmount
import io.symeza.contracts.v1.token.TokenContract
import io.symeza.contracts.v1.token.TokenDescriptor
import io.symeza.contracts.v1.token.TokenTransactionSummary
import java.math.BigDecimal
import java.time.Instant
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party
import net.corda.core.transactions.TransactionBuilder

object TokenTransactionSummaryFunctions {

    /**
     * Adds the summary of a token transaction as an output, shared by the given participants and us.
     */
    fun addTokenTransactionSummary(
        builder: TransactionBuilder,
        command: TokenContract.Command,
        ourIdentity: Party,
        description: String,
        participants: List<AbstractParty>,
        netAmounts: List<TokenTransactionSummary.NettedAccountAmount>,
        transactionTime: Instant
    ) {
        val summary = TokenTransactionSummary.State(
            (participants + ourIdentity).distinct(),
            command.javaClass.simpleName,
            description,
            netAmounts,
            transactionTime
        )
        builder.addOutputState(summary, TokenTransactionSummary.CONTRACT_ID)
    }

    /**
     * Nets the amounts per account and token: what leaves an account counts negative, what arrives
     * positive.
     */
    fun generateSummaryList(
        from: List<Pair<AccountAddress, BigDecimalAmount<TokenDescriptor>>>,
        to: List<Pair<AccountAddress, BigDecimalAmount<TokenDescriptor>>>
    ): List<TokenTransactionSummary.NettedAccountAmount> {
        return (from.map { (account, amount) -> Triple(account, amount.amountType, amount.quantity.negate()) } +
                to.map { (account, amount) -> Triple(account, amount.amountType, amount.quantity) })
            .groupBy({ it.first to it.second }, { it.third })
            .map { (accountAndType, quantities) ->
                TokenTransactionSummary.NettedAccountAmount(
                    accountAndType.first,
                    BigDecimalAmount(quantities.fold(BigDecimal.ZERO, BigDecimal::add), accountAndType.second)
                )
            }
    }
}
