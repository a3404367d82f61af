package io.symeza.contracts.v1.token

import io.symeza.contracts.v1.settlement.instruction.SettlementInstruction
import net.corda.core.contracts.BelongsToContract
import net.corda.core.contracts.LinearState
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.identity.AbstractParty
import net.corda.core.identity.Party
import net.corda.core.schemas.MappedSchema
import net.corda.core.schemas.PersistentState
import net.corda.core.schemas.QueryableState

/**
 * The definition of a token type, issued by [issuer] and held in custody by [custodianParty].
 * With [tracked], the issuer keeps a registry of the moves of its tokens. The linear id's external
 * id is the descriptor, so that an issuer cannot create the same token type twice.
 */
@BelongsToContract(TokenTypeContract::class)
data class TokenTypeState(
    val symbol: String,
    val exponent: Int,
    val description: String,
    val issuer: Party,
    val custodianParty: Party,
    val metaData: Map<String, String> = emptyMap(),
    val settlements: List<SettlementInstruction> = emptyList(),
    val tracked: Boolean = false,
    override val linearId: UniqueIdentifier = UniqueIdentifier(externalId = TokenDescriptor(symbol, issuer.name).uri)
) : LinearState, QueryableState {

    /**
     * distinct() leaves one participant when the issuer is also the custodian.
     */
    override val participants: List<AbstractParty>
        get() = listOf(issuer, custodianParty).distinct()

    /**
     * Same text as the default linear id's external id, e.g. GBP:O=PartyA, L=London, C=GB. An
     * explicitly given linearId can differ.
     */
    val descriptor: TokenDescriptor
        get() = TokenDescriptor(symbol, issuer.name)

    override fun supportedSchemas(): Iterable<MappedSchema> = listOf(TokenTypeSchemaV1)

    /**
     * Description, metaData, settlements and tracked are not persisted; they stay in the state
     * only.
     */
    override fun generateMappedObject(schema: MappedSchema): PersistentState {
        return when (schema) {
            is TokenTypeSchemaV1 -> TokenTypeSchemaV1.PersistedTokenType(
                symbol = symbol,
                issuer = issuer.name.toString(),
                custodian = custodianParty.name.toString(),
                exponent = exponent
            )
            else -> throw IllegalArgumentException("unrecognised schema $schema")
        }
    }
}
