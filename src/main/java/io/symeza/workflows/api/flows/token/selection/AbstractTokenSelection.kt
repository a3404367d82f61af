package io.symeza.workflows.api.flows.token.selection

import co.paralleluniverse.fibers.Suspendable
import io.symeza.contracts.v1.token.BigDecimalAmount
import io.symeza.contracts.v1.token.TokenDescriptor
import io.symeza.contracts.v1.token.TokenState
import java.math.BigDecimal
import java.sql.Connection
import java.sql.DatabaseMetaData
import java.sql.ResultSet
import java.util.UUID
import net.corda.core.contracts.StateAndRef
import net.corda.core.contracts.StateRef
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.Party
import net.corda.core.node.ServiceHub
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.utilities.NonEmptySet

/**
 * Selects unconsumed, unencumbered tokens of one account until they cover an amount, and
 * soft-locks them under the transaction's lock id. The query is per database.
 */
abstract class AbstractTokenSelection {
    companion object {
        fun getInstance(metadata: () -> DatabaseMetaData): AbstractTokenSelection {
            val driverName = metadata().driverName
            return when {
                driverName.startsWith("H2") -> TokenSelectionH2Impl()
                else -> throw UnsupportedOperationException("no token selection for database driver $driverName")
            }
        }
    }

    /**
     * Runs the selection query, handing each row (TRANSACTION_ID, OUTPUT_INDEX, AMOUNT) to [withResultSet]
     * until it returns false.
     */
    protected abstract fun executeQuery(
        connection: Connection,
        accountId: String,
        tokenDescriptor: TokenDescriptor,
        notary: Party,
        lockId: UUID,
        withResultSet: (ResultSet) -> Boolean
    )

    @Suspendable
    fun unconsumedTokenStatesForSpending(
        serviceHub: ServiceHub,
        amount: BigDecimalAmount<TokenDescriptor>,
        accountId: String,
        notary: Party,
        lockId: UUID
    ): Set<StateAndRef<TokenState>> {
        val refs = mutableListOf<StateRef>()
        var collected = BigDecimal.ZERO
        executeQuery(serviceHub.jdbcSession(), accountId, amount.amountType, notary, lockId) { row ->
            refs += StateRef(SecureHash.parse(row.getString("TRANSACTION_ID")), row.getInt("OUTPUT_INDEX"))
            collected += row.getBigDecimal("AMOUNT")
            collected < amount.quantity
        }
        if (collected < amount.quantity) {
            throw IllegalStateException("insufficient balance in account $accountId: required $amount but only $collected available")
        }
        serviceHub.vaultService.softLockReserve(lockId, NonEmptySet.copyOf(refs))
        return serviceHub.vaultService.queryBy<TokenState>(QueryCriteria.VaultQueryCriteria(stateRefs = refs)).states.toSet()
    }
}

class TokenSelectionH2Impl : AbstractTokenSelection() {
    override fun executeQuery(
        connection: Connection,
        accountId: String,
        tokenDescriptor: TokenDescriptor,
        notary: Party,
        lockId: UUID,
        withResultSet: (ResultSet) -> Boolean
    ) {
        val query = """
            SELECT TOKEN.TRANSACTION_ID, TOKEN.OUTPUT_INDEX, TOKEN.AMOUNT
            FROM DASL_TOKEN AS TOKEN
              JOIN VAULT_STATES AS STATES
                ON TOKEN.TRANSACTION_ID = STATES.TRANSACTION_ID
                  AND TOKEN.OUTPUT_INDEX = STATES.OUTPUT_INDEX
            WHERE STATES.STATE_STATUS = 0
              AND (STATES.LOCK_ID IS NULL OR STATES.LOCK_ID = ?)
              AND STATES.NOTARY_NAME = ?
              AND TOKEN.ENCUMBRANCE_ID IS NULL
              AND TOKEN.ACCOUNT_ID = ?
              AND TOKEN.SYMBOL = ?
              AND TOKEN.ISSUER = ?
            ORDER BY TOKEN.AMOUNT DESC
            """
        connection.prepareStatement(query).use { statement ->
            statement.setString(1, lockId.toString())
            statement.setString(2, notary.name.toString())
            statement.setString(3, accountId)
            statement.setString(4, tokenDescriptor.symbol)
            statement.setString(5, tokenDescriptor.issuerName.toString())
            statement.executeQuery().use { rows ->
                while (rows.next() && withResultSet(rows)) {
                    // withResultSet collects the row
                }
            }
        }
    }
}
