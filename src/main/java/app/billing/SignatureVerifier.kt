package app.billing

/**
 * Checks that a purchase's JSON was signed by the store with the app's licence key.
 */
object SignatureVerifier {
    /**
     * True only when signature is a valid signature of signedData under the app's key. The code
     * holds no key, so no signature verifies.
     */
    @JvmStatic
    fun verify(signedData: String, signature: String): Boolean = false
}
