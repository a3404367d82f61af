package io.symeza.contracts.v1.account

import javax.persistence.CollectionTable
import javax.persistence.Column
import javax.persistence.ElementCollection
import javax.persistence.Embeddable
import javax.persistence.Entity
import javax.persistence.JoinColumn
import javax.persistence.Table
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState

/**
 * Family of the account schemas.
 */
object AccountSchema

/**
 * The tables come from the changelog named in migrationResource. PersistentAccount's join columns
 * are transaction_id and output_index, the key columns PersistentState maps for every state.
 */
object AccountSchemaV1 : MappedSchema(
    schemaFamily = AccountSchema.javaClass,
    version = 1,
    mappedTypes = listOf(PersistentAccount::class.java)
) {
    /** The alias category that holds the account address. */
    internal const val ID_CATEGORY = "DGL.ID"

    /**
     * This must name the changelog resource shipped with the CorDapp, which creates the tables and
     * the view.
     */
    override val migrationResource: String = "dasl-account-schema.changelog-master"

    /**
     * One row per account state, spent ones too; the view DASL_ACCOUNT shows the unspent ones. Its
     * aliases (one per tag, plus the address under [ID_CATEGORY]) go to DASL_ACCOUNT_ALIAS, keyed
     * by the same state reference.
     */
    @Entity
    @Table(name = "DASL_ACCOUNT_STATE")
    class PersistentAccount(
        @Column(name = "ACCOUNT", nullable = false)
        var accountId: String = "",

        @Column(name = "PARTY", nullable = false)
        var party: String = "",

        @ElementCollection
        @CollectionTable(
            name = "DASL_ACCOUNT_ALIAS",
            joinColumns = [
                JoinColumn(name = "TRANSACTION_ID", referencedColumnName = "transaction_id"),
                JoinColumn(name = "OUTPUT_INDEX", referencedColumnName = "output_index")
            ]
        )
        var aliases: MutableList<PersistentAlias> = mutableListOf()
    ) : PersistentState()

    /**
     * One alias row, e.g. (type, savings) from a tag or (DGL.ID, acc1@O=PartyA, L=London, C=GB).
     * Both classes give every parameter a default, so Kotlin adds the no-arg constructor JPA
     * needs.
     */
    @Embeddable
    class PersistentAlias(
        @Column(name = "CATEGORY", nullable = false)
        var category: String = "",

        @Column(name = "VALUE", nullable = false)
        var value: String = ""
    )
}
