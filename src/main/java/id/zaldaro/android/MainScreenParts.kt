/*
 * Compose pieces for a file-transfer screen. transferRowContent turns one TransferState into a
 * title, a status line from statusText, timing text, an optional verification code, progress and
 * action buttons, and picks which controls appear from status and direction. The remaining
 * composables are dialogs for renaming, incoming offers and trusted or blocked devices, plus a QR
 * image. Callers supply state and callbacks, except TrustedDevicesDialog, which calls untrust and
 * unblock on the node directly by fingerprint. Timing text refreshes through a `now` state that a
 * ticker updates only while the transfer is active.
 */
package id.zaldaro.android

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import id.zaldaro.core.Direction
import id.zaldaro.core.PendingOffer
import id.zaldaro.core.TransferState
import id.zaldaro.core.TransferStatus
import id.zaldaro.core.TrustedDevice
import id.zaldaro.core.ZaldaroNode
import id.zaldaro.core.formatBytes
import id.zaldaro.core.timingText

// Satu baris transfer: judul, status, waktu, progres dan tombol aksinya.
@Composable
fun transferRowContent(
    state: TransferState,
    onCancel: () -> Unit,
    /** Tampilkan tawaran "percayai perangkat ini" setelah transfer selesai. */
    canTrust: Boolean,
    onTrust: () -> Unit,
    /** Tampilkan tawaran "blokir perangkat ini" pada transfer terima yang sudah tidak aktif. */
    canBlock: Boolean,
    onBlock: () -> Unit,
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Any direction other than Send reads as incoming ("Dari").
        val arah = if (state.direction == Direction.Send) "Ke" else "Dari"
        // Relay takes precedence when both flags are set, and neither flag gives an empty suffix.
        val cara =
            if (state.viaRelay) " · lewat internet"
            else if (state.viaNearby) " · tanpa Wi-Fi"
            else ""
        // For example, sending three files to peer "A" over relay gives "Ke A · 3 file ·
        // <formatted size> · lewat internet".
        Text(
            "$arah ${state.peerName} · ${state.files.size} file · ${formatBytes(state.total)}$cara",
            fontWeight = FontWeight.SemiBold,
        )
        Text(statusText(state), style = MaterialTheme.typography.bodySmall)

        // `now` diperbarui berkala agar teks waktu ikut diperbarui; hanya
        // selama transfer masih aktif.
        val now = remember { mutableStateOf(System.currentTimeMillis()) }
        // The effect is keyed by state.id, so a different transfer restarts the ticker. Once
        // isActive turns false the effect leaves composition and its coroutine is cancelled, which
        // freezes `now` at its last value.
        if (state.isActive) LaunchedEffect(state.id) { NowTicker(now)(this) }
        Text(
            timingText(state, now.value),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Kode yang harus dicocokkan pengirim selama kunci peer belum terverifikasi.
        if (
            state.status == TransferStatus.WaitingForAccept &&
            state.direction == Direction.Send &&
            !state.keyVerified
        ) {
            // Nothing is drawn when no code is present, even if every other condition holds.
            state.verificationCode?.let { code ->
                Text(
                    code,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }

        // The total > 0 check keeps the lambda from dividing by zero. For example, 512 of 2048
        // bytes gives 0.25.
        if (state.status == TransferStatus.Transferring && state.total > 0) {
            LinearProgressIndicator(
                progress = { state.transferred.toFloat() / state.total.toFloat() },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (state.isActive) {
            OutlinedButton(onClick = onCancel) { Text("Batalkan") }
        }
        if (state.status == TransferStatus.Completed && canTrust) {
            TextButton(onClick = onTrust) {
                Text("Percayai ${state.peerName} (kode tadi cocok)")
            }
        }

        // File yang sudah diterima — bisa dibuka langsung dari sini (paling
        // banyak lima, dipasangkan menurut urutan).
        if (state.direction == Direction.Receive && state.status == TransferStatus.Completed) {
            val context = LocalContext.current
            // zip stops at the shorter list, so files without a matching location get no row.
            // take(5) then caps the list, so 8 files with 8 locations show 5 rows.
            state.locations.zip(state.files).take(5).forEach { (location, file) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        file.name,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { openReceivedFileAt(context, location, file) }) { Text("Buka") }
                }
            }
            // The count uses files.size rather than the number of zipped rows. With 8 files this
            // shows "… dan 3 file lainnya".
            if (state.files.size > 5) {
                Text(
                    "… dan ${state.files.size - 5} file lainnya",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            TextButton(onClick = { openDownloads(context) }) { Text("Buka Unduhan") }
        }
        // This applies to every finished receive, whether completed, rejected, failed or
        // cancelled. Remove and report are always offered, and block only when canBlock is set.
        if (state.direction == Direction.Receive && !state.isActive) {
            val context = LocalContext.current
            Row(verticalAlignment = Alignment.Top) {
                if (canBlock) {
                    TextButton(onClick = onBlock) {
                        Text("Blokir ${state.peerName}")
                    }
                }
                TextButton(onClick = { removeTransfer(context, state) }) { Text("Hapus") }
                TextButton(onClick = { reportAbuse(context, state) }) { Text("Laporkan") }
            }
        }
    }
}

@Composable
internal fun RenameDialog(
    current: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    // rememberSaveable keeps typed text across configuration changes. `current` seeds it only on
    // first composition, so later changes to `current` do not reset the field.
    var text by rememberSaveable { mutableStateOf(current) }
    // Save stays disabled for empty or whitespace-only text, and the text is passed to onSave
    // untrimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onSave(text) },
                enabled = text.isNotBlank(),
            ) { Text("Simpan") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
        title = { Text("Ganti nama") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Nama ini tampil di perangkat lain. ID perangkat tetap sama.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // A paste that would push the text past the limit is dropped whole rather than
                // truncated, so the counter never exceeds 40/40.
                OutlinedTextField(
                    value = text,
                    // Input longer than 40 characters is ignored.
                    onValueChange = { if (it.length <= 40) text = it },
                    singleLine = true,
                    supportingText = { Text("${text.length}/40") },
                )
            }
        },
    )
}

@Composable
internal fun IncomingDialog(offer: PendingOffer) {
    val inviteOffer = offer.offer
    // The flag is keyed by the offer, so it starts again at false for each new PendingOffer. The
    // same state object is shared by the confirm button and the text content.
    val isTrustedOffer = remember(offer) { mutableStateOf(false) }
    // An empty onDismissRequest means tapping outside does not close the dialog. It closes only
    // through its buttons.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { incomingDialogConfirm(offer, isTrustedOffer) },
        dismissButton = { incomingDialogDismiss(offer) },
        title = { Text("${inviteOffer.peerName} ingin mengirim ${inviteOffer.files.size} file") },
        text = { incomingDialogText(inviteOffer, offer, isTrustedOffer) },
    )
}

@Composable
internal fun QrImage(text: String, modifier: Modifier) {
    // Encoding reruns only when `text` changes. Passing 0 for width and height makes the writer
    // return its minimal matrix, and MARGIN 2 sets the quiet-zone width.
    val bitmap = remember(text) {
        val matrix = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(EncodeHintType.MARGIN to 2),
        )
        val size = matrix.width
        // Each matrix cell becomes exactly one bitmap pixel, black when set and white otherwise.
        // The image is scaled up when drawn.
        Bitmap.createBitmap(size, matrix.height, Bitmap.Config.ARGB_8888).also { bmp ->
            for (y in 0 until matrix.height) {
                for (x in 0 until size) {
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

/**
 * The result is the status line under the row title. Some states append or substitute t.message.
 */
private fun statusText(t: TransferState): String = when (t.status) {
    // A message, when present, replaces the default connecting text.
    TransferStatus.Connecting -> t.message ?: "Menghubungkan…"
    TransferStatus.WaitingForAccept -> when {
        // We're the receiver: the decision is ours.
        t.direction == Direction.Receive -> "Menunggu keputusan Anda"
        // Receiver's key is verified, so no code needs comparing.
        t.keyVerified -> "Menunggu diterima (kunci penerima terverifikasi)"
        else -> "Menunggu diterima. Cocokkan kode ini dengan layar penerima:"
    }
    // For example, 1 MB of 4 MB with message "x" reads "<1 MB> / <4 MB> · x". With no message, no
    // separator is added.
    TransferStatus.Transferring ->
        "${formatBytes(t.transferred)} / ${formatBytes(t.total)}" +
            (t.message?.let { " · $it" } ?: "")
    // Receive text names a fixed save folder, and Send shows only "Terkirim".
    TransferStatus.Completed ->
        if (t.direction == Direction.Receive)
            "Tersimpan di Download/Zaldaro"
        else "Terkirim"
    TransferStatus.Rejected -> "Ditolak"
    TransferStatus.Failed -> "Gagal: ${t.message}"
    TransferStatus.Cancelled -> "Dibatalkan"
}

/**
 * The lists come from the caller, so after untrust or unblock the cards change only when the
 * caller passes updated lists.
 */
@Composable
internal fun TrustedDevicesDialog(
    devices: List<TrustedDevice>,
    blocked: List<TrustedDevice>,
    node: ZaldaroNode,
    onDismiss: () -> Unit,
) {
    // The column scrolls because both lists together can exceed the dialog height.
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
                // The hint appears only when there are no trusted devices. The blocked section
                // below is handled separately.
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
                // The whole blocked section, heading included, is omitted when the list is empty.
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

/**
 * The card is full width, and the label and action come from the caller. TrustedDevicesDialog
 * pairs "Hapus" with untrust and "Buka blokir" with unblock.
 */
@Composable
private fun DeviceCard(device: TrustedDevice, label: String, onAction: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        deviceCardContent(onAction, device, label)
    }
}
