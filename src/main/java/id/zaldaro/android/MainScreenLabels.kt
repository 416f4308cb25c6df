/*
 * Holds fixed Indonesian label content as composable lambdas kept in vals, so each caller passes a
 * ready-made slot instead of building a new lambda. Each lambda only calls Text with a literal.
 * The receiver type decides where a lambda can be passed: RowScope ones fit row-scoped content
 * parameters, LazyItemScope ones fit lazy list item slots, and plain ones fit slots with no
 * receiver. No state is held, and the order of use does not matter.
 */
package id.zaldaro.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Because this is an object, each val is created once on first access, and every caller gets the
 * same lambda instance.
 */
internal object MainScreenLabels {
    /**
     * The RowScope receiver is unused in the body; it only makes the type match a row-scoped
     * content parameter.
     */
    internal val `lambda$519079459`: @Composable RowScope.() -> Unit = { Text("Ubah nama") }

    internal val `lambda$574574073`: @Composable RowScope.() -> Unit = { Text("Pindai QR & kirim") }

    internal val `lambda$1611402295`: @Composable RowScope.() -> Unit = { Text("QR saya") }

    /**
     * This is a plain composable with no receiver, so it cannot be passed where a RowScope content
     * lambda is expected, and the reverse also holds.
     */
    internal val `lambda$-1613867190`: @Composable () -> Unit = { Text(text = "Tempel link, atau ketik kode 5 huruf") }

    internal val `lambda$-2041865549`: @Composable RowScope.() -> Unit = { Text("Pilih file & kirim") }

    /**
     * Styled with the theme's titleLarge, so it follows whatever typography the surrounding
     * MaterialTheme supplies.
     */
    internal val `lambda$156530858`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Perangkat di sekitar", style = MaterialTheme.typography.titleLarge)
    }

    internal val `lambda$-152069079`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Mencari perangkat di Wi-Fi yang sama\u2026 Pastikan Zaldaro terbuka di perangkat lain, atau pindai QR-nya.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    internal val `lambda$528449494`: @Composable RowScope.() -> Unit = { Text("Bersihkan") }

    internal val `lambda$-1021073973`: @Composable RowScope.() -> Unit = { Text("Laporkan penyalahgunaan") }

    internal val `lambda$-2023248431`: @Composable () -> Unit = { Text(text = "Kirim ke HP ini") }

    /**
     * The same text also appears in lambda$-1106472385 and lambda$-1260636687; they are separate
     * vals, so editing one leaves the others unchanged.
     */
    internal val `lambda$60801866`: @Composable RowScope.() -> Unit = { Text("Tutup") }

    internal val `lambda$-2039900461`: @Composable () -> Unit = { Text(text = "Gagal") }

    internal val `lambda$496250810`: @Composable RowScope.() -> Unit = { Text("OK") }

    internal val `lambda$1330342194`: @Composable RowScope.() -> Unit = { Text("Bagikan link") }

    internal val `lambda$759653481`: @Composable RowScope.() -> Unit = { Text("Buat kode") }

    internal val `lambda$140112958`: @Composable RowScope.() -> Unit = { Text("Server\u2026") }

    internal val `lambda$2039410744`: @Composable () -> Unit = { Text(text = "Server relay") }

    /**
     * This value is only displayed as text; the lambda makes no network call, and nothing here
     * reads it back.
     */
    internal val `lambda$1334172584`: @Composable () -> Unit = { Text(text = "https://relay.contoh.id") }

    internal val `lambda$456897316`: @Composable RowScope.() -> Unit = { Text("Simpan") }

    /**
     * "Batal" here and in lambda$-515586305 are separate instances, as are the two "Simpan" vals.
     */
    internal val `lambda$-2096569997`: @Composable RowScope.() -> Unit = { Text("Batal") }

    internal val `lambda$-1361778575`: @Composable RowScope.() -> Unit = { Text("Batalkan") }

    internal val `lambda$2137423449`: @Composable RowScope.() -> Unit = { Text("Buka") }

    internal val `lambda$1794483326`: @Composable RowScope.() -> Unit = { Text("Buka folder Unduhan") }

    internal val `lambda$227791523`: @Composable RowScope.() -> Unit = { Text("Laporkan") }

    internal val `lambda$-1291508712`: @Composable () -> Unit = { Text(text = "Kode untuk mengirim ke HP ini") }

    internal val `lambda$-1106472385`: @Composable RowScope.() -> Unit = { Text("Tutup") }

    internal val `lambda$1346019197`: @Composable RowScope.() -> Unit = { Text("Kode baru") }

    internal val `lambda$1024039898`: @Composable () -> Unit = { Text(text = "Nama perangkat") }

    internal val `lambda$1790118510`: @Composable RowScope.() -> Unit = { Text("Simpan") }

    internal val `lambda$-515586305`: @Composable RowScope.() -> Unit = { Text("Batal") }

    internal val `lambda$714954357`: @Composable RowScope.() -> Unit = { Text("Blokir pengirim") }

    internal val `lambda$-1119474402`: @Composable RowScope.() -> Unit = { Text("Laporkan") }

    internal val `lambda$1104813985`: @Composable RowScope.() -> Unit = { Text("Terima") }

    internal val `lambda$1916628402`: @Composable RowScope.() -> Unit = { Text("Tolak") }

    internal val `lambda$-1565139254`: @Composable () -> Unit = { Text(text = "Perangkat tepercaya") }

    internal val `lambda$-1260636687`: @Composable RowScope.() -> Unit = { Text("Tutup") }
}
