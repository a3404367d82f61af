package io.symeza.workflows.commons.utils

import net.corda.core.identity.CordaX500Name
import net.corda.core.node.AppServiceHub
import net.corda.core.node.ServiceHub
import net.corda.node.services.api.ServiceHubInternal
import net.corda.nodeapi.internal.persistence.CordaPersistence

/**
 * Runs the given block of code within a database transaction using the ServiceHub's database. This allows us to simply
 * do:
 *
 * serviceHub.transaction {
 *   ...
 * }
 */
fun <T> ServiceHub.transaction(fn: () -> T) : T {

    val cls = this::class.java

    val database = if(this is AppServiceHub) {
        // the app service hub keeps the internal service hub in a private field
        val appServiceHubServiceHub = cls.getDeclaredField("serviceHub")
        // The field is private, so reflection must open it before reading.
        appServiceHubServiceHub.isAccessible = true

        val latestServiceHub = appServiceHubServiceHub.get(this) as ServiceHubInternal
        latestServiceHub.database
    } else if(this is ServiceHubInternal) {
        this.database
    } else {
        // Any other hub type exposes no database, so fail rather than run fn outside a
        // transaction.
        throw RuntimeException("oh ffs - what on earth is this latest service hub?!!")
    }

    // next create a transaction on it!
    return database.transaction {
        // Whatever fn returns is passed back to the caller.
        fn()
    }
}


/**
 * True when any of this node's legal identities has exactly this name.
 */
fun ServiceHub.isMyX500Name(name: CordaX500Name) : Boolean {
    return this.myInfo.legalIdentitiesAndCerts
            .find { it.name == name } != null
}
