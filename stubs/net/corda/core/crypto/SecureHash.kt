// Stand-in for Corda's SecureHash (stubs/): a SHA-256 hash, kept as its 64 hex digits.
package net.corda.core.crypto

/**
 * A SHA-256 hash; two hashes are equal when their digits are.
 */
class SecureHash private constructor(private val hex: String) {
    companion object {
        /**
         * Parses a SHA-256 hash written as 64 hex digits, in either case, and refuses anything else.
         */
        fun parse(str: String): SecureHash {
            require(str.length == 64 && str.all { it in "0123456789abcdefABCDEF" }) { "Not a SHA-256 hash in hex: $str" }
            return SecureHash(str.uppercase())
        }
    }

    override fun equals(other: Any?) = other is SecureHash && other.hex == hex

    override fun hashCode() = hex.hashCode()

    /** Gives the hash back as 64 upper-case hex digits. */
    override fun toString() = hex
}
