// Stand-in for the Corda node's vault tables (stubs/): each keyed by the transaction id it reads.
package net.corda.node.services.vault

import java.io.Serializable
import javax.persistence.Embeddable
import javax.persistence.EmbeddedId
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Table

/** The node's vault tables. */
object VaultSchemaV1 {
    /** Points at the transaction that made a state. */
    @Embeddable
    data class PersistentStateRef(var txId: String = "") : Serializable

    /** Keys a party by the state that it takes part in. */
    @Embeddable
    data class PersistentKey(var stateRef: PersistentStateRef = PersistentStateRef()) : Serializable

    /** A note on a transaction. */
    @Entity
    @Table(name = "vault_transaction_notes")
    class VaultTxnNote(@Id var txId: String = "")

    /** A state in the vault. */
    @Entity
    @Table(name = "vault_states")
    class VaultStates(@EmbeddedId var stateRef: PersistentStateRef = PersistentStateRef())

    /** A linear state in the vault. */
    @Entity
    @Table(name = "vault_linear_states")
    class VaultLinearStates(@EmbeddedId var stateRef: PersistentStateRef = PersistentStateRef())

    /** A fungible state in the vault. */
    @Entity
    @Table(name = "vault_fungible_states")
    class VaultFungibleStates(@EmbeddedId var stateRef: PersistentStateRef = PersistentStateRef())

    /** A party that takes part in a state. */
    @Entity
    @Table(name = "state_party")
    class PersistentParty(@EmbeddedId var compositeKey: PersistentKey = PersistentKey())
}
