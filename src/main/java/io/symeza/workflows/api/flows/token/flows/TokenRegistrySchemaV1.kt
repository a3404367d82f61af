/*
 * Version 1 of the registry schema, registering PersistentTokenRegistry so the node maps its
 * table.
 */
package io.symeza.workflows.api.flows.token.flows

import net.corda.core.schemas.MappedSchema

object TokenRegistrySchemaV1 : MappedSchema(
    schemaFamily = TokenRegistrySchema.javaClass,
    version = 1,
    mappedTypes = setOf(PersistentTokenRegistry::class.java)
) {
    /**
     * Names the Liquibase changelog the node runs to create the registry table.
     */
    override val migrationResource: String = "dasl-token-registry-schema.changelog-master"
}
