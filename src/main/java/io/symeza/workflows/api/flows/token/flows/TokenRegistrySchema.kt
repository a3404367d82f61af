/*
 * Marker object whose class names the token registry schema family.
 */
package io.symeza.workflows.api.flows.token.flows

object TokenRegistrySchema
