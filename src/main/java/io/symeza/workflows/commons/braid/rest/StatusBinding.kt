/*
 * Serves status endpoints for the deployed version, liveness and readiness: configureWith adds
 * unauthenticated GET routes in the status group that call version, live and ready, and the JAX-RS
 * annotations describe those paths for the API docs.
 */
package io.symeza.workflows.commons.braid.rest

import io.cordite.braid.core.config.BraidConfig
import io.cordite.braid.core.service.ConfigurableBraidService
import io.swagger.v3.oas.annotations.Operation
import javax.ws.rs.GET
import javax.ws.rs.Path

@Path("/status")
class StatusBinding : ConfigurableBraidService{
    override fun configureWith(config: BraidConfig): BraidConfig {
        return config.amendRestConfig {
            withPaths {
                group("status") {
                    unprotected {
                        // add Swagger friendly endpoints to the REST config
                        get("/status/version", this@StatusBinding::version)
                        get("/status/live", ::live)
                        get("/status/ready", ::ready)
                    }
                }
            }
        }
    }

    @GET
    @Path("/version")
    @Operation(summary = "Get deployed version")
    fun version(): String {
        // Reads DASL_VERSION from the environment, falling back to "master" when unset.
        return System.getenv("DASL_VERSION") ?: "master"
    }

    @GET
    @Path("/live")
    @Operation(summary = "Is DASL live?")
    fun live(): String {
        // Answers "yes" whenever the server can handle the request, with no further checks.
        return "yes"
    }

    @GET
    @Path("/ready")
    @Operation(summary = "Is DASL ready?")
    fun ready(): String {
        return "yes"
    }
}
