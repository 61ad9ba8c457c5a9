/*
 * Version 1 of the attachment schema family; registers RecyclableAttachment with Corda and names
 * the changelog resource for its database migration.
 */
package com.r3.vaultrecycler.schemas

import net.corda.core.schemas.MappedSchema

object RecyclableAttachmentSchemaV1 : MappedSchema(
    schemaFamily = RecyclableAttachmentSchema::class.java,
    version = 1,
    mappedTypes = listOf(RecyclableAttachment::class.java)) {

    override val migrationResource: String = "vaultrecycler-att.changelog-master.xml"
}
