package id.zaldaro.core.protocol

/**
 * Hasil decoding satu frame transfer. Frame data membawa byte mentah; frame kontrol membawa [Control].
 */
sealed class Frame {
    data class ControlFrame(val control: Control) : Frame()
    /**
     * Plain class, since equality on a ByteArray would compare references, not contents.
     */
    class Data(val bytes: ByteArray) : Frame()
}
