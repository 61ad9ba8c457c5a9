// Stand-in for Corda's MappedSchema (stubs/).
package net.corda.core.schemas

/**
 * A set of JPA entities that a CorDapp maps to its own tables, with the Liquibase changelog that
 * creates them.
 */
open class MappedSchema(schemaFamily: Class<*>, version: Int, val mappedTypes: Iterable<Class<*>>) {
    /** The changelog's name under migration/ on the classpath, or null where the schema has none. */
    open val migrationResource: String? = null
}
