/*
 * Maps a channel count to AAC's channel configuration value; from throws for any count without an
 * entry.
 */
package audio.aac

/** AAC's channel configuration (ISO 14496-3, table 1.19), by channel count. */
enum class ChannelConfiguration(val channelCount: Int, val value: Int) {
    MONO(1, 1),
    STEREO(2, 2),
    THREE(3, 3),
    FOUR(4, 4),
    FIVE(5, 5),
    FIVE_ONE(6, 6),
    /**
     * Eight channels give value 7; seven channels have no entry, so from(7) throws.
     */
    SEVEN_ONE(8, 7);

    companion object {
        fun from(channelCount: Int): ChannelConfiguration = values().firstOrNull { it.channelCount == channelCount }
            ?: throw IllegalArgumentException("AAC has no configuration for $channelCount channels")
    }
}
