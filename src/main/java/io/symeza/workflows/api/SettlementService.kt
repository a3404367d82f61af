/*
 * Serves the settlement API over the node's REST server. A POST starts the CreateSettlementRequest
 * flow and, once the flow's future completes, answers with a Settlement built from the request.
 */
package io.symeza.workflows.api

import io.cordite.braid.core.config.BraidConfig
import io.cordite.braid.core.service.ConfigurableBraidService
import io.symeza.contracts.v1.settlement.SettlementStatus
import io.symeza.workflows.api.flows.settlement.CreateSettlementRequest
import io.symeza.workflows.commons.utils.toVertxFuture
import io.vertx.core.Future
import java.util.UUID
import net.corda.core.node.AppServiceHub

/** [SettlementAPI] on the node's REST server: the path needs the login's token. */
class SettlementService(private val serviceHub: AppServiceHub) : SettlementAPI, ConfigurableBraidService {

    override fun configureWith(config: BraidConfig): BraidConfig = config.amendRestConfig {
        withPaths {
            group("settlements") {
                protected {
                    post("/settlements", ::createSettlementRequest)
                }
            }
        }
    }

    /** Redeems the request's account amounts, then answers the settlement as requested by this node. */
    override fun createSettlementRequest(payload: SettlementRequest): Future<Settlement> =
        serviceHub.startFlow(CreateSettlementRequest(payload)).returnValue.toVertxFuture().map {
            // The flow's result is discarded. The answer gets a new random UUID on every call,
            // this node's first legal identity, the request itself, REQUESTED status and an empty
            // list.
            Settlement(
                UUID.randomUUID(),
                serviceHub.myInfo.legalIdentities.first().name,
                payload,
                SettlementStatus.REQUESTED,
                emptyList(),
                serviceHub
            )
        }
}
