package io.symeza.contracts.v1.token

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Table
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState

/**
 * Family of the token type schemas.
 */
object TokenTypeSchema

/**
 * ISSUER and CUSTODIAN hold the X500 toString form, matching DASL_TOKEN.ISSUER.
 */
object TokenTypeSchemaV1 : MappedSchema(
    schemaFamily = TokenTypeSchema.javaClass,
    version = 1,
    mappedTypes = listOf(PersistedTokenType::class.java)
) {
    /**
     * This must name the changelog resource that creates the table and the DASL_TOKEN_TYPE view.
     */
    override val migrationResource: String = "dasl-token-type-schema.changelog-master"

    /**
     * One row per token type state, spent ones too; the view DASL_TOKEN_TYPE shows the unspent ones.
     * Issuer and custodian are X500 names in their string form.
     */
    @Entity
    @Table(name = "DASL_TOKEN_TYPE_STATE")
    class PersistedTokenType(
        @Column(name = "SYMBOL", nullable = false)
        var symbol: String = "",

        @Column(name = "ISSUER", nullable = false)
        var issuer: String = "",

        @Column(name = "CUSTODIAN", nullable = false)
        var custodian: String = "",

        @Column(name = "EXPONENT", nullable = false)
        var exponent: Int = 0
    ) : PersistentState()
}
