/*
 * Version 1 of that family, mapping the DataDistributionGroup entity and naming the changelog
 * resource for its table.
 */
package io.symeza.workflows.commons.distribution.impl

import net.corda.core.schemas.MappedSchema

object DataDistributionGroupSchemaV1 : MappedSchema(
        schemaFamily = DataDistributionGroupSchema::class.java,
        version = 1,
        mappedTypes = listOf(DataDistributionGroup::class.java)) {
    override val migrationResource: String
        get() = "dasl-data-distribution-group-schema.changelog-master"
}
