/*
 * Looks up a single LinearState of type T in the node's vault by its UniqueIdentifier.
 */
package io.symeza.workflows.commons.utils

import net.corda.core.contracts.LinearState
import net.corda.core.contracts.StateAndRef
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.node.services.VaultService
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.PageSpecification
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.node.services.vault.Sort

private inline fun <reified T : LinearState> VaultService.getLinearState(
    uid: UniqueIdentifier
): StateAndRef<T>? {
    val linearStateQueryCriteria = QueryCriteria.LinearStateQueryCriteria(linearId = listOf(uid))
    // reified T supplies the state class to queryBy, which reads the default first page.
    // singleOrNull gives null when no state matches the id, or when more than one does.
    return queryBy<T>(linearStateQueryCriteria, PageSpecification(), Sort(emptySet()))
            .states
            .singleOrNull()
}
