/*
 * JPA entity storing one attachment hash per row of table RECYCLABLE_ATT; the companion factory
 * builds a row from a SecureHash via its string form.
 */
package com.r3.vaultrecycler.schemas

import java.io.Serializable

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

import net.corda.core.crypto.SecureHash

@Entity
@Table(name = "RECYCLABLE_ATT")
class RecyclableAttachment: Serializable {
    companion object {
        fun from(attId: SecureHash) : RecyclableAttachment {
            val dbObject = RecyclableAttachment()
            dbObject.attID = attId.toString()
            return dbObject
        }
    }
    /**
     * Primary key, so saving the same hash twice targets one row instead of adding another.
     */
    @Id
    @Column(name = "att_id", nullable = false)
    var attID: String = ""
}
