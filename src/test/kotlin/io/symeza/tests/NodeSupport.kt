package io.symeza.tests

import io.symeza.contracts.v1.account.AccountAddress
import io.symeza.contracts.v1.account.AccountContract
import io.symeza.contracts.v1.account.AccountState
import io.symeza.contracts.v1.tag.Tag
import io.symeza.workflows.api.CreateTokenTypeRequest
import io.symeza.workflows.api.flows.crud.CrudCreateFlow
import io.symeza.workflows.api.flows.token.flows.CreateTokenTypeFlow
import io.symeza.contracts.v1.token.TokenTypeState
import java.time.Duration
import net.corda.core.flows.FlowLogic
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.utilities.getOrThrow
import net.corda.testing.node.StartedMockNode

/** Runs a flow on the node (the network runs a thread per node) and waits for its result. */
fun <T> StartedMockNode.run(flow: FlowLogic<T>): T = startFlow(flow).getOrThrow(Duration.ofSeconds(90))

/** Retries a check of another node's records until that node has done its part of a flow. */
fun eventually(check: () -> Unit) {
    val end = System.currentTimeMillis() + 20_000
    while (true) try { return check() } catch (e: Throwable) { if (System.currentTimeMillis() > end) throw e; Thread.sleep(100) }
}

val StartedMockNode.party: Party get() = info.legalIdentities.first()

/** Records an account the way the code creates one: an AccountState through CrudCreateFlow. */
fun StartedMockNode.createAccount(accountId: String, notary: Party, vararg tags: Tag): AccountState {
    val account = AccountState(AccountAddress(accountId, party.name), tags.toSet(), owner = party)
    run(CrudCreateFlow(AccountState::class.java, listOf(account), AccountContract.CONTRACT_ID, notary))
    return account
}

fun StartedMockNode.createTokenType(
    symbol: String,
    notary: Party,
    tracked: Boolean = false,
    custodian: CordaX500Name? = null
): TokenTypeState = run(CreateTokenTypeFlow.Sender(
    CreateTokenTypeRequest(symbol, 2, "$symbol token", notary.name, tracked = tracked, custodian = custodian)
)).tx.outputsOfType<TokenTypeState>().single()
