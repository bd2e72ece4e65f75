package app.service

/**
 * The MPEG-TS service that carries the cast: its type, id, name and provider, as the service
 * description table gives them.
 */
data class ServiceInfo(
    val type: ServiceType,
    val id: Short,
    val name: String,
    val providerName: String
) {
    /** DVB service types (EN 300 468, table 87). */
    enum class ServiceType(val value: Int) {
        DIGITAL_TV(0x01),
        DIGITAL_RADIO(0x02),
        ADVANCED_CODEC_DIGITAL_TV(0x19)
    }
}
