/*
 * JPA entity, serializable by Corda, storing one row per distribution group in table ddg. Rows are
 * keyed by a UUID kept as characters and indexed on linear_id, and DataDistributionGroupSchemaV1
 * maps it.
 */
package io.symeza.workflows.commons.distribution.impl

import java.util.UUID

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Index
import javax.persistence.Table

import net.corda.core.serialization.CordaSerializable

import org.hibernate.annotations.Type

@CordaSerializable
@Entity
@Table(name = "ddg",
        indexes = [Index(name = "dasl_ddg_record_idx", columnList = "linear_id")]
)
class DataDistributionGroup {

    @Id
    @Column(name = "linear_id", nullable = false)
    @Type(type = "uuid-char")
    lateinit var linearId: UUID

    @Column(name = "description", nullable = false)
    lateinit var description: String
        /**
         * description can only be set by the constructor or when the row is loaded.
         */
        private set

    constructor(linearId: UUID,
                description: String) {
        this.linearId = linearId
        this.description = description
    }

    /**
     * No-argument constructor for JPA, which leaves both lateinit fields unset until the row is
     * loaded.
     */
    constructor()
}
