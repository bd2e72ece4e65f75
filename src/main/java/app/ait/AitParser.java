package app.ait;

import g3.e_2;
import g3.h_2;

import h5.d_2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import m4.a0_2;

/**
 * Builds one AitDescriptor per application that has both an HTTP base URL and a URL-base
 * descriptor.
 */
public final class AitParser extends h_2 {

    private static final int AIT_DESCRIPTOR_TAG_TRANSPORT_PROTOCOL = 2;
    private static final int AIT_DESCRIPTOR_TAG_URL_BASE = 21;
    private static final int AIT_TRANSPORT_PROTOCOL_ID_HTTP = 3;

    @Override
    protected g3.a_2 b(e_2 inputBuffer, ByteBuffer buffer) {
        // Sections whose first byte is not 0x74 are not parsed. Null means nothing was decoded.
        if (buffer.get() != 0x74) {
            return null;
        }
        return parseAitTable(new a0_2(buffer.array(), buffer.limit()));
    }

    private static g3.a_2 parseAitTable(a0_2 sectionData) {
        // skip the header bits before section_length
        sectionData.r(12);
        int sectionLength = sectionData.h(12);
        // section_length counts the bytes after the length field, including the trailing 4-byte
        // CRC_32. Subtracting 4 keeps the application loop off the CRC.
        int sectionEnd = sectionData.d() + sectionLength - 4;
        sectionData.r(44);

        int commonDescriptorLength = sectionData.h(12);
        sectionData.s(commonDescriptorLength);

        // skip reserved and application_loop_length
        sectionData.r(16);

        List<AitDescriptor> aitDescriptors = new ArrayList<>();
        while (sectionData.d() < sectionEnd) {
            // skip organisation_id and application_id
            sectionData.r(48);
            int applicationControlCode = sectionData.h(8);

            // skip reserved
            sectionData.r(4);
            int applicationDescriptorLoopLength = sectionData.h(12);
            int descriptorLoopEnd = sectionData.d() + applicationDescriptorLoopLength;

            String baseUrl = null;
            String urlBase = null;
            while (sectionData.d() < descriptorLoopEnd) {
                int descriptorTag = sectionData.h(8);
                int descriptorLength = sectionData.h(8);
                int descriptorEnd = sectionData.d() + descriptorLength;
                // Only the transport protocol and URL-base tags are read. Other tags are passed
                // over by the realignment below.
                if (descriptorTag == AIT_DESCRIPTOR_TAG_TRANSPORT_PROTOCOL) {
                    int protocolId = sectionData.h(16);
                    // skip transport_protocol_label
                    sectionData.r(8);
                    // Only protocol id 3 yields a URL. An application without it keeps baseUrl
                    // null and is dropped.
                    if (protocolId == AIT_TRANSPORT_PROTOCOL_ID_HTTP) {
                        while (sectionData.d() < descriptorEnd) {
                            // If several URL entries appear, the last one read wins.
                            int urlLength = sectionData.h(8);
                            baseUrl = sectionData.l(urlLength, d_2.a);
                            int urlExtensionCount = sectionData.h(8);
                            for (int i = 0; i < urlExtensionCount; i++) {
                                int urlExtensionLength = sectionData.h(8);
                                sectionData.s(urlExtensionLength);
                            }
                        }
                    }
                } else if (descriptorTag == AIT_DESCRIPTOR_TAG_URL_BASE) {
                    urlBase = sectionData.l(descriptorLength, d_2.a);
                }
                // Realigning to descriptorEnd passes over unknown tags and any bytes a descriptor
                // left unread.
                sectionData.p(descriptorEnd * 8);
            }
            sectionData.p(descriptorLoopEnd * 8);
            // only applications with both URL parts are kept
            if (baseUrl == null || urlBase == null) {
                continue;
            }
            // The two parts are joined with no separator. E.g. "a/" and "b.html" give "a/b.html".
            AitDescriptor aitDescriptor = new AitDescriptor(applicationControlCode, baseUrl + urlBase);
            aitDescriptors.add(aitDescriptor);
        }
        // A section with no usable application returns null, not an empty table.
        return !aitDescriptors.isEmpty() ? new g3.a_2(aitDescriptors) : null;
    }
}
