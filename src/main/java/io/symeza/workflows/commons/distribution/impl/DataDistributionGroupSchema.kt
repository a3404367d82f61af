/*
 * Marker object naming the schema family for DataDistributionGroupSchemaV1.
 */
package io.symeza.workflows.commons.distribution.impl

object DataDistributionGroupSchema
