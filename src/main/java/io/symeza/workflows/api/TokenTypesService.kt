/*
 * Serves token-type operations over the node's REST server. Create and update start their Sender
 * flows and answer with the one TokenTypeState in the finished transaction. The paged listing
 * reads the vault helper. The paged registry totals registry events per account with a JPA query,
 * rounded to the largest recorded exponent.
 */
package io.symeza.workflows.api

import io.cordite.braid.core.config.BraidConfig
import io.cordite.braid.core.service.ConfigurableBraidService
import io.symeza.contracts.v1.token.TokenTypeState
import io.symeza.workflows.api.TokenAmountAccount.Companion.createTokenAmountAccount
import io.symeza.workflows.api.flows.token.flows.CreateTokenTypeFlow
import io.symeza.workflows.api.flows.token.flows.UpdateTokenTypeFlow
import io.symeza.workflows.api.flows.tokentypes.listAllTokenTypes
import io.symeza.workflows.commons.utils.toVertxFuture
import io.vertx.core.Future
import java.math.BigDecimal
import java.math.RoundingMode
import net.corda.core.node.AppServiceHub
import net.corda.core.transactions.SignedTransaction

/** [TokenTypesAPI] on the node's REST server: every path needs the login's token. */
class TokenTypesService(private val serviceHub: AppServiceHub) : TokenTypesAPI, ConfigurableBraidService {

    override fun configureWith(config: BraidConfig): BraidConfig = config.amendRestConfig {
        withPaths {
            group("token-types") {
                protected {
                    post("/token-types", ::createTokenType)
                    post("/token-types/update", ::updateTokenType)
                    get("/token-types", ::listTokenTypes)
                    get("/token-types/paged", ::listTokenTypesPaged)
                    get("/token-types/:symbol/registry", ::getTokenRegistry)
                    get("/token-types/:symbol/registry/paged", ::getTokenRegistryPaged)
                }
            }
        }
    }

    override fun createTokenType(request: CreateTokenTypeRequest): Future<TokenTypeState> =
        serviceHub.startFlow(CreateTokenTypeFlow.Sender(request)).returnValue.toVertxFuture().map(::tokenType)

    override fun updateTokenType(request: UpdateTokenTypeRequest): Future<TokenTypeState> =
        serviceHub.startFlow(UpdateTokenTypeFlow.Sender(request)).returnValue.toVertxFuture().map(::tokenType)

    /**
     * The listing runs before succeededFuture wraps it, so the Future is already complete, and an
     * exception from the listing leaves this method instead of failing the Future.
     */
    override fun listTokenTypesPaged(page: Int, pageSize: Int): Future<List<TokenTypeState>> =
        Future.succeededFuture(serviceHub.listAllTokenTypes(page, pageSize))

    /**
     * The registry holds one event per account and transaction with the net amount it moved, so an
     * account's entry is the sum of its events (at the largest exponent they were recorded with).
     */
    override fun getTokenRegistryPaged(symbol: String, page: Int, pageSize: Int): Future<List<TokenAmountAccount>> =
        Future.succeededFuture(serviceHub.withEntityManager {
            // Pages start at 1, so page 3 of size 20 skips 40 rows; page 0 gives a negative first
            // result, which JPA rejects with IllegalArgumentException. Grouping and ordering by
            // address give each account one row, in a fixed order across pages.
            createQuery(
                "SELECT r.accountAddress, SUM(r.amount), MAX(r.exponent) FROM PersistentTokenRegistry r " +
                    "WHERE r.tokenTypeSymbol = :symbol GROUP BY r.accountAddress ORDER BY r.accountAddress",
                Array<Any>::class.java
            )
                .setParameter("symbol", symbol)
                .setFirstResult((page - 1) * pageSize)
                .setMaxResults(pageSize)
                .resultList
                .map { (account, sum, exponent) ->
                    val amount = (sum as BigDecimal).setScale(exponent as Int, RoundingMode.HALF_EVEN)
                    // Rounding is HALF_EVEN, so a sum of 1.005 at exponent 2 becomes 1.00.
                    // toPlainString avoids exponent notation: 0.0000001 at exponent 8 prints as
                    // 0.00000010 rather than 1.0E-7.
                    createTokenAmountAccount(symbol, amount.toPlainString(), account as String)
                }
        })

    /**
     * single() throws when the transaction has no TokenTypeState output or more than one, so
     * create and update fail in either case.
     */
    private fun tokenType(stx: SignedTransaction) = stx.tx.outputsOfType(TokenTypeState::class.java).single()
}
