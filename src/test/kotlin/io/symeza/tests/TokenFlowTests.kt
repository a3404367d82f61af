package io.symeza.tests

import io.symeza.contracts.v1.account.AccountAddress
import io.symeza.contracts.v1.tag.Tag
import io.symeza.contracts.v1.token.BigDecimalAmount
import io.symeza.contracts.v1.token.TokenDescriptor
import io.symeza.contracts.v1.token.TokenState
import io.symeza.contracts.v1.token.TokenTransactionSummary
import io.symeza.contracts.v1.token.TokenTypeState
import io.symeza.start.PARTY_B
import io.symeza.workflows.api.UpdateTokenTypeRequest
import io.symeza.workflows.api.flows.account.Balances
import io.symeza.workflows.api.flows.account.SetAccountTagFlow
import io.symeza.workflows.api.flows.account.getAllBalances
import io.symeza.workflows.api.flows.account.getAllBalancesForTag
import io.symeza.workflows.api.flows.token.flows.IssueTokensFlow
import io.symeza.workflows.api.flows.token.flows.IssueTokensFlowRequest
import io.symeza.workflows.api.flows.token.flows.MultiAccountTokenRedeemFlow
import io.symeza.workflows.api.flows.token.flows.MultiAccountTokenTransferFlow
import io.symeza.workflows.api.flows.token.flows.UpdateIssuerTokenRegistryReceiverFlow
import io.symeza.workflows.api.flows.token.flows.UpdateTokenTypeFlow
import io.symeza.workflows.commons.distribution.dataDistribution
import java.math.BigDecimal
import java.time.Instant
import net.corda.core.contracts.LinearPointer
import net.corda.core.node.services.queryBy
import net.corda.core.transactions.SignedTransaction
import net.corda.testing.node.StartedMockNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * One account and an amount of a token type. The same shape describes a spending leg, a receiving
 * leg and a line of a transaction summary.
 */
private typealias Leg = Pair<AccountAddress, BigDecimalAmount<TokenDescriptor>>

class TokenFlowTests : TwoNodeNetwork() {

    private fun amount(q: String, type: TokenTypeState) = BigDecimalAmount(BigDecimal(q), type.descriptor)
    private fun both(q: String) = Balances(BigDecimal(q), BigDecimal(q))
    private fun StartedMockNode.address(account: String) = AccountAddress(account, party.name)
    private fun StartedMockNode.leg(account: String, q: String, type: TokenTypeState): Leg = address(account) to amount(q, type)

    // The holder is the receiving node's party and the issuer is taken from the type, so one
    // helper builds tokens for accounts on either node.
    private fun StartedMockNode.token(account: String, q: String, type: TokenTypeState) = TokenState(
        account, amount(q, type), LinearPointer(type.linearId, TokenTypeState::class.java), type.issuer, party, Instant.now()
    )

    // Any exception type passes. Only the message has to contain the text, and the actual message
    // is shown when it does not.
    private fun fails(message: String, block: () -> Unit) {
        val error = assertThrows<Exception>(block)
        assertTrue(error.message!!.contains(message), error.message)
    }

    // Always started on node a, so a is the issuer even of tokens for b's accounts.
    private fun issue(vararg tokens: TokenState) =
        a.run(IssueTokensFlow.Sender(IssueTokensFlowRequest(tokens.toList(), notary, "issue")))

    private fun StartedMockNode.transfer(from: List<Leg>, to: List<Leg>) =
        run(MultiAccountTokenTransferFlow(MultiAccountTokenTransferFlow.Request(from, to, "move", Instant.now(), notary)))

    private fun StartedMockNode.redeem(vararg from: Leg) =
        run(MultiAccountTokenRedeemFlow.Sender(MultiAccountTokenRedeemFlow.Request(from.toList(), notary = notary)))

    private fun StartedMockNode.balances(account: String) = transaction { services.getAllBalances(account) }

    /** The registry rows written for a transaction, each as "symbol account amount", sorted. */
    private fun StartedMockNode.registry(stx: SignedTransaction): List<String> = transaction {
        // Only the rows of this transaction id are read. Other tests write rows for their own
        // transactions.
        services.jdbcSession().prepareStatement(
            "SELECT SYMBOL, ACCOUNT_ADDRESS, AMOUNT FROM DASL_TOKEN_REGISTRY_EVENT WHERE TXID = ?"
        ).use { statement ->
            statement.setString(1, stx.id.toString())
            // setScale(2) lets amounts compare with strings such as "5.00", and it throws if an
            // amount has more decimals. The rows are sorted, so expected lists must be written in
            // that sorted order.
            statement.executeQuery().use { rows ->
                generateSequence { if (rows.next()) "${rows.getString(1)} ${rows.getString(2)} ${rows.getBigDecimal(3).setScale(2)}" else null }
                    .toList().sorted()
            }
        }
    }

    // q must already have two decimals to match the registry format, with a minus sign for a
    // spending account.
    private fun StartedMockNode.row(type: TokenTypeState, account: String, q: String) = "${type.symbol} ${address(account)} $q"

    @Test
    fun `issue records the tokens and the summary with each holder and the registry with the issuer`() {
        val gbp = a.createTokenType("GBP", notary, tracked = true)
        a.createAccount("issue-a", notary)
        b.createAccount("issue-b", notary)
        // Node b stores its tokens after a's flow returns, which is why b's balances are checked
        // under eventually.
        val stx = issue(a.token("issue-a", "10.00", gbp), b.token("issue-b", "5.00", gbp))

        assertEquals(mapOf(gbp.descriptor to both("10.00")), a.balances("issue-a"))
        eventually { assertEquals(mapOf(gbp.descriptor to both("5.00")), b.balances("issue-b")) }
        // The vault can hold summaries of earlier transactions, so the summary is picked by this
        // transaction's id.
        val summary = b.transaction { b.services.vaultService.queryBy<TokenTransactionSummary.State>() }
            .states.single { it.ref.txhash == stx.id }.state.data
        assertEquals("Issue", summary.command)
        assertEquals(listOf(a.leg("issue-a", "10.00", gbp), b.leg("issue-b", "5.00", gbp)),
            summary.amounts.map { it.accountAddress to it.amount })
        // The issuer records rows for every holder, including b's account, because the type is
        // tracked.
        assertEquals(listOf(a.row(gbp, "issue-a", "10.00"), b.row(gbp, "issue-b", "5.00")), a.registry(stx))
    }

    @Test
    fun `transfer moves tokens between accounts on two nodes, returns the change and adds the holder to the group`() {
        val usd = a.createTokenType("USD", notary, tracked = true)
        listOf("move-a1", "move-a2").forEach { a.createAccount(it, notary) }
        listOf("move-b1", "move-b2").forEach { b.createAccount(it, notary) }
        // move-a1 holds two tokens, 4 + 7 = 11. Spending 10 uses both and returns 1.00 as change.
        // move-a2 spends its whole 5.00.
        issue(a.token("move-a1", "4.00", usd), a.token("move-a1", "7.00", usd), a.token("move-a2", "5.00", usd))

        a.transfer(listOf(a.leg("move-a1", "10.00", usd), a.leg("move-a2", "5.00", usd)),
            listOf(b.leg("move-b1", "12.00", usd), b.leg("move-b2", "3.00", usd)))

        assertEquals(mapOf(usd.descriptor to both("1.00")), a.balances("move-a1"))
        // A fully spent type disappears from the map instead of showing a zero balance.
        assertEquals(emptyMap<TokenDescriptor, Balances>(), a.balances("move-a2"))
        eventually { assertEquals(listOf(both("12.00"), both("3.00")), listOf("move-b1", "move-b2").map { b.balances(it)[usd.descriptor] }) }
        // b is added to the USD distribution group because it now holds USD.
        assertTrue(a.transaction { a.services.dataDistribution().hasMember(usd.linearId, b.party) })
    }

    @Test
    fun `moves of tracked types reach the issuer's registry once from either node, an untracked type writes none`() {
        val chf = a.createTokenType("CHF", notary, tracked = true)
        val dkk = a.createTokenType("DKK", notary, tracked = true)
        val jpy = a.createTokenType("JPY", notary)
        a.createAccount("reg-a", notary)
        b.createAccount("reg-b", notary)
        // JPY is untracked, so neither this issue nor the move below writes registry rows.
        assertEquals(emptyList<String>(), a.registry(issue(b.token("reg-b", "8.00", jpy))))
        // a holder by issue moves some back to the issuer and keeps the change
        assertEquals(emptyList<String>(), a.registry(b.transfer(listOf(b.leg("reg-b", "3.00", jpy)), listOf(a.leg("reg-a", "3.00", jpy)))))
        issue(a.token("reg-a", "5.00", chf), a.token("reg-a", "5.00", dkk))

        val out = a.transfer(listOf(a.leg("reg-a", "5.00", chf), a.leg("reg-a", "5.00", dkk)),
            listOf(b.leg("reg-b", "5.00", chf), b.leg("reg-b", "5.00", dkk)))
        // Spending accounts show as negative rows and receiving accounts as positive rows, one
        // pair per symbol.
        assertEquals(listOf(a.row(chf, "reg-a", "-5.00"), b.row(chf, "reg-b", "5.00"), a.row(dkk, "reg-a", "-5.00"),
            b.row(dkk, "reg-b", "5.00")), a.registry(out))
        eventually { assertEquals(both("5.00"), b.balances("reg-b")[dkk.descriptor]) }

        val back = b.transfer(listOf(b.leg("reg-b", "2.00", chf), b.leg("reg-b", "1.00", dkk)),
            listOf(a.leg("reg-a", "2.00", chf), a.leg("reg-a", "1.00", dkk)))
        // the sender returns once the issuer has the transaction: wait for the issuer's receivers to end
        eventually { assertEquals(0, a.findStateMachines(UpdateIssuerTokenRegistryReceiverFlow.Receiver::class.java).size) }
        assertEquals(listOf(a.row(chf, "reg-a", "2.00"), b.row(chf, "reg-b", "-2.00"), a.row(dkk, "reg-a", "1.00"),
            b.row(dkk, "reg-b", "-1.00")), a.registry(back))
        // b started this transfer but is not the issuer, so its own registry holds no rows for it.
        assertEquals(emptyList<String>(), b.registry(back))
    }

    @Test
    fun `redeem spends tokens from several accounts and returns the change`() {
        val eur = a.createTokenType("EUR", notary)
        a.createAccount("redeem-1", notary)
        a.createAccount("redeem-2", notary)
        issue(a.token("redeem-1", "10.00", eur), a.token("redeem-2", "3.00", eur))

        // 10 − 4 leaves 6.00 of change on redeem-1. redeem-2 spends all 3.00.
        val stx = a.redeem(a.leg("redeem-1", "4.00", eur), a.leg("redeem-2", "3.00", eur))

        assertEquals(mapOf(eur.descriptor to both("6.00")), a.balances("redeem-1"))
        assertEquals(emptyMap<TokenDescriptor, Balances>(), a.balances("redeem-2"))
        val summary = stx.tx.outputsOfType<TokenTransactionSummary.State>().single()
        assertEquals("Redeem", summary.command)
        // A redeem records every leg as a negative amount.
        assertEquals(listOf(a.leg("redeem-1", "-4.00", eur), a.leg("redeem-2", "-3.00", eur)), summary.amounts.map { it.accountAddress to it.amount })
    }

    @Test
    fun `balances sum an account's tokens per type, and the accounts of a tag together`() {
        val aud = a.createTokenType("AUD", notary)
        val cad = a.createTokenType("CAD", notary)
        val desk = Tag("desk", "balances")
        a.createAccount("bal-1", notary, desk)
        a.createAccount("bal-2", notary, desk)
        // For bal-1, AUD is 1.50 + 2.50 = 4.00. For the desk tag, AUD is 4.00 + 6.00 = 10.00.
        issue(a.token("bal-1", "1.50", aud), a.token("bal-1", "2.50", aud), a.token("bal-1", "7.00", cad), a.token("bal-2", "6.00", aud))

        // these run getBalances and getBalancesForTag for available and for total
        assertEquals(mapOf(aud.descriptor to both("4.00"), cad.descriptor to both("7.00")), a.balances("bal-1"))
        assertEquals(mapOf(aud.descriptor to both("10.00"), cad.descriptor to both("7.00")),
            a.transaction { a.services.getAllBalancesForTag(desk) })

        // a token on hold counts in the total only
        a.transaction { a.services.jdbcSession().prepareStatement(
            "UPDATE DASL_TOKEN SET ENCUMBRANCE_ID = 'hold' WHERE ACCOUNT_ID = 'bal-1' AND AMOUNT = 2.5").use { it.executeUpdate() } }
        // Only the 2.50 token is on hold. bal-1 then has 1.50 available of 4.00. The tag has 1.50
        // + 6.00 = 7.50 available of 10.00.
        assertEquals(Balances(BigDecimal("1.50"), BigDecimal("4.00")), a.balances("bal-1")[aud.descriptor])
        assertEquals(Balances(BigDecimal("7.50"), BigDecimal("10.00")), a.transaction { a.services.getAllBalancesForTag(desk) }[aud.descriptor])
    }

    @Test
    fun `an update of the token type leaves the balances of issuer and custodian as they were`() {
        val hkd = a.createTokenType("HKD", notary, custodian = PARTY_B)
        a.createAccount("ver-a", notary)
        b.createAccount("ver-b", notary)
        issue(a.token("ver-a", "100.00", hkd), b.token("ver-b", "20.00", hkd))

        // The request addresses the type by its descriptor uri and names b as custodian again.
        a.run(UpdateTokenTypeFlow.Sender(UpdateTokenTypeRequest(hkd.descriptor.uri, "HKD", 2, "HKD, v2", notary.name, custodian = PARTY_B)))

        assertEquals(mapOf(hkd.descriptor to both("100.00")), a.balances("ver-a"))
        // b receives the update later, as custodian.
        eventually {
            val types = b.transaction { b.services.vaultService.queryBy<TokenTypeState>() }.states.map { it.state.data }
            assertEquals("HKD, v2", types.single { it.linearId == hkd.linearId }.description)
        }
        assertEquals(mapOf(hkd.descriptor to both("20.00")), b.balances("ver-b"))
    }

    @Test
    fun `a tag balance counts the accounts that have the tag now, each once`() {
        val sgd = a.createTokenType("SGD", notary)
        val eu = Tag("region", "EU-versions")
        a.createAccount("tag-1", notary, eu, Tag("desk", "fx"))
        a.createAccount("tag-2", notary, eu)
        issue(a.token("tag-1", "75.00", sgd), a.token("tag-2", "7.50", sgd))

        // Tags are replaced per category. tag-1 keeps region EU and only changes desk, while tag-2
        // leaves EU for APAC. That leaves 75.00 under EU, counted once even though tag-1 has two
        // tags.
        a.run(SetAccountTagFlow("tag-1", listOf(Tag("desk", "rates")), notary))
        a.run(SetAccountTagFlow("tag-2", listOf(Tag("region", "APAC-versions")), notary))

        assertEquals(mapOf(sgd.descriptor to both("75.00")), a.transaction { a.services.getAllBalancesForTag(eu) })
    }

    @Test
    fun `requests that are empty, not positive or do not net are refused`() {
        val nzd = a.createTokenType("NZD", notary)
        a.createAccount("rule-a", notary)
        b.createAccount("rule-b", notary)
        issue(a.token("rule-a", "10.00", nzd))

        // 10.00 out against 9.00 in does not net to zero.
        fails("totals did not equal zero") { a.transfer(listOf(a.leg("rule-a", "10.00", nzd)), listOf(b.leg("rule-b", "9.00", nzd))) }
        fails("that amounts are greater than zero") {
            a.transfer(listOf(a.leg("rule-a", "0.00", nzd)), listOf(b.leg("rule-b", "0.00", nzd)))
        }
        fails("that there are balances to transfer") { a.redeem() }
        // None of the refused requests changed the balance.
        assertEquals(mapOf(nzd.descriptor to both("10.00")), a.balances("rule-a"))
    }

    @Test
    fun `spending more than an account holds fails`() {
        val sek = a.createTokenType("SEK", notary)
        a.createAccount("short-a", notary)
        b.createAccount("short-b", notary)
        issue(a.token("short-a", "6.00", sek), a.token("short-a", "4.00", sek))

        // 10.01 is one cent more than 6.00 + 4.00.
        fails("insufficient balance") { a.transfer(listOf(a.leg("short-a", "10.01", sek)), listOf(b.leg("short-b", "10.01", sek))) }
        fails("insufficient balance") { a.redeem(a.leg("short-a", "11.00", sek)) }
        assertEquals(mapOf(sek.descriptor to both("10.00")), a.balances("short-a"))
    }

    @Test
    fun `unknown accounts are refused by the issuer, the sender and the recipient, and nothing stays locked`() {
        val nok = a.createTokenType("NOK", notary)
        a.createAccount("known-a", notary)
        issue(a.token("known-a", "5.00", nok))

        // The issuer refuses an unknown account of its own, and b refuses one of b's.
        fails("did not locate [nobody-a]") { issue(a.token("nobody-a", "1.00", nok)) }
        fails("did not locate [nobody-b]") { issue(b.token("nobody-b", "1.00", nok)) }
        // The sender's account is checked first. The next line gets past it and fails on the
        // recipient's account.
        fails("did not locate [nobody-a]") { a.transfer(listOf(a.leg("nobody-a", "1.00", nok)), listOf(b.leg("nobody-b", "1.00", nok))) }
        fails("did not locate [nobody-b]") { a.transfer(listOf(a.leg("known-a", "1.00", nok)), listOf(b.leg("nobody-b", "1.00", nok))) }
        // the refused transfer had soft-locked these tokens; its end released them
        a.redeem(a.leg("known-a", "5.00", nok))
        assertEquals(emptyMap<TokenDescriptor, Balances>(), a.balances("known-a"))
    }
}
