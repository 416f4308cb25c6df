package id.zaldaro.core

/**
 * Kode pendek [LENGTH] karakter dari [ALPHABET] beserta waktu kedaluwarsanya.
 */
data class ShortCode(val code: String, val expiresAt: Long) {
    companion object {
        const val LENGTH = 5
        /**
         * Leaves out 0, 1, I, L and O, so normalize rejects codes containing them.
         */
        const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"

        /** Huruf besar tanpa spasi dan tanda hubung; null bila panjang atau karakternya tidak sah. */
        fun normalize(text: String): String? {
            // For example, "ab-c d3" becomes "ABCD3", which is valid.
            val clean = text.uppercase().filterNot { it == ' ' || it == '-' }
            return clean.takeIf { it.length == LENGTH && it.all { c -> c in ALPHABET } }
        }
    }
}
