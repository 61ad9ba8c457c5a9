// Stand-in for the Corda node's access to its current database transaction (stubs/).
package net.corda.nodeapi.internal.persistence

import org.hibernate.Session

/** The Session of the database transaction that is open on this thread, if any. */
val transactionSession = ThreadLocal<Session?>()

/**
 * Returns the Session of the node database transaction that is open on this thread.
 */
fun currentDBSession(): Session = transactionSession.get() ?: error("No database transaction is open")
