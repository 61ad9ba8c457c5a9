/*
 * Runs the example's main with standard output captured, and expects the debug summary to report
 * two DBTransaction rows removed, the two ids that main marks.
 */
package com.r3.vaultrecycler.example

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertContains

class ExampleTest {
    @Test
    fun `the example starts a node and prints the cleanup summary`() {
        val output = ByteArrayOutputStream()
        val standardOut = System.out
        System.setOut(PrintStream(output, true))
        try {
            main()
        } finally {
            // Restores the real standard output even when main throws, so later tests still print
            // to the console.
            System.setOut(standardOut)
        }
        assertContains(output.toString(), "removed from the Vault Tables (#Entries)\nDBTransaction: 2\n")
    }
}
