package id.zaldaro.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

import id.zaldaro.core.AbuseReport
import id.zaldaro.core.PendingOffer
import id.zaldaro.core.formatBytes

@Composable
private fun IncomingDialog(
    offer: PendingOffer
) {
    // This value only changes through the checkbox, which trusted peers never see, so for them
    // accept always receives false.
    var trust by remember { mutableStateOf(false) }
    val incoming = offer.offer
    AlertDialog(
        onDismissRequest = {}, // modal — harus dijawab
        confirmButton = {
            Button(onClick = { offer.accept(trust) }) { Text(stringResource(Str.Accept)) }
        },
        title = { Text(stringResource(Str.IncomingTitle)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // At most five names are listed. With 7 files, five are shown and the next line
                // adds "… dan 2 file lainnya".
                incoming.files.take(5).forEach { f ->
                    Text("• ${f.name} (${formatBytes(f.size)})")
                }
                // This line only appears with more than five files, so the count it shows is never
                // zero.
                if (incoming.files.size > 5) Text("… dan ${incoming.files.size - 5} file lainnya")
                Text("Total ${formatBytes(incoming.totalSize)}")
                Spacer(Modifier.height(8.dp))
                if (offer.trusted) {
                    // Tepercaya → tidak perlu kode OOB
                    Text("✓ Perangkat tepercaya", fontWeight = FontWeight.SemiBold)
                } else {
                    Text("Pastikan kode ini sama dengan di perangkat pengirim:")
                    Text(
                        incoming.verificationCode,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = trust, onCheckedChange = { trust = it })
                        Text("Percayai perangkat ini (kode sudah cocok)", style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The context is read here because the onClick lambda below is not composable and
                // cannot read LocalContext itself.
                val context = LocalContext.current
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = offer::decline) { Text(stringResource(Str.Decline)) }
                    TextButton(onClick = {
                        sendReport(context, AbuseReport.body(incoming.peerName, incoming.peerPublicKey,
                            incoming.files.map { it.name }, System.currentTimeMillis(), "-"))
                    }) { Text(stringResource(Str.Report)) }
                }
            }
        }
    )
}

/** Buka draf email laporan abuse. Pesan dari peserta tidak pernah dijalankan/dibuka. */
private fun sendReport(context: android.content.Context, body: String) {
    val intent = Intent(Intent.ACTION_SENDTO).apply {
        // Only the body goes through Uri.encode, so newlines, '&' or '?' from peer and file names
        // cannot cut the query short.
        data = Uri.parse("mailto:${AbuseReport.RECIPIENT}?subject=Abuse Report Zaldaro&body=" + Uri.encode(body))
    }
    // startActivity throws when no app handles mailto:, so a toast is shown instead of letting the
    // report button crash the dialog.
    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        android.widget.Toast.makeText(context, context.getString(Str.ReportNoEmailApp), android.widget.Toast.LENGTH_LONG).show()
    }
}

@Composable
private fun TransferCard(session: UiSession, onCancel: () -> Unit) {
    // progress is a 0..1 fraction scaled to a whole percent, e.g. 0.456 gives 46.
    val p = (session.progress * 100).roundToInt()
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(stringResource(Str.ParticipantFmt, session.peerName, session.sessionId))
            Text(
                if (session.isSend) stringResource(Str.StatusSending)
                else stringResource(Str.StatusReceiving),
                fontWeight = FontWeight.SemiBold
            )
            session.fileName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            LinearProgressIndicator(progress = { session.progress }, modifier = Modifier.fillMaxWidth())
            Text("$p%  ·  ${formatBytes(session.done)} / ${formatBytes(session.total)}")
            // The folder note only applies to receiving, so it is hidden while sending even when
            // folderCapable is set.
            if (!session.isSend && session.folderCapable)
                Text(stringResource(Str.FolderNote), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onCancel) { Text(stringResource(Str.Cancel)) }
        }
    }
}

@Composable
private fun ResultCard(ok: Boolean, message: String, onClear: () -> Unit) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(if (ok) stringResource(Str.ResultSuccess) else stringResource(Str.ResultFailed), fontWeight = FontWeight.Bold)
            Text(message)
            TextButton(onClick = onClear) { Text(stringResource(Str.Close)) }
        }
    }
}
