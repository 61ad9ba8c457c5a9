// Stand-in for Corda's SingletonSerializeAsToken (stubs/).
package net.corda.core.serialization

/**
 * Base of a class that the node holds one instance of, such as a service.
 */
abstract class SingletonSerializeAsToken
