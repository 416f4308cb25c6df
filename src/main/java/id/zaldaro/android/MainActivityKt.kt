package id.zaldaro.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.zaldaro.core.Direction
import id.zaldaro.core.TransferState
import id.zaldaro.core.TransferStatus
import id.zaldaro.core.formatBytes
import id.zaldaro.core.timingText

// Satu baris transfer: judul, status, waktu, progres dan tombol aksinya.
@Composable
fun TransferRow(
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
        val arah = if (state.direction == Direction.Send) "Ke" else "Dari"
        // If both flags are set, the relay label wins over the nearby label.
        val cara =
            if (state.viaRelay) " · lewat internet"
            else if (state.viaNearby) " · tanpa Wi-Fi"
            else ""
        Text(
            "$arah ${state.peerName} · ${state.files.size} file · ${formatBytes(state.total)}$cara",
            fontWeight = FontWeight.SemiBold,
        )
        Text(statusText(state), style = MaterialTheme.typography.bodySmall)

        // `now` diperbarui berkala agar teks waktu ikut diperbarui; hanya
        // selama transfer masih aktif.
        val now = remember { mutableStateOf(System.currentTimeMillis()) }
        // The effect is keyed on the transfer id, so a row showing a different transfer restarts
        // the ticker. Once the transfer stops being active, the effect leaves composition and is
        // cancelled, so the time text stops updating.
        if (state.isActive) LaunchedEffect(state.id) { tickNow(now) }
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
            // When there is no code, nothing is shown in this spot.
            state.verificationCode?.let { code ->
                Text(
                    code,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }

        // The total > 0 check avoids dividing by zero. For example, 512 of 2048 bytes gives a
        // progress of 0.25.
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
            // The context is read here in composition because the onClick lambdas are not
            // composable and cannot read LocalContext.
            val context = LocalContext.current
            // zip stops at the shorter list, so a file without a matching location gets no row.
            // take(5) then caps the list at five rows.
            state.locations.zip(state.files).take(5).forEach { (location, file) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        file.name,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { onFileClick(context, location, file) }) { Text("Buka") }
                }
            }
            // With 8 files this shows "… dan 3 file lainnya".
            if (state.files.size > 5) {
                Text(
                    "… dan ${state.files.size - 5} file lainnya",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            TextButton(onClick = { openDownloads(context) }) { Text("Buka Unduhan") }
        }
        if (state.direction == Direction.Receive && !state.isActive) {
            // Read during composition for the same reason: the click handler cannot read
            // LocalContext.
            val context = LocalContext.current
            Row(verticalAlignment = Alignment.Top) {
                if (canBlock) {
                    TextButton(onClick = onBlock) {
                        Text("Blokir ${state.peerName}")
                    }
                }
                // "Hapus" is offered on every inactive receive row, but the block button only
                // appears when canBlock is set.
                TextButton(onClick = { removeTransfer(context, state) }) { Text("Hapus") }
            }
        }
    }
}
