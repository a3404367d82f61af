/*
 * Exercises token types, accounts and distribution groups on the mock network that TwoNodeNetwork
 * supplies, reached through a, b and notary. Each test either starts flows with run or calls the
 * service extensions inside a node's transaction. It then checks the outcome in a node's vault or
 * in its distribution records. The update test reads b's vault inside eventually, since the
 * updates reach b through flows. The last test gathers the refusals: duplicate token types and
 * accounts, unknown accounts and unknown groups.
 */
package io.symeza.tests

import io.symeza.contracts.v1.account.AccountAddress
import io.symeza.contracts.v1.account.AccountState
import io.symeza.contracts.v1.tag.Tag
import io.symeza.contracts.v1.token.TokenTypeState
import io.symeza.start.PARTY_A
import io.symeza.start.PARTY_B
import io.symeza.workflows.api.UpdateTokenTypeRequest
import io.symeza.workflows.api.flows.account.SetAccountTagFlow
import io.symeza.workflows.api.flows.account.accountExists
import io.symeza.workflows.api.flows.account.findAccountsWithTag
import io.symeza.workflows.api.flows.account.getAccount
import io.symeza.workflows.api.flows.token.flows.UpdateTokenTypeFlow
import io.symeza.workflows.commons.distribution.dataDistribution
import io.symeza.workflows.commons.distribution.flows.AddMembersToDistributionFlow
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.flows.UnexpectedFlowEndException
import net.corda.core.identity.Party
import net.corda.core.node.services.Vault
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.testing.node.StartedMockNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TokenTypeAndAccountFlowTests : TwoNodeNetwork() {

    /**
     * RelevancyStatus.ALL also returns states the node stores without being a participant, so a
     * custodian's copy is found. The query runs inside the node's transaction, and the list holds
     * only the state data.
     */
    private fun StartedMockNode.tokenTypes(): List<TokenTypeState> = transaction {
        services.vaultService.queryBy<TokenTypeState>(QueryCriteria.VaultQueryCriteria(relevancyStatus = Vault.RelevancyStatus.ALL))
            .states.map { it.state.data }
    }

    @Test
    fun `a token type is recorded by issuer and custodian and gets a distribution group`() {
        // The assertions expect PARTY_B to resolve to b's identity. They also expect the token
        // type to be stored by both nodes, with a distribution group keyed by its linearId on a.
        val tokenType = a.createTokenType("GBP", notary, custodian = PARTY_B)

        assertEquals(b.party, tokenType.custodianParty)
        assertTrue(tokenType in a.tokenTypes())
        assertTrue(tokenType in b.tokenTypes())
        assertTrue(a.transaction { a.services.dataDistribution().exists(tokenType.linearId) })
    }

    @Test
    fun `an update reaches the custodian and the members of the token type's distribution group`() {
        val custodied = a.createTokenType("CHF", notary, custodian = PARTY_B)
        val tokenType = a.createTokenType("USD", notary)
        // USD has no custodian, so adding b to its group is the only route by which b can receive
        // the USD update.
        a.transaction { a.services.dataDistribution().addMember(tokenType.linearId, b.party) }

        a.run(UpdateTokenTypeFlow.Sender(UpdateTokenTypeRequest("CHF:$PARTY_A", "CHF", 2, "franc, v2", notary.name, custodian = PARTY_B)))
        a.run(UpdateTokenTypeFlow.Sender(UpdateTokenTypeRequest("USD", "USD", 3, "dollar, v2", notary.name)))

        // Both updates must appear on b, matched by linearId: CHF through custodianship and USD
        // through group membership. Checking exponent 3 shows that fields other than the
        // description travel with the update too.
        eventually {
            assertEquals("franc, v2", b.tokenTypes().single { it.linearId == custodied.linearId }.description)
            val received = b.tokenTypes().single { it.linearId == tokenType.linearId }
            assertEquals("dollar, v2", received.description)
            assertEquals(3, received.exponent)
        }
    }

    @Test
    fun `accounts are found by id and tag, and their tags are replaced per category`() {
        a.createAccount("acc-1", notary, Tag("region", "EU"), Tag("tier", "gold"))

        a.transaction {
            assertTrue(a.services.accountExists(AccountAddress("acc-1", PARTY_A)))
            // The address pairs the account id with a party, so the same id under PARTY_B does not
            // exist on a.
            assertFalse(a.services.accountExists(AccountAddress("acc-1", PARTY_B)))
            assertEquals("acc-1", a.services.findAccountsWithTag(Tag("region", "EU")).single().address.accountId)
        }

        // The tags go from {region EU, tier gold} to {region US, tier gold}. Only the tag whose
        // category matches is replaced, and the other category is kept.
        a.run(SetAccountTagFlow("acc-1", listOf(Tag("region", "US")), notary))

        a.transaction {
            val account: AccountState = a.services.getAccount("acc-1").state.data
            assertEquals(setOf(Tag("region", "US"), Tag("tier", "gold")), account.tags)
            assertTrue(a.services.findAccountsWithTag(Tag("region", "EU")).isEmpty())
            assertEquals(account, a.services.findAccountsWithTag(Tag("region", "US")).single())
        }
    }

    @Test
    fun `group members add others to the groups they belong to, and only to those`() {
        val group = UniqueIdentifier()
        val otherGroup = UniqueIdentifier()
        a.transaction {
            a.services.dataDistribution().create(group, "group")
            a.services.dataDistribution().create(otherGroup, "other group")
            // addMembers returns only the parties it newly added. This is {b} here, and the empty
            // set on the repeat call just below, because b is already a member.
            assertEquals(setOf(b.party), a.services.dataDistribution().addMembers(group, setOf(b.party)))
            assertEquals(emptySet<Party>(), a.services.dataDistribution().addMembers(group, setOf(b.party)))
        }

        // b is a member of group, so a accepts the request to add notary and the flow returns
        // true. For otherGroup, where b is not a member, a refuses and b's flow fails with
        // UnexpectedFlowEndException.
        assertTrue(b.run(AddMembersToDistributionFlow(a.party, setOf(group to notary))))
        assertThrows<UnexpectedFlowEndException> {
            b.run(AddMembersToDistributionFlow(a.party, setOf(otherGroup to b.party)))
        }

        a.transaction {
            assertEquals(setOf(b.party, notary), a.services.dataDistribution().getMembers(group))
            assertFalse(a.services.dataDistribution().hasMember(otherGroup, b.party))
        }
    }

    @Test
    fun `removing members deletes their records and skips pairs that are not members`() {
        val group = UniqueIdentifier()
        a.transaction {
            a.services.dataDistribution().create(group, "group")
            a.services.dataDistribution().addMembers(group, setOf(b.party, notary))
            // The pair group to a.party is not a member and is skipped without an error. Only
            // notary is removed, which leaves {b}.
            a.services.dataDistribution().removeMembers(group to notary, group to a.party)
        }
        a.transaction { assertEquals(setOf(b.party), a.services.dataDistribution().getMembers(group)) }
    }

    @Test
    fun `duplicates and unknown accounts are refused`() {
        a.createTokenType("EUR", notary)
        // Only RuntimeException is asserted, so any subtype thrown for the duplicate passes.
        assertThrows<RuntimeException> { a.createTokenType("EUR", notary) }
        a.createAccount("acc-2", notary)
        assertThrows<RuntimeException> { a.createAccount("acc-2", notary) }

        assertThrows<IllegalArgumentException> { a.run(SetAccountTagFlow("no-such-account", listOf(Tag("x", "y")), notary)) }
        val group = UniqueIdentifier()
        a.transaction {
            a.services.dataDistribution().create(group, "group")
            // Re-creating an existing group id throws IllegalStateException. getMembers on a group
            // that was never created also throws, rather than returning an empty set.
            assertThrows<IllegalStateException> { a.services.dataDistribution().create(group, "again") }
            assertThrows<IllegalStateException> { a.services.dataDistribution().getMembers(UniqueIdentifier()) }
        }
    }
}
