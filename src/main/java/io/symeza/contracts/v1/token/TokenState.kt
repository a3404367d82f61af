/*
 * Holds an amount of one token type in a named account and maps it to a DASL_TOKEN row for vault
 * queries.
 */
package io.symeza.contracts.v1.token

import io.symeza.contracts.v1.account.AccountAddress
import java.time.Instant
import net.corda.core.contracts.BelongsToContract
import net.corda.core.contracts.LinearPointer
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState
import net.corda.core.schemas.QueryableState

/**
 * An amount of a token type held in the account [accountId] of [owner].
 */
@BelongsToContract(TokenContract::class)
data class TokenState(
    val accountId: String,
    val amount: BigDecimalAmount<TokenDescriptor>,
    val tokenTypePointer: LinearPointer<TokenTypeState>,
    val issuingParty: Party,
    val owner: AbstractParty,
    val transactionTime: Instant
) : QueryableState {

    /**
     * Only the owner is a participant; the issuing party is a field of the state but not a
     * participant.
     */
    override val participants: List<AbstractParty>
        get() = listOf(owner)

    /** The owner's account; the owner must be a well-known party. */
    val accountAddress: AccountAddress
        get() = AccountAddress(
            accountId,
            owner.nameOrNull() ?: throw IllegalStateException("token owner $owner is not a well-known party")
        )

    val contractId: String
        get() = TokenContract.CONTRACT_ID

    override fun supportedSchemas(): Iterable<MappedSchema> = listOf(TokenSchemaV1)

    /**
     * Only TokenSchemaV1 is mapped. The row takes the account, quantity, symbol and issuer name.
     * The pointer, owner and time are left out, and ENCUMBRANCE_ID stays at its null default.
     */
    override fun generateMappedObject(schema: MappedSchema): PersistentState {
        return when (schema) {
            is TokenSchemaV1 -> TokenSchemaV1.PersistentToken(
                accountId = accountId,
                amount = amount.quantity,
                symbol = amount.amountType.symbol,
                issuer = amount.amountType.issuerName.toString()
            )
            else -> throw IllegalArgumentException("unrecognised schema $schema")
        }
    }
}
