package id.zaldaro.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val indonesian: Locale = Locale.forLanguageTag("id-ID")

/** Ukuran dalam IEC: 1024 → "1,0 KB". */
fun formatBytes(bytes: Long): String {
    // Values below 1024 return whole bytes here, so units[unit] below is never read with unit =
    // -1.
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = -1
    // The loop stops at TB, so 2^50 bytes prints "1024,0 TB" instead of moving to a larger unit.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // The Indonesian locale gives a comma as the decimal separator, so 1536 prints as "1,5 KB".
    return String.format(indonesian, "%.1f %s", value, units[unit])
}

/** Durasi ringkas: "3 dtk", "2 mnt 5 dtk", "1 jam 20 mnt". */
fun formatDuration(ms: Long): String {
    // Rounds to the nearest second: 1499 ms gives "1 dtk" and 1500 ms gives "2 dtk".
    val seconds = (ms + 500) / 1000
    return when {
        seconds < 60 -> "$seconds dtk"
        seconds < 3600 -> {
            val m = seconds / 60
            val s = seconds % 60
            "$m mnt" + if (s > 0) " $s dtk" else ""
        }
        else -> {
            val h = seconds / 3600
            val m = (seconds % 3600) / 60
            "$h jam" + if (m > 0) " $m mnt" else ""
        }
    }
}

/**
 * Kecepatan rata-rata ("2,3 MB/dtk") — null bila waktunya di bawah 200 ms
 * atau belum ada byte.
 */
fun formatSpeed(bytes: Long, ms: Long): String? {
    if (ms < 200 || bytes <= 0) return null
    // This is bytes per second. For example, 3 000 000 bytes over 1500 ms gives 2 000 000, shown
    // as "1,9 MB/dtk".
    return formatBytes(bytes * 1000 / ms) + "/dtk"
}

/** Format "d MMM yyyy HH.mm" — jam 24 jam, pemisah titik. */
fun formatTime(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    val formatter = DateTimeFormatter.ofPattern("d MMM yyyy HH.mm", indonesian)
    return formatter.format(Instant.ofEpochMilli(epochMs).atZone(zone))
}

/**
 * Keterangan satu baris untuk kartu transfer: sedang mentransfer → durasi +
 * kecepatan; aktif lainnya → jam mulai; selesai → jam + durasi (+ kecepatan
 * kalau transfer selesai dengan sukses). Segmen null dilewati.
 */
fun timingText(t: TransferState, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
    // A transfer that has not finished is measured up to now, and this is null if the transfer
    // never started.
    val duration = t.startedAt?.let { (t.finishedAt ?: now) - it }
    if (t.isActive) {
        return if (t.status == TransferStatus.Transferring && duration != null) {
            listOfNotNull(
                "Berjalan " + formatDuration(duration),
                formatSpeed(t.transferred, duration),
            ).joinToString(" · ")
        } else {
            "Mulai " + formatTime(t.createdAt, zone)
        }
    }
    val verb = when (t.status) {
        TransferStatus.Completed -> if (t.direction == Direction.Receive) "Diterima" else "Terkirim"
        TransferStatus.Rejected -> "Ditolak"
        TransferStatus.Cancelled -> "Dibatalkan"
        else -> "Berhenti"
    }
    val parts = mutableListOf(verb + " " + formatTime(t.finishedAt ?: t.createdAt, zone))
    if (duration != null) {
        parts += formatDuration(duration)
        // Speed here uses the total size, not the transferred count, and only for completed
        // transfers.
        if (t.status == TransferStatus.Completed) formatSpeed(t.total, duration)?.let(parts::add)
    }
    return parts.joinToString(" · ")
}
