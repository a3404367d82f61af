/*
 * Fetches an account by id, merges the given tags into it by category, and submits the old state
 * and the updated copy through CrudUpdateFlow under the account contract.
 */
package io.symeza.workflows.api.flows.account

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.account.AccountContract
import io.symeza.contracts.v1.tag.Tag
import io.symeza.workflows.api.flows.crud.CrudUpdateFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService
import net.corda.core.identity.Party
import net.corda.core.transactions.SignedTransaction

@StartableByRPC
@StartableByService
class SetAccountTagFlow (
        private val accountId: String,
        private val tags: List<Tag>,
        private val notary: Party
) : FlowLogic<SignedTransaction>() {

    @Suspendable
    override fun call(): SignedTransaction {
        val accountStateRef = subFlow(GetAccountFlow(accountId))
        val account = accountStateRef.state.data
        // Keying by category means a supplied tag replaces the existing one with the same
        // category, while other existing tags are kept. For example, existing {A:x, B:y} plus
        // supplied [B:z, C:w] gives {A:x, B:z, C:w}. If the supplied list repeats a category, the
        // later entry wins.
        val newAliases = account.tags.associateBy { it.category }.toMutableMap().also { madeAliasesMap ->
            tags.forEach { madeAliasesMap[it.category] = it }
        }.values.toSet()
        val updatedAccount = account.copy(tags = newAliases)

        return subFlow(CrudUpdateFlow(
                listOf(accountStateRef),
                listOf(updatedAccount),
                AccountContract.CONTRACT_ID,
                notary
        ))
    }
}
