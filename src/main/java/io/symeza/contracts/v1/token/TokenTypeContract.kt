package io.symeza.contracts.v1.token

import io.symeza.contracts.v1.crud.verifyCrud
import net.corda.core.contracts.Contract
import net.corda.core.transactions.LedgerTransaction

/**
 * Token types are created and updated through the create and update commands.
 */
class TokenTypeContract : Contract {

    companion object {
        const val CONTRACT_ID = "io.symeza.contracts.v1.token.TokenTypeContract"
    }

    /**
     * Token types get only the shared create and update rules.
     */
    override fun verify(tx: LedgerTransaction) {
        verifyCrud<TokenTypeState>(tx)
    }
}
