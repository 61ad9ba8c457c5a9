/*
 * Immutable bundle of nine SecureHash sets, one per category named by its fields. Two bundles
 * combine field by field through the plus and minus operators, which never move a hash from one
 * field to another. Both operators return a new VaultState and leave both inputs unchanged.
 */
package com.r3.vaultrecycler.schemas

import net.corda.core.crypto.SecureHash

data class VaultState(
        val currentRecyclableTx: Set<SecureHash>,
        val currentRecyclableAtt: Set<SecureHash>,
        val dbTransactions: Set<SecureHash>,
        val txNotes: Set<SecureHash>,
        val vaultFungibleStates: Set<SecureHash>,
        val vaultLinearStates: Set<SecureHash>,
        val vaultStates: Set<SecureHash>,
        val vaultStatesParty: Set<SecureHash>,
        val dbAttachments: Set<SecureHash>
) {
    /**
     * Field-wise union: if dbTransactions is {A,B} here and {B,C} in b, the result holds {A,B,C}.
     * B appears only once because each field is a Set.
     */
    operator fun plus(b: VaultState): VaultState {
        return VaultState(
                currentRecyclableTx = currentRecyclableTx + b.currentRecyclableTx,
                currentRecyclableAtt = currentRecyclableAtt + b.currentRecyclableAtt,
                dbTransactions = dbTransactions + b.dbTransactions,
                txNotes = txNotes + b.txNotes,
                vaultFungibleStates = vaultFungibleStates + b.vaultFungibleStates,
                vaultLinearStates = vaultLinearStates + b.vaultLinearStates,
                vaultStates = vaultStates + b.vaultStates,
                vaultStatesParty = vaultStatesParty + b.vaultStatesParty,
                dbAttachments = dbAttachments + b.dbAttachments
        )
    }

    /**
     * Field-wise difference, and the order matters: {A,B} minus {B,C} gives {A}, and C is ignored
     * because it is only in b. Subtracting a state from itself leaves all nine sets empty.
     */
    operator fun minus(b: VaultState): VaultState {
        return VaultState(
                currentRecyclableTx = currentRecyclableTx - b.currentRecyclableTx,
                currentRecyclableAtt = currentRecyclableAtt - b.currentRecyclableAtt,
                dbTransactions = dbTransactions - b.dbTransactions,
                txNotes = txNotes - b.txNotes,
                vaultFungibleStates = vaultFungibleStates - b.vaultFungibleStates,
                vaultLinearStates = vaultLinearStates - b.vaultLinearStates,
                vaultStates = vaultStates - b.vaultStates,
                vaultStatesParty = vaultStatesParty - b.vaultStatesParty,
                dbAttachments = dbAttachments - b.dbAttachments
        )
    }
}
