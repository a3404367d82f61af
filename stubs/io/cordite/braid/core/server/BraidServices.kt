// Small stand-in for the braid REST framework, written for this project, on Vert.x 3.9.
package io.cordite.braid.core.server

import io.cordite.braid.corda.BraidCordaContext
import io.cordite.braid.core.config.BraidConfig
import io.cordite.braid.core.context.BraidContext
import io.cordite.braid.core.service.ConfigurableBraidService
import io.github.classgraph.ClassGraph
import net.corda.core.node.AppServiceHub
import org.slf4j.LoggerFactory

private const val SCAN_PACKAGE = "io.symeza"
private val log = LoggerFactory.getLogger("io.cordite.braid.core.server.BraidServices")

/**
 * Finds the concrete [ConfigurableBraidService] classes under io.symeza, builds each (with the
 * context's AppServiceHub when its constructor takes one, else with no arguments) and lets each
 * add its paths: the returned config is [config] passed through every service's configureWith.
 */
fun findAndStartAllBraidServices(config: BraidConfig, context: BraidContext): BraidConfig {
    val serviceHub = (context as? BraidCordaContext)?.serviceHub
    // A node loads CorDapps in their own class loader: the calling CorDapp's context names it.
    val appClassLoader = try { serviceHub?.getAppContext()?.classLoader } catch (_: Exception) { null }
    val graph = ClassGraph().enableClassInfo().acceptPackages(SCAN_PACKAGE)
    listOfNotNull(appClassLoader, Thread.currentThread().contextClassLoader, ConfigurableBraidService::class.java.classLoader)
        .distinct().forEach { graph.addClassLoader(it) }
    val classes = graph.scan().use { result ->
        result.getClassesImplementing(ConfigurableBraidService::class.java.name)
            .filter { !it.isAbstract && !it.isInterface }
            .loadClasses(ConfigurableBraidService::class.java)
    }
    return classes.sortedBy { it.name }.mapNotNull { create(it, serviceHub) }.fold(config) { acc, service ->
        log.info("configuring REST service ${service.javaClass.name}")
        service.configureWith(acc)
    }
}

private fun create(cls: Class<out ConfigurableBraidService>, serviceHub: AppServiceHub?): ConfigurableBraidService? {
    val withHub = cls.constructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isAssignableFrom(AppServiceHub::class.java) }
    val noArgs = cls.constructors.firstOrNull { it.parameterCount == 0 }
    return when {
        withHub != null && serviceHub != null -> withHub.newInstance(serviceHub) as ConfigurableBraidService
        noArgs != null -> noArgs.newInstance() as ConfigurableBraidService
        else -> null.also { log.warn("skipping ${cls.name}: it needs an AppServiceHub, and the context has none") }
    }
}
