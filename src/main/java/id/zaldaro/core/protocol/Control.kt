package id.zaldaro.core.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Control messages exchanged during a transfer.
 *
 * The hierarchy is a sealed class so it serializes polymorphically and
 * receivers can branch on the concrete subclass.
 */
@Serializable
sealed class Control {

    /** Sender offers a transfer of one or more files. `transferId` is optional. */
    @Serializable
    @SerialName("offer")
    data class Offer(
        val files: List<FileMeta>,
        val transferId: String? = null,
    ) : Control()

    /**
     * Guest accepts or declines the offer, optionally with a `resumeFrom`
     * point to continue a partially received transfer.
     */
    @Serializable
    @SerialName("decision")
    data class Decision(
        val accepted: Boolean,
        val resumeFrom: ResumePoint? = null,
    ) : Control()

    /** Sender signals it finished file `index`; carries the file's SHA-256. */
    @Serializable
    @SerialName("file_end")
    data class FileEnd(
        val index: Int,
        val sha256: String,
    ) : Control()

    /** Reports the outcome back to the sender, with an optional message. */
    @Serializable
    @SerialName("result")
    data class Result(
        val ok: Boolean,
        val message: String? = null,
    ) : Control()

    /** Aborts the transfer with a reason. */
    @Serializable
    @SerialName("cancel")
    data class Cancel(val reason: String) : Control()

    /** Signals the whole transfer is complete. */
    @Serializable
    @SerialName("done")
    data object Done : Control()
}
