/*
 * Pairs a settlement status with a free-form string payload.
 */
package io.symeza.workflows.api

import io.symeza.contracts.v1.settlement.SettlementStatus

data class SettlementStatusUpdate(val status: SettlementStatus, val payload: String)
