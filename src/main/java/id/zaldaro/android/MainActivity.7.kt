package id.zaldaro.android

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.zaldaro.core.AbuseReport
import id.zaldaro.core.ShortCode
import id.zaldaro.core.TransferState
import id.zaldaro.core.protocol.FileMeta
import kotlinx.coroutines.delay

private fun transferRowValue(state: MutableState<Long>): Long = state.value

private fun setTransferRowValue(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun openReceivedFileAt(
    context: Context,
    contentUri: String,
    meta: FileMeta,
) {
    openReceivedFile(context, Uri.parse(contentUri), meta.mimeType)
}

private fun reportAbuse(context: Context, state: TransferState) {
    sendReport(context, AbuseReport.body(state))
}

private fun openReceivedFile(context: Context, uri: Uri, mimeType: String?) {
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mimeType ?: context.contentResolver.getType(uri) ?: "*/*")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "Tidak ada aplikasi untuk membuka file ini", Toast.LENGTH_SHORT).show()
    }
}

/** Buka riwayat unduhan untuk lokasi folder "Zaldaro/" berada. */
private fun openDownloads(context: Context) {
    try {
        // NEW_TASK lets this start from a non-Activity context.
        context.startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(
            context,
            "Buka aplikasi Files lalu masuk ke folder Download/Zaldaro",
            Toast.LENGTH_LONG,
        ).show()
    }
}

private fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        // Showing the URL lets the user open it by hand.
        Toast.makeText(context, url, Toast.LENGTH_LONG).show()
    }
}

private fun sendReport(context: Context, body: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(AbuseReport.mailto(body))))
    } catch (_: ActivityNotFoundException) {
        // With no mail app installed, the web report page is used instead.
        openUrl(context, "https://share.example/lapor")
    }
}

@Composable
private fun ShortCodeDialog(
    code: ShortCode,
    onNew: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Seeded with the current time so the first frame already shows the right countdown before the
    // first tick.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on the code, so the ticker restarts when a new code arrives and stops when the dialog
    // leaves composition. Each tick recomputes the remaining time.
    LaunchedEffect(code) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Clamped at zero so an expired code never shows a negative countdown and the colour and
    // status checks below switch together.
    val remaining = (code.expiresAt - now).coerceAtLeast(0L)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Selesai") } },
        dismissButton = { TextButton(onClick = onNew) { Text("Buat kode baru") } },
        title = { Text("Kode untuk penerima") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Splitting into single characters spaces them out, so "AB12" renders as "A B 1
                // 2".
                Text(
                    code.code.chunked(1).joinToString(" "),
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    color = if (remaining > 0) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outline
                    },
                )
                val status = if (remaining > 0) {
                    val min = remaining / 60_000
                    // Minutes stay unpadded while seconds are padded, so 125_000 ms remaining
                    // reads "2:05".
                    val sec = "%02d".format(remaining / 1_000 % 60)
                    "Ketik kode ini di Zaldaro pengirim (atau di share.example). " +
                        "Berlaku $min:$sec lagi, hanya sekali pakai."
                } else {
                    "Kode sudah kedaluwarsa. Buat kode baru."
                }
                Text(status, style = MaterialTheme.typography.bodySmall)
                Text(
                    "Saat file datang, cocokkan kode verifikasi 6 angka di kedua " +
                        "layar sebelum menekan Terima.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}
