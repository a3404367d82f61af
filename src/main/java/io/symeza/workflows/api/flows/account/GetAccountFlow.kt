package io.symeza.workflows.api.flows.account

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.account.AccountState
import net.corda.core.contracts.StateAndRef
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.flows.StartableByService

/**
 * Reads the one unconsumed account with the given id; none or several is an error.
 */
@StartableByRPC
@StartableByService
class GetAccountFlow(private val accountId: String) : FlowLogic<StateAndRef<AccountState>>() {

    @Suspendable
    override fun call(): StateAndRef<AccountState> = serviceHub.getAccount(accountId)
}
