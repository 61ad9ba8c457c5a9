// Stand-in for Corda's CordaService (stubs/).
package net.corda.core.node.services

/**
 * Marks a class that the node builds once, with its ServiceHub, when it loads the CorDapp.
 */
@Target(AnnotationTarget.CLASS)
annotation class CordaService
