package id.zaldaro.core

/** Transfer yang masih berjalan selalu di atas yang sudah selesai. */
internal class ActiveFirstComparator : Comparator<TransferState> {
    /**
     * Arguments are swapped because false sorts below true; this puts active transfers first.
     */
    override fun compare(a: TransferState, b: TransferState) = b.isActive.compareTo(a.isActive)
}
