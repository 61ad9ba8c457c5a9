/*
 * Empty marker class naming the schema family that RecyclableAttachmentSchemaV1 belongs to.
 */
package com.r3.vaultrecycler.schemas

class RecyclableAttachmentSchema
