/*
 * Version 1 of that family, mapping the DataDistributionGroupMember entity and naming the
 * changelog resource for its table.
 */
package io.symeza.workflows.commons.distribution.impl

import net.corda.core.schemas.MappedSchema

object DataDistributionGroupMemberSchemaV1 : MappedSchema(
        schemaFamily = DataDistributionGroupMemberSchema::class.java,
        version = 1,
        mappedTypes = listOf(DataDistributionGroupMember::class.java)) {
    override val migrationResource: String
        get() = "dasl-data-distribution-group-member-schema.changelog-master"
}
