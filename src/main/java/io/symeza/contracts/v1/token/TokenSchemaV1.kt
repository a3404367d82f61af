package io.symeza.contracts.v1.token

import java.math.BigDecimal
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState

/**
 * Family of the token schemas.
 */
object TokenSchema

/**
 * AMOUNT holds at most 38 digits, 20 of them decimals, so at most 18 before the point. TokenState
 * never sets ENCUMBRANCE_ID, so rows it writes leave it null.
 */
object TokenSchemaV1 : MappedSchema(
    schemaFamily = TokenSchema.javaClass,
    version = 1,
    mappedTypes = listOf(PersistentToken::class.java)
) {
    /**
     * This must name the changelog resource that creates DASL_TOKEN.
     */
    override val migrationResource: String = "dasl-token-schema.changelog-master"

    /**
     * One row per token state, read by the balance and token selection queries. ISSUER is the
     * issuer's X500 name as DASL_TOKEN_TYPE.ISSUER holds it; ENCUMBRANCE_ID is set only for tokens
     * on hold, which are not available for spending.
     */
    @Entity
    @Table(name = "DASL_TOKEN")
    class PersistentToken(
        @Column(name = "ACCOUNT_ID", nullable = false)
        var accountId: String = "",

        @Column(name = "AMOUNT", nullable = false, precision = 38, scale = 20)
        var amount: BigDecimal = BigDecimal.ZERO,

        @Column(name = "SYMBOL", nullable = false)
        var symbol: String = "",

        @Column(name = "ISSUER", nullable = false)
        var issuer: String = "",

        @Column(name = "ENCUMBRANCE_ID", nullable = true)
        var encumbranceId: String? = null
    ) : PersistentState()
}
