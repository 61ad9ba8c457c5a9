/*
 * Version 1 of the transaction schema family; registers RecyclableTransaction with Corda and names
 * the changelog resource for its database migration.
 */
package com.r3.vaultrecycler.schemas

import net.corda.core.schemas.MappedSchema

object RecyclableTransactionSchemaV1 : MappedSchema(
    schemaFamily = RecyclableTransactionSchema::class.java,
    version = 1,
    mappedTypes = listOf(RecyclableTransaction::class.java)) {

    override val migrationResource: String = "vaultrecycler-tx.changelog-master.xml"
}
