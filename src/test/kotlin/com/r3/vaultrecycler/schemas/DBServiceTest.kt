package com.r3.vaultrecycler.schemas

import java.io.PrintWriter
import java.io.StringWriter
import kotlin.test.Test
import kotlin.test.assertEquals
import net.corda.core.crypto.SecureHash
import net.corda.node.Node

class DBServiceTest {
    private val node = Node(listOf(RecyclableTransactionSchemaV1, RecyclableAttachmentSchemaV1))
    private val service = DBService(node)
    /**
     * The numbers 1 to 3 become 64 hex digits, such as sixty-three zeros and then 1; SecureHash
     * compares them by digits, so they equal the hashes that DBService reads back.
     */
    private val ids = (1..3).map { SecureHash.parse("%064x".format(it)) }

    /** Records transactions 0 (linear), 1 (fungible) and 2 (linear) and attachments 0 to 2, and marks transactions 0 and 1 and attachment 1. */
    private fun recordAndMark() {
        // index != 1 makes transactions 0 and 2 linear and transaction 1 fungible.
        ids.forEachIndexed { index, id ->
            node.recordTransaction(id, linear = index != 1)
            node.recordAttachment(id)
        }
        node.transaction { service.createRecyclableEntries(ids.take(2), ids.subList(1, 2)) }
    }

    @Test
    fun `marking transactions again keeps one entry each`() {
        node.transaction { service.createRecyclableTxEntries(ids.take(2)) }
        // Id 1 is marked in both calls, so three entries, not four, show that marking again adds
        // no row.
        node.transaction { service.createRecyclableTxEntries(ids.drop(1)) }
        assertEquals(ids, service.allRecyclableTxEntries().sortedBy { it.toString() })
    }

    @Test
    fun `marking attachments again keeps one entry each`() {
        node.transaction { service.createRecyclableAttEntries(ids.take(2)) }
        node.transaction { service.createRecyclableAttEntries(ids.drop(1)) }
        assertEquals(ids, service.allRecyclableAttEntries().sortedBy { it.toString() })
    }

    @Test
    fun `marks transactions and attachments at once`() {
        node.transaction { service.createRecyclableEntries(ids.take(1), ids.drop(1)) }
        assertEquals(ids.take(1), service.allRecyclableTxEntries())
        assertEquals(ids.drop(1), service.allRecyclableAttEntries().sortedBy { it.toString() })
    }

    @Test
    fun `current entries leave out marked ids that the node never held`() {
        node.recordTransaction(ids[0], linear = true)
        node.recordAttachment(ids[1])
        // Marks all three ids in both tables, though the node holds only transaction 0 and
        // attachment 1.
        node.transaction { service.createRecyclableEntries(ids, ids) }
        assertEquals(ids.take(1), service.currentRecyclableTxEntries())
        assertEquals(ids.subList(1, 2), service.currentRecyclableAttEntries())
    }

    @Test
    fun `lists and counts the ids that each node table holds`() {
        node.recordTransaction(ids[0], linear = true)
        node.recordTransaction(ids[1], linear = false)
        node.recordAttachment(ids[2])
        // Transactions 0 and 1 each put one row in the transaction, note, state and party tables,
        // so those lists are compared as sets.
        val both = ids.take(2).toSet()
        assertEquals(both, service.allDBTransactionEntries().toSet())
        assertEquals(both, service.allTxNotesEntries().toSet())
        assertEquals(both, service.allVaultStatesEntries().toSet())
        assertEquals(both, service.allVaultStateParty().toSet())
        assertEquals(ids.take(1), service.allVaultLinearStateEntries())
        assertEquals(ids.subList(1, 2), service.allVaultFungibleStateEntries())
        assertEquals(ids.drop(2), service.allAttachmentEntries())
        assertEquals(2, service.getNumOfEntriesTxTable())
        assertEquals(1, service.getNumOfEntriesAttTable())
    }

    @Test
    fun `clean up removes every row of the marked ids and writes nothing`() {
        recordAndMark()
        val output = StringWriter()
        node.transaction { service.cleanUpTables(false, PrintWriter(output)) }
        assertEquals("", output.toString())
        // Only transaction 2 was left unmarked, so only its rows remain. It was linear, so no
        // fungible state is left.
        val rest = ids.drop(2)
        assertEquals(rest, service.allDBTransactionEntries())
        assertEquals(rest, service.allTxNotesEntries())
        assertEquals(rest, service.allVaultStatesEntries())
        assertEquals(rest, service.allVaultLinearStateEntries())
        assertEquals(emptyList(), service.allVaultFungibleStateEntries())
        assertEquals(rest, service.allVaultStateParty())
        // Only attachment 1 was marked, so attachments 0 and 2 remain.
        assertEquals(listOf(ids[0], ids[2]), service.allAttachmentEntries().sortedBy { it.toString() })
    }

    @Test
    fun `clean up with debug writes the entries before and those removed`() {
        recordAndMark()
        val output = StringWriter()
        node.transaction { service.cleanUpTables(true, PrintWriter(output)) }
        // Keeps the "table: count" lines and drops the summary line.
        val counts = output.toString().lines().filter { ": " in it && !it.startsWith("Summary") }
        // The first seven counts are the rows before cleanup: 3 per table, with 2 linear (ids 0
        // and 2) and 1 fungible. The last seven are the rows removed: 2 for marked transactions 0
        // and 1, split into 1 linear and 1 fungible, and 1 attachment.
        assertEquals(listOf("DBTransaction: 3", "VaultTxnNote: 3", "VaultStates: 3", "VaultLinearStates: 2", "VaultFungibleStates: 1",
                "PersistentParty: 3", "DBAttachment: 3", "DBTransaction: 2", "VaultTxnNote: 2", "VaultStates: 2",
                "VaultLinearStates: 1", "VaultFungibleStates: 1", "PersistentParty: 2", "DBAttachment: 1"), counts)
    }
}
