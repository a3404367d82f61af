/*
 * Corda node service that loads the node's DASL configuration when it is constructed and, if the
 * port is in range, starts braid services and a web server. It then restarts them when the
 * certificate or key file changes. restart keeps the running server in braidServer and its context
 * in currentBraidContext, and stops both before it builds new ones.
 */
package io.symeza.workflows.braid

import io.cordite.braid.corda.BraidCordaContext
import io.cordite.braid.core.async.getOrThrow
import io.cordite.braid.core.context.BraidContext
import io.cordite.braid.core.server.BraidServer
import io.cordite.braid.core.server.findAndStartAllBraidServices
import io.symeza.workflows.commons.braid.bootstrapAndLog
import io.vertx.core.Vertx
import io.vertx.ext.auth.AuthProvider

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import net.corda.core.identity.CordaX500Name
import net.corda.core.node.AppServiceHub
import net.corda.core.node.services.CordaService
import net.corda.core.serialization.SingletonSerializeAsToken

import org.slf4j.LoggerFactory

@CordaService
@Suppress("UNUSED")
class DaslCordaService(private val serviceHub: AppServiceHub) : SingletonSerializeAsToken() {
  companion object {
    private val log = LoggerFactory.getLogger(DaslCordaService::class.java)
    private val bootstrapContext = BraidContext.create()
  }

  /**
   * Only the first legal identity is used, both to load the configuration and in log messages.
   */
  private val primaryLegalEntity: CordaX500Name = serviceHub.myInfo.legalIdentities.first().name
  /**
   * Null when no server is running or the last start failed.
   */
  private val braidServer = AtomicReference<BraidServer?>()
  private var currentBraidContext : BraidContext? = null

  init {
    log.info("starting DASL Corda service for ${primaryLegalEntity}")
    val daslConfig = DaslConfig.factory().loadConfig(primaryLegalEntity, bootstrapContext)
    // A port outside 1..65536, such as 0, leaves braid unstarted, and no file watchers are set up.
    if (daslConfig.port !in 1..65536) {
      log.info("no braid configuration nor environment variable for node $primaryLegalEntity")
      log.info("not starting braid for node $primaryLegalEntity")
    } else {
      startUpBraid(daslConfig)
    }
  }

  private fun startUpBraid(daslConfig: DaslConfig) {
    // Watching starts only after the first start returns; if that start throws, init fails and no
    // watcher is set.
    restart(daslConfig)
    watchForChanges(daslConfig)
  }

  private fun restart(daslConfig: DaslConfig) {
    // The lambda's return value becomes the new server: the old one is stopped and awaited before
    // a new one is built.
    braidServer.updateAndGet { currentBraidServer ->
      if (currentBraidServer != null) {
        log.info("shutting down braid server")
        currentBraidServer.stop().getOrThrow()
      }
      // The previous context is closed only after its server stops, and is replaced on success
      // and cleared on failure.
      currentBraidContext?.close()?.getOrThrow()
      val authProvider : ((Vertx) -> AuthProvider)? = daslConfig.auth?.build()

      val braidContext = BraidCordaContext.create(serviceHub, authProvider)
      try {
        log.info("starting braid for node $primaryLegalEntity with config $daslConfig")
        val braidConfig = findAndStartAllBraidServices(daslConfig.toBraidConfig(), braidContext)
        log.info("braid services setup. about to start webserver")

        val out = braidConfig.bootstrapAndLog(braidContext)
        currentBraidContext = braidContext

        out
      }
      catch (err: Throwable) {
        log.error("failed to start up services", err)
        // The new context is closed and awaited before rethrowing, so a failed start leaves no
        // context open.
        braidContext.close().getOrThrow()
        // The old server and context are closed by now, so the next restart must not stop them again.
        currentBraidContext = null
        // The throw aborts updateAndGet without storing a value, so the reference is cleared here
        // directly.
        braidServer.set(null)
        throw err
      }
    }
  }

  private fun watchForChanges(daslConfig: DaslConfig) {

    val certFile = daslConfig.http.certPath
    val keyFile = daslConfig.http.keyPath

    // Both paths must be set and both files must exist when the service starts; otherwise later
    // changes are ignored.
    if (null!=certFile && null!=keyFile && File(certFile).exists() && File(keyFile).exists()) {
      // setup file watchers
      log.info("setting up file watchers")
      FileWatcher
          .watch(certFile)
          .mergeWith(FileWatcher
              .watch(keyFile))
          .debounce(daslConfig.changeAbeyance.toMillis(), TimeUnit.MILLISECONDS)
          .doOnNext { (event, filePath) ->
            log.info("file watcher: $event $filePath")
          }
          .subscribe {
            log.info("detected change in certificate files. restarting")
            // A failed restart is logged and the watch goes on, so a later change restarts again.
            try {
              restart(daslConfig)
            } catch (err: Throwable) {
              log.error("failed to restart braid", err)
            }
          }
    }
    else {
      log.info("both cert and key paths not provided. not setting up file watchers")
    }
  }

}
