package id.zaldaro.core

/** Lalu entri yang paling baru selesai lebih dulu; entri tanpa stempel selesai pakai waktu buat. */
internal class FinishedAtComparator(private val base: Comparator<TransferState>) : Comparator<TransferState> {
    override fun compare(a: TransferState, b: TransferState): Int {
        val byStatus = base.compare(a, b)
        // The base order decides first; timestamps only break its ties.
        if (byStatus != 0) return byStatus
        val tsA = a.finishedAt ?: a.createdAt
        val tsB = b.finishedAt ?: b.createdAt
        // Reversed so the later timestamp comes first, e.g. 200 before 100.
        return tsB.compareTo(tsA)
    }
}
