package io.symeza.start

import java.lang.invoke.MethodHandles
import java.lang.reflect.Field
import net.corda.core.identity.CordaX500Name
import net.corda.testing.common.internal.testNetworkParameters
import net.corda.testing.node.MockNetwork
import net.corda.testing.node.MockNetworkParameters
import net.corda.testing.node.TestCordapp

val PARTY_A = CordaX500Name("PartyA", "London", "GB")
val PARTY_B = CordaX500Name("PartyB", "New York", "US")

/**
 * The host of this CorDapp here is Corda's in-process network: a notary and two party nodes, each
 * loading the CorDapp jar, so their @CordaService classes (the REST API among them) come up.
 */
fun startNetwork(): MockNetwork {
    // This must run before any node starts, since nodes read Field.modifiers while starting.
    allowCordaOnJava17()
    // threadPerNode gives each node its own thread, so no runNetwork calls are needed.
    return MockNetwork(MockNetworkParameters(
        cordappsForAllNodes = listOf(TestCordapp.findCordapp("io.symeza.workflows")),
        networkParameters = testNetworkParameters(minimumPlatformVersion = 4),
        threadPerNode = true
    ))
}

/**
 * Corda 4.10's node reads Field.modifiers by reflection, which Java 12+ hides; this unhides it
 * (Java 17, with --add-opens java.base/jdk.internal.reflect and java.base/java.lang).
 */
@Suppress("UNCHECKED_CAST")
fun allowCordaOnJava17() {
    val reflection = Class.forName("jdk.internal.reflect.Reflection")
    val lookup = MethodHandles.privateLookupIn(reflection, MethodHandles.lookup())
    // fieldFilterMap maps classes to their hidden field names; dropping Field's entry unhides
    // modifiers.
    val filters = lookup.findStaticGetter(reflection, "fieldFilterMap", Map::class.java).invoke() as Map<Class<*>, Any>
    lookup.findStaticSetter(reflection, "fieldFilterMap", Map::class.java).invoke(filters - Field::class.java)
    // Class caches reflection data, and clearing Field's cache makes the next lookup rebuild it
    // without the filter.
    Class::class.java.getDeclaredField("reflectionData").apply { isAccessible = true }.set(Field::class.java, null)
}

fun main() {
    val network = startNetwork()
    val nodes = listOf(PARTY_A, PARTY_B).map { network.createPartyNode(it) }
    // The nodes stop when the JVM exits.
    Runtime.getRuntime().addShutdownHook(Thread { network.stopNodes() })
    println("notary up: ${network.defaultNotaryIdentity.name}")
    nodes.forEach { println("node up: ${it.info.legalIdentities.first().name}") }
    // A thread joining itself never returns, so the process runs until it is killed.
    Thread.currentThread().join()
}
