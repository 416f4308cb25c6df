package id.zaldaro.android

/** Satu sesi transfer seperti yang digambar TransferCard. */
data class UiSession(
    val sessionId: String,
    val peerName: String,
    val isSend: Boolean,
    val fileName: String?,
    /** 0..1 */
    val progress: Float,
    val done: Long,
    val total: Long,
    /** Penerima menyimpan ke folder (Download/Zaldaro). */
    val folderCapable: Boolean,
)
