/*
 * JPA entity storing one transaction hash per row of table RECYCLABLE_TX; the companion factory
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
@Table(name = "RECYCLABLE_TX")
class RecyclableTransaction : Serializable {
    companion object {
        fun from(txId: SecureHash): RecyclableTransaction {
            val dbObject = RecyclableTransaction()
            dbObject.txID = txId.toString()
            return dbObject
        }
    }

    /**
     * Primary key, so saving the same hash twice targets one row instead of adding another.
     */
    @Id
    @Column(name = "tx_id", nullable = false)
    var txID: String = ""
}
