/*
 * Turns one application information table section into Metadata holding an AitDescriptor for each
 * application that carries both an HTTP transport URL and a URL base descriptor. decode checks the
 * first byte, then parseAitTable walks the section with a bit reader. The walk skips the header
 * and common descriptors, then goes through the application loop and, within each application, its
 * descriptor loop. After each descriptor and each application, the reader jumps to the recorded
 * end offset, so unknown tags and partly read payloads never shift the walk. The result is null
 * when the first byte does not match or when no application qualifies.
 */
package app.ait;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;
import com.google.android.exoplayer2.metadata.SimpleMetadataDecoder;
import com.google.android.exoplayer2.util.ParsableBitArray;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class AitParser extends SimpleMetadataDecoder {

    private static final int AIT_DESCRIPTOR_TAG_TRANSPORT_PROTOCOL = 2;
    private static final int AIT_DESCRIPTOR_TAG_URL_BASE = 21;
    private static final int AIT_TRANSPORT_PROTOCOL_ID_HTTP = 3;

    @Override
    protected Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer) {
        // get() consumes the first byte. Any other value than 0x74 yields no metadata.
        if (buffer.get() != 0x74) {
            return null;
        }
        // The bit array starts at index 0 of the backing array, not at the buffer's position, so
        // the byte just checked is read again as part of the 12 skipped bits.
        return parseAitTable(new ParsableBitArray(buffer.array(), buffer.limit()));
    }

    private static Metadata parseAitTable(ParsableBitArray sectionData) {
        // skip the header bits before section_length
        sectionData.skipBits(12);
        int sectionLength = sectionData.readBits(12);
        // After 24 bits the byte position is 3, and section_length counts the bytes after that
        // field. Subtracting 4 stops the application loop before the trailing 4 bytes (the MPEG-2
        // section CRC). For example, section_length 100 gives sectionEnd 99.
        int sectionEnd = sectionData.getBytePosition() + sectionLength - 4;
        sectionData.skipBits(44);

        int commonDescriptorLength = sectionData.readBits(12);
        // At this point 80 bits have been consumed, which is exactly 10 bytes. That keeps the
        // reader byte-aligned, which skipBytes needs.
        sectionData.skipBytes(commonDescriptorLength);

        // skip reserved and application_loop_length
        sectionData.skipBits(16);

        List<AitDescriptor> aitDescriptors = new ArrayList<>();
        // Each application starts with a 9-byte header: 48 skipped bits, the 8-bit control code, 4
        // reserved bits and a 12-bit descriptor loop length.
        while (sectionData.getBytePosition() < sectionEnd) {
            // skip organisation_id and application_id
            sectionData.skipBits(48);
            int applicationControlCode = sectionData.readBits(8);

            // skip reserved
            sectionData.skipBits(4);
            int applicationDescriptorLoopLength = sectionData.readBits(12);
            int descriptorLoopEnd = sectionData.getBytePosition() + applicationDescriptorLoopLength;

            // Both parts reset for each application, so a URL from one application never completes
            // another.
            String baseUrl = null;
            String urlBase = null;
            while (sectionData.getBytePosition() < descriptorLoopEnd) {
                int descriptorTag = sectionData.readBits(8);
                int descriptorLength = sectionData.readBits(8);
                int descriptorEnd = sectionData.getBytePosition() + descriptorLength;
                if (descriptorTag == AIT_DESCRIPTOR_TAG_TRANSPORT_PROTOCOL) {
                    int protocolId = sectionData.readBits(16);
                    // skip transport_protocol_label
                    sectionData.skipBits(8);
                    if (protocolId == AIT_TRANSPORT_PROTOCOL_ID_HTTP) {
                        // The HTTP selector bytes repeat a URL, its length and its skipped
                        // extensions. If several URLs appear, the last one is kept.
                        while (sectionData.getBytePosition() < descriptorEnd) {
                            int urlLength = sectionData.readBits(8);
                            baseUrl = sectionData.readBytesAsString(urlLength, StandardCharsets.UTF_8);
                            int urlExtensionCount = sectionData.readBits(8);
                            for (int i = 0; i < urlExtensionCount; i++) {
                                int urlExtensionLength = sectionData.readBits(8);
                                sectionData.skipBytes(urlExtensionLength);
                            }
                        }
                    }
                } else if (descriptorTag == AIT_DESCRIPTOR_TAG_URL_BASE) {
                    // The whole payload of a URL base descriptor is taken as the string.
                    urlBase = sectionData.readBytesAsString(descriptorLength, StandardCharsets.UTF_8);
                }
                // setPosition takes bits, so the byte offset is multiplied by 8. For example,
                // descriptorEnd 40 moves to bit 320 whether or not the payload was fully read.
                sectionData.setPosition(descriptorEnd * 8);
            }
            sectionData.setPosition(descriptorLoopEnd * 8);
            // only applications with both URL parts are kept
            if (baseUrl == null || urlBase == null) {
                continue;
            }
            // The transport URL comes first. For example, "x/" and "app.html" give "x/app.html".
            AitDescriptor aitDescriptor = new AitDescriptor(applicationControlCode, baseUrl + urlBase);
            aitDescriptors.add(aitDescriptor);
        }
        return !aitDescriptors.isEmpty() ? new Metadata(aitDescriptors) : null;
    }
}
