/*
 * Accepts a settlement request and completes a Vert.x Future with the resulting settlement.
 */
package io.symeza.workflows.api

import io.vertx.core.Future

interface SettlementAPI {
    fun createSettlementRequest(payload: SettlementRequest): Future<Settlement>
}
