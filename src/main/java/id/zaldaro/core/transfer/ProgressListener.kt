package id.zaldaro.core.transfer

/** Menerima progres transfer: [done] dari [total] byte. */
fun interface ProgressListener {
    fun onProgress(done: Long, total: Long)
}
