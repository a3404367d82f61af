/*
 * JPA entity for one registry row. Each row records one account's token amount from one
 * transaction, as written by updateSelf.
 */
package io.symeza.workflows.api.flows.token.flows

import java.math.BigDecimal
import java.time.Instant

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Index
import javax.persistence.SequenceGenerator
import javax.persistence.Table

/**
 * The index on symbol serves lookups of registry events by token symbol.
 */
@Entity
@Table(
    name = "DASL_TOKEN_REGISTRY_EVENT",
    indexes = [Index(columnList = "symbol", name = "dasl_token_registry_event_symbol_idx")]
)
/**
 * id comes from a sequence with allocationSize 1, so each insert draws one value and the 0L given
 * by updateSelf is replaced. amount keeps up to 20 decimal places, and exponent holds that
 * amount's scale.
 */
class PersistentTokenRegistry(
    @Id
    @SequenceGenerator(
        name = "DASL_TOKEN_REGISTRY_SEQ",
        sequenceName = "DASL_TOKEN_REGISTRY_SEQ",
        allocationSize = 1
    )
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "DASL_TOKEN_REGISTRY_SEQ")
    val id: Long,
    @Column(name = "txid") val txId: String,
    @Column(name = "symbol") val tokenTypeSymbol: String,
    @Column(name = "account_address") val accountAddress: String,
    @Column(name = "amount", precision = 38, scale = 20) val amount: BigDecimal,
    @Column(name = "exponent") val exponent: Int,
    @Column(name = "date_time") val dateTime: Instant
)
