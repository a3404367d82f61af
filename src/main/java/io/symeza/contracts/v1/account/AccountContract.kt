/*
 * Verifies account transactions with the shared create and update rules for AccountState, then
 * requires each output account's owner name to equal the party in its address; input accounts are
 * not checked against this rule.
 */
package io.symeza.contracts.v1.account

import io.symeza.contracts.v1.crud.verifyCrud
import net.corda.core.contracts.Contract
import net.corda.core.contracts.requireThat
import net.corda.core.transactions.LedgerTransaction

/**
 * Accounts are created and updated through the create and update commands.
 */
class AccountContract : Contract {

    companion object {
        const val CONTRACT_ID = "io.symeza.contracts.v1.account.AccountContract"
    }

    override fun verify(tx: LedgerTransaction) {
        verifyCrud<AccountState>(tx)
        requireThat {
            "an account's owner is the party of its address" using
                    tx.outputsOfType<AccountState>().all { it.owner.name == it.address.party }
        }
    }
}
