package id.zaldaro.android

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.Direction
import id.zaldaro.core.TransferState
import id.zaldaro.core.TransferStatus
import id.zaldaro.core.TrustedDevice
import id.zaldaro.core.formatBytes

@Composable
private fun QrImage(text: String, modifier: Modifier) {
    // Keyed on text, so the QR matrix and bitmap are rebuilt only when the encoded text changes,
    // not on every recomposition.
    val bitmap = remember(text) {
        // Width and height 0 let ZXing use the smallest size the code needs, so each QR module
        // becomes one bitmap pixel and the Image scales it up. MARGIN 2 keeps a two-module white
        // quiet zone around the code.
        val matrix = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(EncodeHintType.MARGIN to 2),
        )
        val size = matrix.width
        Bitmap.createBitmap(size, matrix.height, Bitmap.Config.ARGB_8888).also { bmp ->
            for (y in 0 until matrix.height) {
                for (x in 0 until size) {
                    // Set modules are drawn black on white so the code keeps its contrast whatever
                    // the theme.
                    bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
        }.asImageBitmap()
    }
    Image(
        bitmap = bitmap,
        contentDescription = "QR pairing",
        modifier = modifier,
        filterQuality = FilterQuality.None, // sharp pixel edges
    )
}

private fun statusText(t: TransferState): String = when (t.status) {
    TransferStatus.Connecting -> t.message ?: "Menghubungkan…"
    // The direction check comes first, so on the receiving side keyVerified never changes the
    // text.
    TransferStatus.WaitingForAccept -> when {
        // We're the receiver: the decision is ours.
        t.direction == Direction.Receive -> "Menunggu keputusan Anda"
        // Receiver's key is verified, so no code needs comparing.
        t.keyVerified -> "Menunggu diterima (kunci penerima terverifikasi)"
        else -> "Menunggu diterima. Cocokkan kode ini dengan layar penerima:"
    }
    // Example: 1.5 MB of 10 MB with a message shows both sizes and then " · message". With no
    // message, only the sizes are shown.
    TransferStatus.Transferring ->
        "${formatBytes(t.transferred)} / ${formatBytes(t.total)}" +
            (t.message?.let { " · $it" } ?: "")
    TransferStatus.Completed ->
        if (t.direction == Direction.Receive)
            "Tersimpan di Download/Zaldaro"
        else "Terkirim"
    TransferStatus.Rejected -> "Ditolak"
    TransferStatus.Failed -> "Gagal: ${t.message}"
    TransferStatus.Cancelled -> "Dibatalkan"
}

@Composable
private fun TrustedDevicesDialog(
    devices: List<TrustedDevice>,
    blocked: List<TrustedDevice>,
    node: ZaldaroNode,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Tutup") }
        },
        title = { Text("Perangkat terpercaya") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Kiriman ke perangkat ini lewat Wi-Fi memakai kunci tersimpan: " +
                        "tidak perlu mencocokkan kode, dan perangkat lain yang menyamar " +
                        "akan ditolak. Kiriman dari perangkat ini tetap harus Anda terima.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // With no trusted devices, this hint replaces the list and the loop below draws
                // nothing.
                if (devices.isEmpty()) {
                    Text(
                        "Belum ada. Centang \"Percayai perangkat ini\" saat menerima file, " +
                            "atau tekan \"Percayai\" setelah transfer selesai.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                devices.forEach { device ->
                    DeviceCard(device, "Hapus") { node.untrust(device.fingerprint) }
                }
                // The whole blocked section, heading included, is left out when nothing is
                // blocked.
                if (blocked.isNotEmpty()) {
                    Text("Diblokir", fontWeight = FontWeight.SemiBold)
                    Text(
                        "Kiriman dari perangkat ini ditolak otomatis tanpa bertanya.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    blocked.forEach { device ->
                        DeviceCard(device, "Buka blokir") { node.unblock(device.fingerprint) }
                    }
                }
            }
        },
    )
}

@Composable
private fun DeviceCard(device: TrustedDevice, label: String, onAction: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(device.name, fontWeight = FontWeight.SemiBold)
            // Each fingerprint byte becomes two lowercase hex digits joined by colons. For
            // example, bytes 0x0a and 0xff show as "0a:ff".
            Text(
                device.fingerprint.joinToString(":") { "%02x".format(it) },
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
            )
            // A device with no lastSeen value gets no "seen" line.
            device.lastSeen?.let {
                Text(
                    "Terlihat ${formatLastSeen(it)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            TextButton(onClick = onAction) { Text(label) }
        }
    }
}
