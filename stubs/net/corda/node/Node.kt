// Stand-in for a Corda node (stubs/): it hosts a CorDapp's schemas and services on an H2 database
// of its own, so that the CorDapp's code runs without the node itself.
package net.corda.node

import java.sql.DriverManager
import java.util.EnumSet
import java.util.UUID
import javax.persistence.EntityManager
import liquibase.Liquibase
import liquibase.database.jvm.JdbcConnection
import liquibase.resource.ClassLoaderResourceAccessor
import net.corda.core.crypto.SecureHash
import net.corda.core.node.ServiceHub
import net.corda.core.schemas.MappedSchema
import net.corda.node.services.persistence.DBTransactionStorage.DBTransaction
import net.corda.node.services.persistence.NodeAttachmentService.DBAttachment
import net.corda.node.services.vault.VaultSchemaV1
import net.corda.nodeapi.internal.persistence.currentDBSession
import net.corda.nodeapi.internal.persistence.transactionSession
import org.hibernate.boot.MetadataSources
import org.hibernate.boot.registry.StandardServiceRegistryBuilder
import org.hibernate.tool.hbm2ddl.SchemaExport
import org.hibernate.tool.schema.TargetType

/**
 * A node started with the CorDapp's schemas: its own tables come from Hibernate, the CorDapp's from
 * each schema's changelog, run by Liquibase from migration/ on the classpath.
 */
class Node(schemas: List<MappedSchema>) : ServiceHub {
    private val nodeTypes = listOf(DBTransaction::class.java, DBAttachment::class.java, VaultSchemaV1.VaultTxnNote::class.java,
            VaultSchemaV1.VaultStates::class.java, VaultSchemaV1.VaultLinearStates::class.java,
            VaultSchemaV1.VaultFungibleStates::class.java, VaultSchemaV1.PersistentParty::class.java)
    private val sessionFactory = run {
        val url = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1"
        DriverManager.getConnection(url).use { connection ->
            for (schema in schemas) {
                Liquibase("migration/${schema.migrationResource}", ClassLoaderResourceAccessor(), JdbcConnection(connection)).update("")
            }
        }
        val registry = StandardServiceRegistryBuilder().applySetting("hibernate.connection.url", url).build()
        fun metadata(types: List<Class<*>>) = MetadataSources(registry).apply { types.forEach { addAnnotatedClass(it) } }.buildMetadata()
        SchemaExport().createOnly(EnumSet.of(TargetType.DATABASE), metadata(nodeTypes))
        metadata(nodeTypes + schemas.flatMap { it.mappedTypes }).buildSessionFactory()
    }

    /**
     * Runs the block in one database transaction, as a flow runs: commits when it returns, rolls
     * back when it throws. currentDBSession() gives the transaction's Session meanwhile.
     */
    fun <T> transaction(block: () -> T): T {
        val session = sessionFactory.openSession()
        transactionSession.set(session)
        val transaction = session.beginTransaction()
        try {
            return block().also { transaction.commit() }
        } catch (e: Throwable) {
            transaction.rollback()
            throw e
        } finally {
            transactionSession.remove()
            session.close()
        }
    }

    /** Runs the block on the open transaction's Session, or in a transaction of its own where none is open. */
    override fun <T> withEntityManager(block: EntityManager.() -> T): T {
        val session = transactionSession.get() ?: return transaction { currentDBSession().block() }
        return session.block()
    }

    /**
     * Records a transaction as the node does: its row, a note, one vault state that is linear or
     * fungible, and a party of that state.
     */
    fun recordTransaction(txId: SecureHash, linear: Boolean): Unit = transaction {
        val stateRef = VaultSchemaV1.PersistentStateRef(txId.toString())
        with(currentDBSession()) {
            save(DBTransaction(txId.toString()))
            save(VaultSchemaV1.VaultTxnNote(txId.toString()))
            save(VaultSchemaV1.VaultStates(stateRef))
            save(if (linear) VaultSchemaV1.VaultLinearStates(stateRef) else VaultSchemaV1.VaultFungibleStates(stateRef))
            save(VaultSchemaV1.PersistentParty(VaultSchemaV1.PersistentKey(stateRef)))
        }
    }

    /** Records an attachment as the node does. */
    fun recordAttachment(attId: SecureHash) {
        transaction { currentDBSession().save(DBAttachment(attId.toString())) }
    }
}
