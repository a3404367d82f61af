package io.symeza.contracts.v1.account

import io.symeza.contracts.v1.tag.Tag
import net.corda.core.contracts.BelongsToContract
import net.corda.core.contracts.LinearState
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState
import net.corda.core.schemas.QueryableState

/**
 * An account held by [owner], whose name is the party of the [address]. The linear id's external
 * id is the account id by default, so that creating the same account twice is refused.
 */
@BelongsToContract(AccountContract::class)
data class AccountState(
    val address: AccountAddress,
    val tags: Set<Tag>,
    override val linearId: UniqueIdentifier = UniqueIdentifier(externalId = address.accountId),
    val owner: Party
) : LinearState, QueryableState {

    /**
     * Only the owner is a participant; AccountContract requires the address party to be the
     * owner's name.
     */
    override val participants: List<AbstractParty>
        get() = listOf(owner)

    /**
     * Only AccountSchemaV1; generateMappedObject throws for any other schema.
     */
    override fun supportedSchemas(): Iterable<MappedSchema> = listOf(AccountSchemaV1)

    /**
     * Tags come first, then the address, so every account has a DGL.ID row. A tag whose category
     * is DGL.ID adds a second row in that category.
     */
    override fun generateMappedObject(schema: MappedSchema): PersistentState {
        return when (schema) {
            is AccountSchemaV1 -> AccountSchemaV1.PersistentAccount(
                accountId = address.accountId,
                party = address.party.toString(),
                aliases = (tags.map { AccountSchemaV1.PersistentAlias(it.category, it.value) } +
                        AccountSchemaV1.PersistentAlias(AccountSchemaV1.ID_CATEGORY, address.toString()))
                    .toMutableList()
            )
            else -> throw IllegalArgumentException("unrecognised schema $schema")
        }
    }
}
