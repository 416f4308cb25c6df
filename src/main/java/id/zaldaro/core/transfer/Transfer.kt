/*
 * Runs one file transfer over a SecureChannel, with one side offering and streaming files and the
 * other side deciding, storing and checking them. The sender sends an Offer and waits for a
 * Decision, which may carry a resume point. It then streams each file as Data frames, follows each
 * file with a FileEnd that holds the SHA-256 hex of the whole file, sends Done and waits for a
 * Result. The receiver follows the same order, keeping the file index, sink, digest and byte count
 * in a PartialReceive so that, when resume hooks are active, an IOException can suspend that state
 * instead of discarding it.
 */
package id.zaldaro.core.transfer

import id.zaldaro.core.crypto.SecureChannel
import id.zaldaro.core.protocol.CHUNK_SIZE
import id.zaldaro.core.protocol.Control
import id.zaldaro.core.protocol.Frame
import id.zaldaro.core.protocol.FrameCodec
import id.zaldaro.core.protocol.ProtocolException
import id.zaldaro.core.protocol.ResumePoint

import java.io.IOException
import java.security.MessageDigest

/** Batas jumlah file dalam satu pengiriman. */
private const val MAX_FILES = 10_000

/**
 * Formats each byte as two lowercase hex digits, so a SHA-256 digest becomes 64 characters;
 * calling digest() also resets the MessageDigest.
 */
private fun MessageDigest.hex(): String =
    digest().joinToString("") { "%02x".format(it) }

/** Pembuat digest SHA-256 untuk verifikasi integritas per file. */
internal fun sha256(): MessageDigest = MessageDigest.getInstance("SHA-256")

private fun SecureChannel.sendControl(control: Control) = send(FrameCodec.encode(control))

/**
 * A Data frame where a control message is expected breaks the message order and is rejected.
 */
private fun SecureChannel.receiveControl(): Control = when (val frame = FrameCodec.decode(receive())) {
    is Frame.ControlFrame -> frame.control
    is Frame.Data -> throw ProtocolException("Data file diterima di luar urutan")
}

/** Sisi pengirim: tawarkan file, tunggu keputusan, lalu kirim per file dengan hash. */
fun sendFiles(
    channel: SecureChannel,
    files: List<FileSource>,
    progress: ProgressListener = ProgressListener { _, _ -> },
    transferId: String? = null,
): TransferOutcome {
    // Fails with IllegalArgumentException rather than ProtocolException, before anything is sent.
    require(files.isNotEmpty() && files.size <= MAX_FILES)

    channel.sendControl(Control.Offer(files.map { it.meta }, transferId))

    val resumeFrom = when (val reply = channel.receiveControl()) {
        is Control.Decision -> {
            if (!reply.accepted) return TransferOutcome.Rejected
            reply.resumeFrom
        }
        is Control.Cancel -> return TransferOutcome.Failed(reply.reason)
        else -> throw ProtocolException("Balasan tidak terduga: $reply")
    }

    val startIndex = resumeFrom?.index ?: 0
    val startOffset = resumeFrom?.offset ?: 0L
    // Index may equal files.size only with offset 0, and offset may equal the file's size, which
    // means that file's FileEnd is still due; with sizes [100, 50], (0, 100) passes and (2, 5)
    // throws.
    if (startIndex < 0 || startIndex > files.size || startOffset < 0L ||
        (startIndex < files.size && startOffset > files[startIndex].meta.size) ||
        (startIndex == files.size && startOffset != 0L)
    ) {
        throw ProtocolException("Posisi lanjutan dari penerima tidak valid")
    }

    val total = files.sumOf { it.meta.size }
    // Progress starts at the bytes already held by the receiver; sizes [100, 50] with resume (1,
    // 20) give 120 of 150.
    var sent = files.take(startIndex).sumOf { it.meta.size } + startOffset
    val buffer = ByteArray(CHUNK_SIZE)
    progress.onProgress(sent, total)

    for (index in startIndex until files.size) {
        val source = files[index]
        // Every byte read feeds the digest, including bytes skipped on resume, so FileEnd always
        // carries the hash of the complete file.
        val digest = sha256()
        var fileSent = if (index == startIndex) startOffset else 0L
        var readBytes = 0L
        source.open().use { input ->
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                readBytes += read
                // Catches a file that grows while being read; the check after the loop catches one
                // that shrank.
                if (readBytes > source.meta.size) {
                    throw ProtocolException("${source.meta.name} berubah saat dikirim")
                }
                digest.update(buffer, 0, read)

                // Buang potongan yang sudah terkirim sebelumnya (mode lanjutkan).
                val skip = minOf(fileSent, read.toLong()).toInt()
                fileSent -= skip
                val remaining = read - skip
                if (remaining > 0) {
                    // Without a skip, the shared buffer is passed uncopied along with the count of
                    // valid bytes.
                    val chunk = if (skip == 0) buffer else buffer.copyOfRange(skip, read)
                    channel.send(FrameCodec.encodeData(chunk, remaining))
                    sent += remaining
                    progress.onProgress(sent, total)
                }
            }
        }
        if (readBytes != source.meta.size) {
            throw ProtocolException("${source.meta.name} berubah saat dikirim")
        }
        // Sent even when every byte of the file was skipped, because the receiver still waits for
        // it.
        channel.sendControl(Control.FileEnd(index, digest.hex()))
    }
    channel.sendControl(Control.Done)

    // The sender has no storage locations, so a success carries an empty list.
    return when (val result = channel.receiveControl()) {
        is Control.Result -> if (result.ok) {
            TransferOutcome.Completed(emptyList())
        } else {
            TransferOutcome.Failed(result.message ?: "Penerima melaporkan kegagalan")
        }
        is Control.Cancel -> TransferOutcome.Failed(result.reason)
        else -> throw ProtocolException("Balasan tidak terduga: $result")
    }
}

/** Sisi penerima: baca penawaran, minta keputusan UI, lalu simpan file. */
fun receiveFiles(
    channel: SecureChannel,
    peerName: String,
    peerPlatform: String,
    decide: (IncomingOffer) -> Boolean,
    sinkFactory: FileSinkFactory,
    progress: ProgressListener = ProgressListener { _, _ -> },
    resume: ResumeHooks? = null,
): TransferOutcome {
    val offer = when (val first = channel.receiveControl()) {
        is Control.Offer -> first
        else -> throw ProtocolException("Pesan pertama harus berupa penawaran file")
    }
    // Negative sizes are rejected here because the receive loop relies on comparing written bytes
    // against meta.size.
    if (offer.files.isEmpty() || offer.files.size > MAX_FILES || offer.files.any { it.size < 0 }) {
        throw ProtocolException("Penawaran file tidak valid")
    }

    // Mode lanjutkan aktif hanya bila pengatur tersedia dan pengirim memberi id transfer sepanjang 8..64.
    val hooks = resume.takeIf { it != null && offer.transferId?.length in 8..64 }
    // A non-null result means a stored partial receive exists; transferId cannot be null here,
    // since a null length fails the range check.
    val partial = hooks?.begin(channel.remoteFingerprint, offer.transferId!!, offer.files)

    val incoming = IncomingOffer(
        peerName = peerName,
        peerPlatform = peerPlatform,
        peerFingerprint = channel.remoteFingerprint,
        verificationCode = channel.verificationCode,
        files = offer.files,
        peerPublicKey = channel.remoteStatic,
        resuming = partial != null,
    )
    val accepted = decide(incoming)
    // Tanpa data lanjutan, mulai penerimaan dari awal.
    val state = partial ?: PartialReceive(offer.files)
    // If the decision cannot be sent, a loaded partial is handed back to suspend before the error
    // propagates.
    try {
        channel.sendControl(
            Control.Decision(accepted, partial?.let { ResumePoint(it.index, it.written) })
        )
    } catch (t: Exception) {
        if (partial != null) hooks?.suspend(partial)
        throw t
    }
    // Rejecting also aborts a resumed partial, and ends the hooks.
    if (!accepted) {
        state.abort()
        hooks?.end()
        return TransferOutcome.Rejected
    }

    val total = incoming.totalSize
    var received = state.transferred
    progress.onProgress(received, total)

    try {
        while (state.index < offer.files.size) {
            val meta = offer.files[state.index]
            // A resumed state keeps its open sink, digest and written count; only a file without a
            // sink gets a fresh digest and a count of zero.
            val sink = state.sink ?: sinkFactory.create(meta).also {
                state.sink = it
                state.digest = sha256()
                state.written = 0L
            }
            // A zero-byte file skips this loop and goes straight to its FileEnd.
            while (state.written < meta.size) {
                when (val frame = FrameCodec.decode(channel.receive())) {
                    is Frame.Data -> {
                        val bytes = frame.bytes
                        // With size 100 and 90 written, a 20-byte frame throws before anything is
                        // written.
                        if (bytes.size > meta.size - state.written) {
                            throw ProtocolException("Data melebihi ukuran file")
                        }
                        sink.output.write(bytes)
                        state.digest.update(bytes)
                        state.written += bytes.size
                        received += bytes.size
                        progress.onProgress(received, total)
                    }
                    is Frame.ControlFrame -> when (val control = frame.control) {
                        is Control.Cancel -> throw ProtocolException("Dibatalkan pengirim: ${control.reason}")
                        else -> throw ProtocolException("Pesan tidak terduga di tengah file: $control")
                    }
                }
            }
            val end = channel.receiveControl() as? Control.FileEnd
                ?: throw ProtocolException("Penanda akhir file tidak ditemukan")
            // Both the position and the hash must match, which also catches frames sent for a
            // different file.
            if (end.index != state.index || end.sha256 != state.digest.hex()) {
                throw ProtocolException("Hash ${meta.name} tidak cocok, file rusak")
            }
            // The output is closed before commit; the state is then reset so the next file gets
            // its own sink and digest.
            sink.output.close()
            state.locations.add(sink.commit())
            state.sink = null
            state.index += 1
            state.written = 0L
            state.digest = sha256()
        }
        if (channel.receiveControl() != Control.Done) {
            throw ProtocolException("Penanda selesai tidak ditemukan")
        }
        channel.sendControl(Control.Result(true))
        hooks?.end()
        return TransferOutcome.Completed(state.locations)
    } catch (t: IOException) {
        // Koneksi putus: simpan progres bila mode lanjutkan aktif, selain itu buang.
        if (hooks != null) {
            // Pushes buffered output to the sink before the state is saved; a flush failure is
            // ignored so that suspending still happens.
            runCatching { state.sink?.output?.flush() }
            hooks.suspend(state)
        } else {
            state.abort()
        }
        throw t
    } catch (t: Throwable) {
        // Kesalahan lain: buang progres dan beri tahu pengirim.
        state.abort()
        // The report is best effort, since the channel may already be broken, and the original
        // error is rethrown either way.
        runCatching { channel.sendControl(Control.Result(false, t.message)) }
        hooks?.end()
        throw t
    }
}
