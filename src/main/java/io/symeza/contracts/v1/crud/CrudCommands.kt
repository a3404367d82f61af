package io.symeza.contracts.v1.crud

import net.corda.core.contracts.ContractState
import net.corda.core.contracts.TypeOnlyCommandData
import net.corda.core.contracts.requireThat
import net.corda.core.transactions.LedgerTransaction

/**
 * Commands of the generic create and update flows, shared by the contracts of linear states such
 * as accounts and token types.
 */
sealed class CrudCommands : TypeOnlyCommandData() {
    /**
     * Objects, so `in commands` matches any Create or Update in the transaction.
     */
    object Create : CrudCommands()
    object Update : CrudCommands()
}

/**
 * The rules of a create or update, applied to the states of type [T] only, so that other states
 * and commands in the same transaction are left to their own contracts.
 */
internal inline fun <reified T : ContractState> verifyCrud(tx: LedgerTransaction) {
    // All CrudCommands count, whoever signed them; no signer is checked here.
    val commands = tx.commandsOfType<CrudCommands>().map { it.value }
    val inputs = tx.inputsOfType<T>()
    val outputs = tx.outputsOfType<T>()
    requireThat {
        "a create or update command is present" using commands.isNotEmpty()
        // Create and Update are checked independently. A transaction carrying both needs no inputs
        // and some inputs at once, so it always fails.
        if (CrudCommands.Create in commands) {
            "a create consumes no ${T::class.simpleName}" using inputs.isEmpty()
            "a create produces a ${T::class.simpleName}" using outputs.isNotEmpty()
        }
        // Outputs of T are not checked for an update.
        if (CrudCommands.Update in commands) {
            "an update consumes a ${T::class.simpleName}" using inputs.isNotEmpty()
        }
    }
}
