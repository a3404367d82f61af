/*
 * Verifies token transactions by totalling the TokenState inputs and outputs per TokenDescriptor
 * and applying the rules of the leading token command. Issue takes precedence over redeem, and
 * redeem over move. An issue must create tokens from nothing, a redeem may only shrink each total,
 * and any other case is a move that must keep every total exactly. Redeems and moves also need
 * every input owner's key among the signers of that command.
 */
package io.symeza.contracts.v1.token

import java.math.BigDecimal
import net.corda.core.contracts.Contract
import net.corda.core.contracts.TypeOnlyCommandData
import net.corda.core.contracts.requireThat
import net.corda.core.transactions.LedgerTransaction

/**
 * Tokens are issued, moved between accounts, and redeemed. Only the token states and the token
 * commands of a transaction are checked here; the command with the highest priority (issue, then
 * redeem, then move) sets the rules.
 */
class TokenContract : Contract {

    companion object {
        const val CONTRACT_ID = "io.symeza.contracts.v1.token.TokenContract"
    }

    sealed class Command : TypeOnlyCommandData() {
        object Issue : Command()
        class Move : Command()
        object Redeem : Command()
    }

    override fun verify(tx: LedgerTransaction) {
        val commands = tx.commandsOfType<Command>()
        val inputs = tx.inputsOfType<TokenState>()
        val outputs = tx.outputsOfType<TokenState>()
        val inputTotals = totals(inputs)
        // Totals are compared with compareTo, so scale does not matter: 10.0 in and 4.00 plus 6.00
        // out count as equal in a move.
        val outputTotals = totals(outputs)
        requireThat {
            "a token command is present" using commands.isNotEmpty()
            "token amounts are greater than zero" using outputs.all { it.amount.quantity > BigDecimal.ZERO }
            val values = commands.map { it.value }
            when {
                Command.Issue in values -> {
                    "an issue consumes no tokens" using inputs.isEmpty()
                    "an issue produces tokens" using outputs.isNotEmpty()
                }
                // Example: inputs of 10 GBP and outputs of 4 GBP pass, while an output of 1 EUR
                // with no EUR input fails, because a missing input total counts as zero.
                Command.Redeem in values -> {
                    "a redeem consumes tokens" using inputs.isNotEmpty()
                    "a redeem produces no more of a token than it consumes" using outputTotals.all { (token, total) ->
                        total <= (inputTotals[token] ?: BigDecimal.ZERO)
                    }
                    "the owners of the redeemed tokens sign" using signedByOwners(tx, inputs, Command.Redeem)
                }
                else -> {
                    "a move consumes tokens" using inputs.isNotEmpty()
                    "a move produces tokens" using outputs.isNotEmpty()
                    "a move keeps the total of each token" using (inputTotals.keys == outputTotals.keys &&
                            inputTotals.all { (token, total) -> total.compareTo(outputTotals.getValue(token)) == 0 })
                    "the owners of the moved tokens sign" using signedByOwners(tx, inputs, Command.Move())
                }
            }
        }
    }

    /**
     * Groups by descriptor and sums from zero, so 2.5 and 7.5 of GBP give one entry of 10.0; an
     * empty list gives an empty map.
     */
    private fun totals(tokens: List<TokenState>): Map<TokenDescriptor, BigDecimal> {
        return tokens.groupBy { it.amount.amountType }
            .mapValues { (_, group) -> group.fold(BigDecimal.ZERO) { acc, token -> acc + token.amount.quantity } }
    }

    private fun signedByOwners(tx: LedgerTransaction, inputs: List<TokenState>, command: Command): Boolean {
        // TypeOnlyCommandData compares by class, so a fresh Move() matches any Move command, and
        // the signers of all matching commands are pooled.
        val signers = tx.commandsOfType<Command>().filter { it.value == command }.flatMap { it.signers }.toSet()
        return inputs.all { it.owner.owningKey in signers }
    }
}
