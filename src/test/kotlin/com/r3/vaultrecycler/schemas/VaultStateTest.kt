package com.r3.vaultrecycler.schemas

import kotlin.test.Test
import kotlin.test.assertEquals
import net.corda.core.crypto.SecureHash

class VaultStateTest {
    /** A state whose nine fields each hold hashes of their own, one per number given. */
    private fun state(vararg numbers: Int): VaultState {
        val fields = (0 until 9).map { field -> numbers.map { SecureHash.parse("%064x".format(field * 100 + it)) }.toSet() }
        return VaultState(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], fields[8])
    }

    @Test
    fun `plus unions and minus subtracts field by field`() {
        assertEquals(state(1, 2, 3), state(1, 2) + state(2, 3))
        assertEquals(state(1), state(1, 2) - state(2, 3))
        assertEquals(state(), state(1) - state(1, 2))
    }
}
