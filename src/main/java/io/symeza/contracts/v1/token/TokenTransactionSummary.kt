package io.symeza.contracts.v1.token

import io.symeza.contracts.v1.account.AccountAddress
import java.time.Instant
import net.corda.core.contracts.BelongsToContract
import net.corda.core.contracts.Contract
import net.corda.core.contracts.ContractState
import net.corda.core.contracts.requireThat
import net.corda.core.identity.AbstractParty
import net.corda.core.serialization.CordaSerializable
import net.corda.core.transactions.LedgerTransaction

/**
 * The contract of the summary that each token transaction carries: a record of the net amount per
 * account, written once and never spent.
 */
class TokenTransactionSummary : Contract {

    companion object {
        const val CONTRACT_ID = "io.symeza.contracts.v1.token.TokenTransactionSummary"
    }

    /**
     * [command] is the name of the token command the summary describes, e.g. `Issue` or `Move`.
     */
    @BelongsToContract(TokenTransactionSummary::class)
    data class State(
        override val participants: List<AbstractParty>,
        val command: String,
        val description: String,
        val amounts: List<NettedAccountAmount>,
        val transactionTime: Instant
    ) : ContractState

    /**
     * One entry per account address and token, holding that account's net change in the
     * transaction.
     */
    @CordaSerializable
    data class NettedAccountAmount(
        val accountAddress: AccountAddress,
        val amount: BigDecimalAmount<TokenDescriptor>
    )

    /**
     * A summary can never be an input, so each stays as a permanent record. The token rules
     * themselves are left to TokenContract, which runs on the same transaction.
     */
    override fun verify(tx: LedgerTransaction) {
        requireThat {
            "a summary is never consumed" using tx.inputsOfType<State>().isEmpty()
            "a summary comes with a token command" using tx.commandsOfType<TokenContract.Command>().isNotEmpty()
        }
    }
}
