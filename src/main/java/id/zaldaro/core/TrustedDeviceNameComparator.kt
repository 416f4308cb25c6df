package id.zaldaro.core

// Buku perangkat dipercaya terurut nama tanpa memedulikan huruf besar-kecil.
internal class TrustedDeviceNameComparator : Comparator<TrustedDevice> {
    /**
     * Both names are lowercased, so "Alpha" and "alpha" compare equal.
     */
    override fun compare(a: TrustedDevice, b: TrustedDevice) =
        a.name.lowercase().compareTo(b.name.lowercase())
}
