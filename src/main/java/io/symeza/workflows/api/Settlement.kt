/*
 * Full view of a settlement: its creator, request payload, payments, status history and current
 * status. The secondary constructor derives wasCreatedByMe by asking the service hub whether the
 * creator's X.500 name belongs to this node. It also starts the status-update list empty.
 */
package io.symeza.workflows.api

import io.symeza.contracts.v1.settlement.SettlementStatus
import io.symeza.workflows.commons.utils.isMyX500Name
import io.swagger.v3.oas.annotations.media.Schema

import java.util.UUID

import net.corda.core.identity.CordaX500Name
import net.corda.core.node.AppServiceHub
import net.corda.core.serialization.CordaSerializable

@CordaSerializable
@Schema(description = "Entire state and history for a settlement")
data class Settlement(
    val id: UUID,
    val creator: CordaX500Name,
    val wasCreatedByMe: Boolean,
    val settlementRequestPayload: SettlementRequest,
    val payments: List<Payment>,
    val settlementStatusUpdates: List<SettlementStatusUpdate>,
    val status: SettlementStatus,
) {
    /**
     * Takes status before payments, the opposite of the primary constructor's order, so positional
     * callers must follow this order.
     */
    constructor(
        id: UUID,
        creator: CordaX500Name,
        settlementRequestPayload: SettlementRequest,
        status: SettlementStatus,
        payments: List<Payment>,
        serviceHub: AppServiceHub,
    ): this (
        id,
        creator,
        serviceHub.isMyX500Name(creator),
        settlementRequestPayload,
        payments,
        listOf(),
        status,
    )
}
