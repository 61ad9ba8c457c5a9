// Stand-ins for the Corda node's transaction and attachment tables (stubs/): the id alone.
package net.corda.node.services.persistence

import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

/** The node's store of transactions. */
class DBTransactionStorage {
    /** A transaction that the node holds. */
    @Entity
    @Table(name = "node_transactions")
    class DBTransaction(@Id var txId: String = "")
}

/** The node's store of attachments. */
class NodeAttachmentService {
    /** An attachment that the node holds. */
    @Entity
    @Table(name = "node_attachments")
    class DBAttachment(@Id var attId: String = "")
}
