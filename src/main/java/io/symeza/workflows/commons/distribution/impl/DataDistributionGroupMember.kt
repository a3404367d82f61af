/*
 * JPA entity, serializable by Corda, that stores one party per row in table ddg_record. Rows are
 * keyed by a generated Long. linear_id is indexed but not unique, so many rows can share one
 * linear_id.
 */
package io.symeza.workflows.commons.distribution.impl

import java.util.UUID

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.Index
import javax.persistence.Table

import net.corda.core.identity.Party
import net.corda.core.serialization.CordaSerializable

import org.hibernate.annotations.Type

@CordaSerializable
@Entity
@Table(name = "ddg_record",
        indexes = [Index(name = "dasl_ddg_member_record_idx", columnList = "linear_id")]
)
class DataDistributionGroupMember {

    @Id
    @GeneratedValue
    var id: Long = 0

    @Column(name = "linear_id", nullable = false)
    @Type(type = "uuid-char")
    lateinit var linearId: UUID

    @Column(name = "party", nullable = false)
    lateinit var party: Party

    constructor(id: Long, linearId: UUID, party: Party) {
        this.id = id
        this.linearId = linearId
        this.party = party
    }

    constructor(linearId: UUID,
                party: Party) : this(0L, linearId, party)

    constructor()
}
