package com.r3.vaultrecycler.example

import java.io.PrintWriter
import com.r3.vaultrecycler.schemas.DBService
import com.r3.vaultrecycler.schemas.RecyclableAttachmentSchemaV1
import com.r3.vaultrecycler.schemas.RecyclableTransactionSchemaV1
import net.corda.core.crypto.SecureHash
import net.corda.node.Node

/**
 * Does the node's part: starts a node with the CorDapp's schemas, builds DBService with it, records
 * a few transactions and attachments, marks some recyclable and cleans up with a summary.
 */
fun main() {
    val node = Node(listOf(RecyclableTransactionSchemaV1, RecyclableAttachmentSchemaV1))
    val service = DBService(node)
    val ids = (1..4).map { SecureHash.parse("%064X".format(it)) }
    ids.forEachIndexed { index, id ->
        node.recordTransaction(id, linear = index % 2 == 0)
        node.recordAttachment(id)
    }
    node.transaction { service.createRecyclableEntries(ids.take(2), ids.take(1)) }
    node.transaction { service.cleanUpTables(true, PrintWriter(System.out, true)) }
}
