@file:JvmName("IssueTokensFlowKt")

package io.symeza.workflows.api.flows.token.flows

import io.symeza.contracts.v1.token.TokenState
import net.corda.core.node.ServiceHub

/**
 * Helper functions
 */

/**
 * Returns true if the node's key management service holds the token owner's public key.
 */
internal fun TokenState.isMytoken(serviceHub: ServiceHub): Boolean {
    // Matches against every key the node's key management service holds, not only its legal
    // identity key.
    return serviceHub.keyManagementService.keys.contains(owner.owningKey)
}
