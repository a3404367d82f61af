@file:JvmName("DataDistributionGroupAPIKt")

package io.symeza.workflows.commons.distribution

import co.paralleluniverse.fibers.Suspendable
import io.symeza.workflows.commons.distribution.impl.DataDistributionGroupService
import net.corda.core.node.ServiceHub

@Suppress("UNCHECKED_CAST")
@Suspendable
fun ServiceHub.dataDistribution(): DataDistributionGroupAPI {
    return this.cordaService(DataDistributionGroupService::class.java) as DataDistributionGroupAPI
}
