/*
 * Records transaction and attachment IDs as recyclable in two tables of their own, reads them
 * back, and deletes matching rows from the node's transaction, vault and attachment tables. The
 * create methods write through the current DB session, and the read methods run HQL through the
 * service hub's entity manager, parsing each stored ID string into a SecureHash. cleanUpTables
 * takes every ID it deletes from the recyclable tables through subqueries, so those tables must be
 * filled first. With debug on, it prints row counts before and after the deletes to the given
 * writer.
 */
package com.r3.vaultrecycler.schemas

import java.io.PrintWriter
import javax.persistence.FlushModeType

import net.corda.core.crypto.SecureHash
import net.corda.core.node.ServiceHub
import net.corda.core.node.services.CordaService
import net.corda.core.serialization.SingletonSerializeAsToken
import net.corda.nodeapi.internal.persistence.currentDBSession

/**
 * As a CordaService it is created once per node with the node's ServiceHub, and
 * SingletonSerializeAsToken lets flows hold it by token instead of serializing it.
 */
@CordaService
class DBService(private val serviceHub: ServiceHub) : SingletonSerializeAsToken() {

	/**
	 * Must run inside an open node database transaction, because currentDBSession takes the
	 * session bound to it; an empty list writes nothing but still flushes.
	 */
	fun createRecyclableTxEntries(txIDList: List<SecureHash>) {
		val session = currentDBSession()
		// COMMIT mode stops Hibernate from auto-flushing before each query, so the explicit flush
		// below is what pushes the pending saves to the database before this method returns.
		session.setFlushMode(FlushModeType.COMMIT)
		for (txID in txIDList) {
			session.saveOrUpdate(RecyclableTransaction.from(txID))
		}
		session.flush()
	}

	fun allRecyclableTxEntries(): List<SecureHash> {
		return serviceHub.withEntityManager {
			val hqlSelectQuery = """
                from RecyclableTransaction
            """
			val query = this.createQuery(hqlSelectQuery)
			// Each row is a whole RecyclableTransaction entity; its stored string is parsed back,
			// and parse throws if a stored value is not a valid hash.
			query.resultList.map { SecureHash.parse((it as RecyclableTransaction).txID) }
		}
	}

	fun currentRecyclableTxEntries(): List<SecureHash> {
		return serviceHub.withEntityManager {
			// Keeps only recyclable IDs still present in node transaction storage: recyclable {A,
			// B} with storage {B, C} gives [B]. The escaped dollar sign stops Kotlin templating,
			// so HQL receives the nested entity name.
			val hqlQuery = "from RecyclableTransaction as dbTable where dbTable.txID in (select nodeTXTable.txId from DBTransactionStorage\$DBTransaction nodeTXTable) "
			val query = this.createQuery(hqlQuery)
			query.resultList.map { SecureHash.parse((it as RecyclableTransaction).txID) }
		}
	}

	fun createRecyclableAttEntries(attIDList: List<SecureHash>) {
		val session = currentDBSession()
		session.setFlushMode(FlushModeType.COMMIT)
		for (attID in attIDList) {
			session.saveOrUpdate(RecyclableAttachment.from(attID))
		}
		session.flush()
	}

	/**
	 * Transactions are written and flushed before attachments, both in the same current session.
	 */
	fun createRecyclableEntries(currentRecyclableTx: List<SecureHash>, currentRecyclableAtt: List<SecureHash>) {
		createRecyclableTxEntries(currentRecyclableTx)
		createRecyclableAttEntries(currentRecyclableAtt)
	}

	fun allRecyclableAttEntries(): List<SecureHash> {
		return serviceHub.withEntityManager {
			val hqlSelectQuery = """
                from RecyclableAttachment
            """
			val query = this.createQuery(hqlSelectQuery)
			query.resultList.map { SecureHash.parse((it as RecyclableAttachment).attID) }
		}
	}

	fun currentRecyclableAttEntries(): List<SecureHash> {
		return serviceHub.withEntityManager {
			// Same filter as for transactions: recyclable attachment IDs are kept only while the
			// node's attachment table still holds them.
			val hqlQuery = "from RecyclableAttachment as dbTable where dbTable.attID in (select nodeAttTable.attId from NodeAttachmentService\$DBAttachment nodeAttTable) "
			val query = this.createQuery(hqlQuery)
			query.resultList.map { SecureHash.parse((it as RecyclableAttachment).attID) }
		}
	}

	fun allDBTransactionEntries(): List<SecureHash> {
		return serviceHub.withEntityManager {
			// Selecting only the txId column makes each result a String rather than an entity,
			// hence the direct cast.
			val hqlSelectQuery = "select table.txId from DBTransactionStorage\$DBTransaction as table"
			val query = this.createQuery(hqlSelectQuery)
			query.resultList.map {
				SecureHash.parse(it as String)
			}
		}
	}

	fun allTxNotesEntries(): List<SecureHash> {
		return serviceHub.withEntityManager {
			val hqlSelectQuery = "select table.txId from VaultSchemaV1\$VaultTxnNote as table"
			val query = this.createQuery(hqlSelectQuery)
			query.resultList.map { SecureHash.parse(it as String) }
		}
	}

	fun allVaultStatesEntries(): List<SecureHash> {
		return serviceHub.withEntityManager {
			// Returns one element per state row, not per transaction, so a transaction with three
			// recorded states appears three times.
			val hqlSelectQuery = "select table.stateRef.txId from VaultSchemaV1\$VaultStates as table"
			val query = this.createQuery(hqlSelectQuery)
			query.resultList.map { SecureHash.parse(it as String) }
		}
	}

	fun allVaultLinearStateEntries(): List<SecureHash> {
		return serviceHub.withEntityManager {
			val hqlSelectQuery = "select table.stateRef.txId from VaultSchemaV1\$VaultLinearStates as table"
			val query = this.createQuery(hqlSelectQuery)
			query.resultList.map { SecureHash.parse(it as String) }
		}
	}

	fun allVaultFungibleStateEntries(): List<SecureHash> {
		return serviceHub.withEntityManager {
			val hqlSelectQuery = "select table.stateRef.txId from VaultSchemaV1\$VaultFungibleStates as table"
			val query = this.createQuery(hqlSelectQuery)
			query.resultList.map { SecureHash.parse(it as String) }
		}
	}

	fun allVaultStateParty(): List<SecureHash> {
		return serviceHub.withEntityManager {
			// The transaction ID sits inside the composite key's stateRef, so the path goes two
			// levels deep.
			val hqlSelectQuery = "select table.compositeKey.stateRef.txId from VaultSchemaV1\$PersistentParty as table"
			val query = this.createQuery(hqlSelectQuery)
			query.resultList.map { SecureHash.parse(it as String) }
		}
	}

	fun allAttachmentEntries(): List<SecureHash> {
		return serviceHub.withEntityManager {
			val hqlSelectQuery = "select table.attId from NodeAttachmentService\$DBAttachment as table"
			val query = this.createQuery(hqlSelectQuery)
			query.resultList.map {
				SecureHash.parse(it as String)
			}
		}
	}

	/**
	 * Deletes in one entity-manager block; the recyclable tables themselves are left as they are,
	 * so a second run finds nothing left to match.
	 */
	fun cleanUpTables(debug: Boolean, writer: PrintWriter) {

		// Local holder pairing a table label with a row count, used for both the before and the
		// after summaries.
		data class Results(val tableName: String, val numOfEntries: Int)

		if (debug) {
			writer.println("------------------- CleanUpExplorer [START] -------------------")
			val selectResults = ArrayList<Results>()
			/**
			 * Counts rows by loading every entity and taking the list size, so on large tables
			 * this debug pass loads all of them into memory.
			 */
			serviceHub.withEntityManager {

				val qDBTransaction = "from DBTransactionStorage\$DBTransaction"
				selectResults.add(Results("DBTransaction", this.createQuery(qDBTransaction).resultList.size))

				val qVaultTxnNote = "from VaultSchemaV1\$VaultTxnNote"
				selectResults.add(Results("VaultTxnNote", this.createQuery(qVaultTxnNote).resultList.size))

				val qVaultStates = "from VaultSchemaV1\$VaultStates"
				selectResults.add(Results("VaultStates", this.createQuery(qVaultStates).resultList.size))

				val qVaultLinearStates = "from VaultSchemaV1\$VaultLinearStates"
				selectResults.add(Results("VaultLinearStates", this.createQuery(qVaultLinearStates).resultList.size))

				val qVaultFungibleStates = "from VaultSchemaV1\$VaultFungibleStates"
				selectResults.add(Results("VaultFungibleStates", this.createQuery(qVaultFungibleStates).resultList.size))

				val qPersistentParty = "from VaultSchemaV1\$PersistentParty"
				selectResults.add(Results("PersistentParty", this.createQuery(qPersistentParty).resultList.size))
			}
			writer.println("Summary - Transactions in the Vault Tables (#Entries)")
			for (result in selectResults) {
				writer.println("${result.tableName}: ${result.numOfEntries}")
			}
			writer.println("Summary - Attachments in the Vault Table (#Entries)")
			/**
			 * Uses count(*) instead, through a separate entity-manager call.
			 */
			writer.println("DBAttachment: ${getNumOfEntriesAttTable()}")
			writer.println("----------------------------------------------------")
		}

		val cleanUpResults = ArrayList<Results>()
		// Assigned inside the lambda below and read after it, so it has to be a var declared out
		// here.
		var attEntries = 0

		// Subqueries selecting the IDs marked as recyclable
		val qSelectRecyclableTx = " (select recyclableTX.txID from RecyclableTransaction recyclableTX) "
		val qSelectRecyclableAtt = " (select recyclableATT.attID from RecyclableAttachment recyclableATT) "

		serviceHub.withEntityManager {
			// Stops auto-flush from running before each bulk delete within this block.
			this.setFlushMode(FlushModeType.COMMIT)

			// A bulk HQL delete runs straight in the database without loading entities, and
			// executeUpdate returns the number of rows removed, zero when nothing matches.
			val qDBTransaction = "delete DBTransactionStorage\$DBTransaction as dbTable where dbTable.txId in $qSelectRecyclableTx"
			cleanUpResults.add(Results("DBTransaction", this.createQuery(qDBTransaction).executeUpdate()))

			val qVaultTxnNote = "delete VaultSchemaV1\$VaultTxnNote as dbTable where dbTable.txId in $qSelectRecyclableTx"
			cleanUpResults.add(Results("VaultTxnNote", this.createQuery(qVaultTxnNote).executeUpdate()))

			val qVaultStates = "delete VaultSchemaV1\$VaultStates as dbTable where dbTable.stateRef.txId in $qSelectRecyclableTx"
			cleanUpResults.add(Results("VaultStates", this.createQuery(qVaultStates).executeUpdate()))

			val qVaultLinearStates = "delete VaultSchemaV1\$VaultLinearStates as dbTable where dbTable.stateRef.txId in $qSelectRecyclableTx"
			cleanUpResults.add(Results("VaultLinearStates", this.createQuery(qVaultLinearStates).executeUpdate()))

			val qVaultFungibleStates = "delete VaultSchemaV1\$VaultFungibleStates as dbTable where dbTable.stateRef.txId in $qSelectRecyclableTx"
			cleanUpResults.add(Results("VaultFungibleStates", this.createQuery(qVaultFungibleStates).executeUpdate()))

			val qPersistentParty = "delete VaultSchemaV1\$PersistentParty as dbTable where dbTable.compositeKey.stateRef.txId in $qSelectRecyclableTx"
			cleanUpResults.add(Results("PersistentParty", this.createQuery(qPersistentParty).executeUpdate()))

			// Attachments use their own subquery, so attachment IDs are matched only against
			// RecyclableAttachment.
			val qDBAttachment = "delete NodeAttachmentService\$DBAttachment as dbTable where dbTable.attId in $qSelectRecyclableAtt"
			attEntries = this.createQuery(qDBAttachment).executeUpdate()
		}

		// Counts are only printed after the deletes; with debug off the deletes still run and the
		// counts are discarded.
		if (debug) {
			writer.println("Summary - Transactions removed from the Vault Tables (#Entries)")
			for (result in cleanUpResults) {
				writer.println("${result.tableName}: ${result.numOfEntries}")
			}
			writer.println("Summary - Attachments removed from the Vault Tables (#Entries)")
			writer.println("DBAttachment: $attEntries")
			writer.println("------------------- CleanUpExplorer [END] -------------------")
		}
	}

	fun getNumOfEntriesAttTable(): Long {
		return serviceHub.withEntityManager {
			// count(*) in HQL returns a Long, so singleResult is cast to Long.
			createQuery("select count(*) from NodeAttachmentService\$DBAttachment").singleResult as Long
		}

	}

	/**
	 * Same count as for attachments, taken over node transaction storage.
	 */
	fun getNumOfEntriesTxTable(): Long {
		return serviceHub.withEntityManager {
			createQuery("select count(*) from DBTransactionStorage\$DBTransaction").singleResult as Long
		}
	}
}
