// Small stand-in for the braid REST framework, written for this project, on Vert.x 3.9.
package io.cordite.braid.core.service

import io.cordite.braid.core.config.BraidConfig

/** A REST service: it adds its paths to the config (see BraidConfig.amendRestConfig). */
interface ConfigurableBraidService {
    fun configureWith(config: BraidConfig): BraidConfig
}
