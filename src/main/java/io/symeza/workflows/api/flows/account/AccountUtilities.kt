/*
 * Extension functions on ServiceHub that look up account states and compute token balances for one
 * account, for the accounts carrying a tag, or across all accounts. Account lookups use vault
 * queries on the persisted account schema; the tag lookups first run raw SQL on DASL_ACCOUNT_ALIAS
 * to get the state references to load. Balance lookups build SQL joined with VAULT_STATES, run it
 * inside transaction, turn each row into an amount with processBalanceRecord and block until the
 * rows are read. The combined balance functions run the query twice, once leaving encumbered
 * tokens out and once keeping them, then merge the two lists per token through
 * pivotAvailableAndTotalBalances and Balances.plus.
 */
package io.symeza.workflows.api.flows.account

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.account.AccountAddress
import io.symeza.contracts.v1.account.AccountContract
import io.symeza.contracts.v1.account.AccountSchemaV1
import io.symeza.contracts.v1.account.AccountState
import io.symeza.contracts.v1.tag.Tag
import io.symeza.contracts.v1.token.BigDecimalAmount
import io.symeza.contracts.v1.token.TokenDescriptor
import io.symeza.workflows.commons.database.executeCaseInsensitiveQuery
import io.symeza.workflows.commons.utils.transaction
import java.sql.ResultSet
import net.corda.core.contracts.StateAndRef
import net.corda.core.contracts.StateRef
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.node.ServiceHub
import net.corda.core.node.services.Vault
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.PageSpecification
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.node.services.vault.Sort
import net.corda.core.node.services.vault.builder
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rx.Observable

/**
 * Shared by the balance functions below to log failed queries before the error reaches the caller.
 */
private val log: Logger = LoggerFactory.getLogger(AccountContract::class.java)

/**
 * Succeeds silently when every given account id has a matching account state in the vault, and
 * otherwise throws IllegalArgumentException.
 */
@Suspendable
fun ServiceHub.verifyAccountsExist(accounts: List<AccountAddress>) {
    if (accounts.isEmpty()) {
        return
    }
    // Duplicates are removed so that the size comparison below counts each id once, e.g. [A, A, B]
    // becomes [A, B] and needs two found accounts.
    val accountIds = accounts.map { it.accountId }.distinct()
    val foundAccounts = this.vaultService.queryBy<AccountState>(
        QueryCriteria.VaultCustomQueryCriteria(
            builder {
                // One vault query with an IN clause checks all ids at once instead of querying per
                // account.
                AccountSchemaV1.PersistentAccount::accountId.`in`(accountIds)
            }
        )
    ).states.map { it.state.data.address.accountId }
    if (foundAccounts.size != accountIds.size) {
        // The message lists the requested ids that no returned state carried, e.g. requesting {A,
        // B} when only A is found reports [B].
        throw IllegalArgumentException("did not locate ${accountIds.subtract(foundAccounts)}")
    }
}

/**
 * Queries DASL_ACCOUNT_ALIAS to determine if an account exists.
 */
fun ServiceHub.accountExists(account: AccountAddress): Boolean {
    // The address is matched against alias rows of category 'DGL.ID' by its toString form, and
    // each single quote is doubled so that it stays inside the SQL string literal.
    val stmt = "SELECT COUNT(*) as AC_COUNT FROM DASL_ACCOUNT_ALIAS WHERE CATEGORY = 'DGL.ID' AND VALUE='" +
            account.toString().replace("'", "''") + "\'"
    return transaction {
       // COUNT(*) returns exactly one row even with no matches, so toList gives a one-element list
       // and first().first() reads that count.
       val accountCount = this.jdbcSession().executeCaseInsensitiveQuery(stmt)
            .map { result -> result.getLong("AC_COUNT") }
            .toList()
            .toBlocking().first().first()
        accountCount >= 1
    }
}

/**
 * Adds the available amounts together and the total amounts together;
 * pivotAvailableAndTotalBalances relies on this to fold a token's available entry and total entry
 * into one Balances.
 */
fun Balances.plus(rhs: Balances) : Balances {
    return Balances(this.available.add(rhs.available), this.total.add(rhs.total))
}

/**
 * Returns a map of ALL balances for the specific account.  The KEY is the TokenDescriptor.  The value holds the
 * results of the available balance query (hold amounts subtracted) and of the total balance query.
 */
fun ServiceHub.getAllBalances(accountId: String) : Map<TokenDescriptor, Balances> {
    // Each available amount is wrapped as a Balances with only its available side set, so that
    // merging with the total entry fills the other side.
    val available = getBalances(accountId, true).map { it.amountType to Balances(available = it.quantity) }
    val total = getBalances(accountId, false).map { it.amountType to Balances(total = it.quantity) }
    return pivotAvailableAndTotalBalances(available, total)
}

// Merges the entries of both lists into one Balances per token.
private fun pivotAvailableAndTotalBalances(available: List<Pair<TokenDescriptor, Balances>>, total: List<Pair<TokenDescriptor, Balances>>) : Map<TokenDescriptor, Balances> {
    // groupingBy keys the pairs by token, and reduce starts from the first pair of each group and
    // adds every later one to it. A token that appears in only one list keeps its single entry as
    // it is. For example, USD with 10 available and 15 in total yields one Balances combining 10
    // and 15, and mapValues then drops the repeated key from the pair.
    return (available + total).groupingBy { it.first }.reduce { key, accumulator, element -> key to accumulator.second.plus(element.second) }.mapValues { it.value.second }
}

/**
 * Returns the balances of an account.  With availableOnly, encumbered tokens are left out.
 */
fun ServiceHub.getBalances(accountId: String, availableOnly: Boolean = true) : Set<BigDecimalAmount<TokenDescriptor>>
{
    // When availableOnly is false the filter is empty, so encumbered tokens are counted as well.
    val encumbranceFilter = createEncumbranceFilter(availableOnly)
    return try {
        // Token rows are summed per symbol, issuer and exponent. The inner join keeps only tokens
        // whose vault row has STATE_STATUS 0, and that status is also a grouping column. The LEFT
        // JOIN supplies the exponent and issuer from DASL_TOKEN_TYPE.
        val stmt = """
SELECT SUM(TOKEN.AMOUNT) as TOTAL, TOKEN.SYMBOL AS SYMBOL, STATE_STATUS, TOKEN_TYPE.ISSUER AS ISSUER, TOKEN_TYPE.EXPONENT AS EXPONENT
FROM DASL_TOKEN as TOKEN
  JOIN VAULT_STATES AS STATES
    ON TOKEN.TRANSACTION_ID = STATES.TRANSACTION_ID
      AND TOKEN.OUTPUT_INDEX = STATES.OUTPUT_INDEX
      AND STATES.STATE_STATUS = 0
       """ +
        encumbranceFilter +
        """
  LEFT JOIN DASL_TOKEN_TYPE AS TOKEN_TYPE
      ON TOKEN.SYMBOL = TOKEN_TYPE.SYMBOL
        AND TOKEN.ISSUER = TOKEN_TYPE.ISSUER
WHERE TOKEN.ACCOUNT_ID = '${accountId.replace("'", "''")}'
GROUP BY TOKEN.SYMBOL, STATES.STATE_STATUS, TOKEN_TYPE.ISSUER, TOKEN_TYPE.EXPONENT
 """

        transaction {
            // Any error raised while streaming the rows is logged and replaced with a
            // RuntimeException that wraps it. toBlocking().toIterable() then rethrows that
            // exception while toSet reads the rows.
            this.jdbcSession().executeCaseInsensitiveQuery(stmt)
                .map { processBalanceRecord(it) }
                .onErrorResumeNext { err ->
                    log.error("balance query for $accountId failed", err)
                    Observable.error(RuntimeException("failed to get balance from query", err))
                }
                .toBlocking()
                .toIterable()
                .toSet()
        }
    } catch (err: Throwable) {
        // Errors from building the statement or from the transaction block reach this catch as
        // well; they are logged and rethrown unchanged.
        log.error("balance query for $accountId failed", err)
        throw err
    }
}

fun ServiceHub.findAccountsWithTag(tag: Tag, paging: PageSpecification = PageSpecification()): Set<AccountState> {
    // Selects the state references of all alias rows whose category and value equal the tag.
    val stmt = """
        SELECT TRANSACTION_ID, OUTPUT_INDEX
        FROM DASL_ACCOUNT_ALIAS
        WHERE CATEGORY = '${tag.category.replace("'", "''")}'
        AND VALUE = '${tag.value.replace("'", "''")}'
        """
    return transaction {
        this.jdbcSession().executeCaseInsensitiveQuery(stmt)
            .map {
                // The two columns of each alias row are rebuilt into the StateRef of the account
                // state it belongs to.
                StateRef(SecureHash.parse(it.getString("TRANSACTION_ID")), it.getInt("OUTPUT_INDEX"))
            }
            .toList()
            .toBlocking().first().let {
                // The vault query loads only the references found above; paging applies to this
                // query, not to the SQL lookup.
                this.vaultService
                    .queryBy(
                        AccountState::class.java,
                        QueryCriteria.VaultQueryCriteria(stateRefs = it),
                        paging
                    ).states.map {
                        it.state.data
                    }.toSet()
            }
    }
}

fun ServiceHub.findAccountsWithPartyAndTag(party: Party, tag: Tag, paging: PageSpecification = PageSpecification()): Set<StateAndRef<AccountState>> {
    // Same alias lookup as findAccountsWithTag, but the results are kept as StateAndRef and
    // further narrowed by owning party.
    val stmt = """
        SELECT TRANSACTION_ID, OUTPUT_INDEX
        FROM DASL_ACCOUNT_ALIAS
        WHERE CATEGORY = '${tag.category.replace("'", "''")}'
        AND VALUE = '${tag.value.replace("'", "''")}'
        """
    return transaction {
        this.jdbcSession().executeCaseInsensitiveQuery(stmt)
            .map {
                StateRef(SecureHash.parse(it.getString("TRANSACTION_ID")), it.getInt("OUTPUT_INDEX"))
            }
            .toList()
            .toBlocking().first().let {
                // The party is compared by the string form of its X500 name, which is how the
                // account schema stores it.
                val partyCriteria = QueryCriteria.VaultCustomQueryCriteria(builder { AccountSchemaV1.PersistentAccount::party.equal(party.name.toString()) })
                val relevancyAndStatusCriteria = QueryCriteria.VaultQueryCriteria(
                    status = Vault.StateStatus.UNCONSUMED, relevancyStatus = Vault.RelevancyStatus.ALL
                )
                val refCriteria = QueryCriteria.VaultQueryCriteria(stateRefs = it)
                // All three conditions must hold: the party matches, the state is unconsumed with
                // any relevancy, and its reference came from the alias lookup.
                val queryCriteria = QueryCriteria.AndComposition(QueryCriteria.AndComposition(partyCriteria, relevancyAndStatusCriteria), refCriteria)

                this.vaultService.queryBy(AccountState::class.java, queryCriteria, paging).states.toSet()
            }
    }
}

/**
 * Resolves an account id to its single account state, throwing IllegalArgumentException when none
 * or more than one state matches.
 */
fun ServiceHub.getAccount(accountId: String) : StateAndRef<AccountState>
{
    val result = this.vaultService.queryBy<AccountState>(
        QueryCriteria.VaultCustomQueryCriteria(
            builder {
                AccountSchemaV1.PersistentAccount::accountId.equal(accountId)
            }
        )
    )
    if ( result.states.isEmpty() ) {
        throw IllegalArgumentException("cannot find account $accountId")
    }
    if ( result.states.size > 1 ) {
        throw IllegalArgumentException("multiple accounts for $accountId!!")
    }
    return result.states.first()
}

fun ServiceHub.findAccountsForParties(parties: List<Party>, paging: PageSpecification) : Set<StateAndRef<AccountState>>
{
    // Matches accounts whose stored party name equals the X500 name of any of the given parties.
    val partyCriteria = QueryCriteria.VaultCustomQueryCriteria(builder { AccountSchemaV1.PersistentAccount::party.`in`(parties.map{ it.name.toString() }) })
    val relevancyAndStatusCriteria = QueryCriteria.VaultQueryCriteria(
        status = Vault.StateStatus.UNCONSUMED, relevancyStatus = Vault.RelevancyStatus.ALL
    )
    // Only unconsumed states are returned. RelevancyStatus.ALL keeps states the node is not a
    // participant in.
    val result = this.vaultService.queryBy<AccountState>(QueryCriteria.AndComposition(partyCriteria, relevancyAndStatusCriteria), paging)
    return result.states.toSet()
}

fun ServiceHub.findAccountsForParty(party: Party, paging: PageSpecification) : Set<StateAndRef<AccountState>> {
    val partyCriteria = QueryCriteria.VaultCustomQueryCriteria(builder { AccountSchemaV1.PersistentAccount::party.equal(party.name.toString()) })
    val relevancyAndStatusCriteria = QueryCriteria.VaultQueryCriteria(
        status = Vault.StateStatus.UNCONSUMED, relevancyStatus = Vault.RelevancyStatus.ALL
    )

    val result = this.vaultService.queryBy<AccountState>(QueryCriteria.AndComposition(partyCriteria, relevancyAndStatusCriteria), paging)
    return result.states.toSet()
}

fun ServiceHub.getAllAccounts(paging: PageSpecification) : Set<StateAndRef<AccountState>> {
    // Same status and relevancy filter as the party queries, with no filter on account fields.
    val result = this.vaultService.queryBy<AccountState>(QueryCriteria.VaultQueryCriteria(status = Vault.StateStatus.UNCONSUMED, relevancyStatus = Vault.RelevancyStatus.ALL), paging)
    return result.states.toSet()
}

/**
 * Returns the balances of the accounts with the given tag.  First query is for just available balances.  Second query is for total balances.
 */
fun ServiceHub.getAllBalancesForTag(tag: Tag) : Map<TokenDescriptor, Balances>
{
    // Same two-pass merge as getAllBalances, but over all accounts carrying the tag.
    val available = getBalancesForTag(tag, true).map { it.amountType to Balances(available = it.quantity) }
    val total = getBalancesForTag(tag, false).map { it.amountType to Balances(total = it.quantity) }
    return pivotAvailableAndTotalBalances(available, total)
}

fun ServiceHub.getBalancesForTag(accountTag: Tag, availableOnly: Boolean = true): Set<BigDecimalAmount<TokenDescriptor>> {
    val encumbranceFilter = createEncumbranceFilter(availableOnly)
    // The alias rows for the tag lead to account rows by state reference, and those lead to token
    // rows by account id. The sums therefore cover every tagged account together, per symbol,
    // issuer and exponent.
    val stmt = """
      SELECT SUM(TOKEN.AMOUNT) as TOTAL, TOKEN.SYMBOL AS SYMBOL, STATE_STATUS, TOKEN_TYPE.ISSUER AS ISSUER, TOKEN_TYPE.EXPONENT as EXPONENT
       FROM DASL_ACCOUNT_ALIAS as ALIAS
       JOIN DASL_ACCOUNT as ACCOUNT
        ON ALIAS.TRANSACTION_ID = ACCOUNT.TRANSACTION_ID
          AND ALIAS.OUTPUT_INDEX = ACCOUNT.OUTPUT_INDEX
       JOIN DASL_TOKEN as TOKEN
        ON TOKEN.ACCOUNT_ID = ACCOUNT.ACCOUNT
       JOIN VAULT_STATES AS STATES
        ON TOKEN.TRANSACTION_ID = STATES.TRANSACTION_ID
          AND TOKEN.OUTPUT_INDEX = STATES.OUTPUT_INDEX
          AND STATES.STATE_STATUS = 0
          """ +
            encumbranceFilter +
            """
       LEFT JOIN DASL_TOKEN_TYPE AS TOKEN_TYPE
        ON TOKEN.SYMBOL = TOKEN_TYPE.SYMBOL
          AND TOKEN.ISSUER = TOKEN_TYPE.ISSUER
        WHERE ALIAS.CATEGORY = '${accountTag.category.replace("'", "''")}'
        AND ALIAS.VALUE = '${accountTag.value.replace("'", "''")}'
        GROUP BY TOKEN.SYMBOL, STATES.STATE_STATUS, TOKEN_TYPE.ISSUER, TOKEN_TYPE.EXPONENT
        """

    return transaction {
        // Unlike getBalances, errors here are not wrapped or logged; they leave through
        // toBlocking().first().
        this.jdbcSession().executeCaseInsensitiveQuery(stmt)
            .map { processBalanceRecord(it) }
            .toList()
            .toBlocking()
            .first()
            .toSet()
    }
}

/**
 * Returns the balances summed over all accounts.  With availableOnly, encumbered tokens are left out.
 */
fun ServiceHub.getBalancesForAllAccounts(availableOnly: Boolean = true): Set<BigDecimalAmount<TokenDescriptor>> {
    val encumbranceFilter = createEncumbranceFilter(availableOnly)
    return try {
        // The getBalances query without the account filter, so the sums cover the tokens of every
        // account.
        val stmt = """
SELECT SUM(TOKEN.AMOUNT) as TOTAL, TOKEN.SYMBOL AS SYMBOL, STATE_STATUS, TOKEN_TYPE.ISSUER AS ISSUER, TOKEN_TYPE.EXPONENT AS EXPONENT
FROM DASL_TOKEN as TOKEN
  JOIN VAULT_STATES AS STATES
    ON TOKEN.TRANSACTION_ID = STATES.TRANSACTION_ID
      AND TOKEN.OUTPUT_INDEX = STATES.OUTPUT_INDEX
      AND STATES.STATE_STATUS = 0
       """ +
        encumbranceFilter +
        """
  LEFT JOIN DASL_TOKEN_TYPE AS TOKEN_TYPE
      ON TOKEN.SYMBOL = TOKEN_TYPE.SYMBOL
        AND TOKEN.ISSUER = TOKEN_TYPE.ISSUER
GROUP BY TOKEN.SYMBOL, STATES.STATE_STATUS, TOKEN_TYPE.ISSUER, TOKEN_TYPE.EXPONENT
 """

        transaction {
            this.jdbcSession().executeCaseInsensitiveQuery(stmt)
                .map { processBalanceRecord(it) }
                .onErrorResumeNext { err ->
                    log.error("balance query failed", err)
                    Observable.error(RuntimeException("failed to get balance from query", err))
                }
                .toBlocking()
                .toIterable()
                .toSet()
        }
    } catch (err: Throwable) {
        log.error("balance query failed", err)
        throw err
    }
}

fun ServiceHub.listAccounts(paging: PageSpecification): Set<StateAndRef<AccountState>> {
    // Matches account states by contract state type only, with an empty sort, and returns one page
    // of them.
    return this.vaultService._queryBy(QueryCriteria.VaultQueryCriteria(contractStateTypes = setOf(AccountState::class.java)), paging, Sort(setOf()), AccountState::class.java).states.toSet()
}

/**
 * Converts one grouped balance row into an amount of the token that row describes.
 */
private fun processBalanceRecord(record: ResultSet): BigDecimalAmount<TokenDescriptor> {
    // getInt reads SQL NULL as 0, which happens when the LEFT JOIN finds no token type.
    val exponent = record.getInt("EXPONENT")
    // setScale without a rounding mode throws ArithmeticException if digits would be lost. For
    // example, 12.5 with exponent 2 becomes 12.50, but 12.345 with exponent 2 fails.
    val quantity = record.getBigDecimal("TOTAL").setScale(exponent)
    val symbol = record.getString("SYMBOL")
    val issuer = record.getString("ISSUER")
    // The issuer column holds an X500 name string that is parsed back into the token descriptor.
    val amountType = TokenDescriptor(symbol, CordaX500Name.parse(issuer))
    return BigDecimalAmount(quantity, amountType)
}

/**
 * The fragment is spliced in after the inner join condition on VAULT_STATES, before the LEFT JOIN,
 * so it must start with AND and drops the token rows themselves. The empty string leaves the
 * statement unchanged.
 */
private fun createEncumbranceFilter(availableOnly: Boolean): String {
    return if (availableOnly) {
        "AND TOKEN.ENCUMBRANCE_ID IS NULL"
    } else {
        ""
    }
}
