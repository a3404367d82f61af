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
import io.symeza.start.PARTY_A
import io.symeza.start.PARTY_B
import io.symeza.start.startNetwork
import net.corda.testing.node.MockNetwork
import net.corda.testing.node.StartedMockNode
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance

/** One network per test class: a notary and the nodes a (PartyA) and b (PartyB). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class TwoNodeNetwork {
    protected lateinit var network: MockNetwork
    protected lateinit var a: StartedMockNode
    protected lateinit var b: StartedMockNode
    protected lateinit var notary: Party

    @BeforeAll
    fun start() {
        network = startNetwork()
        a = network.createPartyNode(PARTY_A)
        b = network.createPartyNode(PARTY_B)
        notary = network.defaultNotaryIdentity
    }

    @AfterAll
    fun stop() = network.stopNodes()
}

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
