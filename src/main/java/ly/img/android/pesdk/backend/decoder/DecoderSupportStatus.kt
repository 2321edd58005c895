package ly.img.android.pesdk.backend.decoder

/**
 * How far a decoder got with a file; only [isSupported] states can be read by it.
 */
enum class DecoderSupportStatus(val isSupported: Boolean) {
    /**
     * UNKNOWN reads as unsupported, like every status but the two SUPPORTED ones.
     */
    UNKNOWN(false),
    CONTAINER_UNSUPPORTED(false),
    CODEC_UNSUPPORTED(false),
    CODEC_SUPPORTED(true),
    DECODING_UNSUPPORTED(false),
    DECODING_SUPPORTED(true),
    DECODING_CRASHED(false)
}
