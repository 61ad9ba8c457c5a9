// Stand-in for Corda's ServiceHub (stubs/): the node as its services see it.
package net.corda.core.node

import javax.persistence.EntityManager

/**
 * What the node offers the services that it builds.
 */
interface ServiceHub {
    /** Runs the block on an entity manager over the node's database and returns what it gives. */
    fun <T> withEntityManager(block: EntityManager.() -> T): T
}
