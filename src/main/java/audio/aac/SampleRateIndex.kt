/*
 * Maps a sample rate in Hz to AAC's sampling frequency index; from matches exactly and throws
 * otherwise.
 */
package audio.aac

/** AAC's sampling frequency index (ISO 14496-3, table 1.18), by sample rate. */
enum class SampleRateIndex(val sampleRate: Int, val value: Int) {
    F96000(96000, 0),
    F88200(88200, 1),
    F64000(64000, 2),
    F48000(48000, 3),
    F44100(44100, 4),
    F32000(32000, 5),
    F24000(24000, 6),
    F22050(22050, 7),
    F16000(16000, 8),
    F12000(12000, 9),
    F11025(11025, 10),
    F8000(8000, 11),
    F7350(7350, 12);

    companion object {
        /**
         * A linear search for an exact rate: from(44100) gives F44100 with value 4, while
         * from(44000) throws.
         */
        fun from(sampleRate: Int): SampleRateIndex = values().firstOrNull { it.sampleRate == sampleRate }
            ?: throw IllegalArgumentException("AAC has no index for $sampleRate Hz")
    }
}
