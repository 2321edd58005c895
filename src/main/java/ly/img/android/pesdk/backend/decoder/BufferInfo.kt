package ly.img.android.pesdk.backend.decoder

/**
 * Meta data of one decoded buffer, as in MediaCodec.BufferInfo.
 */
interface BufferInfo {
    /**
     * The data spans size bytes from offset, as in MediaCodec.BufferInfo.
     */
    var size: Int
    var flags: Int
    var offset: Int
    var presentationTimeUs: Long
}
