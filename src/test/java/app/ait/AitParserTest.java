/*
 * Builds AIT sections byte by byte and decodes them with AitParser. The test checks which
 * applications yield a descriptor, that the descriptor joins its two URL parts, and that it
 * survives a Parcel round trip. It also checks the cases where decode returns null. The helpers
 * nest: urlBase and transport bytes go into application, and application bytes go into ait.
 */
package app.ait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataInputBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Robolectric supplies the Android runtime that Parcel needs.
 */
@RunWith(RobolectricTestRunner.class)
public class AitParserTest {

    @Test
    public void anAitGivesOneDescriptorPerApplicationWithBothUrlParts() {
        // Only the first application has both a protocol-3 transport and a URL base. The second
        // lacks a base, and the third uses protocol 1.
        byte[] section = ait(
                application(1, transport(3, "http://tv.example/"), urlBase("app/index.html")),
                application(2, transport(3, "http://no-base.example/")),
                application(3, transport(1, "dsmcc"), urlBase("x.html")));
        Metadata metadata = decode(section);
        // A single descriptor is expected, so the second and third applications yield nothing.
        assertEquals(1, metadata.length());
        AitDescriptor descriptor = (AitDescriptor) metadata.get(0);
        assertEquals(1, descriptor.controlCode);
        // The transport URL and the base are concatenated in that order.
        assertEquals("http://tv.example/app/index.html", descriptor.url);

        Parcel parcel = Parcel.obtain();
        descriptor.writeToParcel(parcel, 0);
        // Rewinds to the start, because writing left the position at the end and reading from
        // there would find nothing.
        parcel.setDataPosition(0);
        AitDescriptor back = AitDescriptor.CREATOR.createFromParcel(parcel);
        assertEquals(descriptor.url, back.url);
        assertEquals(descriptor.controlCode, back.controlCode);

        // Replacing the first byte (the table id) is expected to make decode return null.
        section[0] = 0x42;
        assertNull(decode(section));
        // A section whose only application lacks a URL base also decodes to null.
        assertNull(decode(ait(application(2, transport(3, "http://no-base.example/")))));
    }

    private static Metadata decode(byte[] section) {
        MetadataInputBuffer input = new MetadataInputBuffer();
        // The parser reads the section from the buffer's data.
        input.data = ByteBuffer.wrap(section);
        return new AitParser().decode(input);
    }

    /** table_id 0x74, the header, no common descriptors, the application loop and a CRC. */
    private static byte[] ait(byte[]... applications) {
        ByteArrayOutputStream loop = new ByteArrayOutputStream();
        for (byte[] application : applications) {
            loop.write(application, 0, application.length);
        }
        // The length counts every byte written after the length field: 5 header bytes, 2 bytes of
        // common-descriptor length, 2 bytes of loop length, the loop, and 4 CRC bytes. For the
        // single application at the end of the test, the loop is 39 bytes, so the length is 52.
        int length = 5 + 2 + 2 + loop.size() + 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x74);
        // >> binds tighter than |, so this puts the length's high bits under the fixed top bits
        // 0xb0. write keeps only the low 8 bits, so the next line writes the length's low byte.
        out.write(0xb0 | length >> 8);
        out.write(length);
        out.write(new byte[]{0, 0x10, (byte) 0xc1, 0, 0}, 0, 5);
        out.write(0xf0);
        out.write(0);
        // The loop length is written as 12 bits behind 0xf0, high part first, then its low byte.
        out.write(0xf0 | loop.size() >> 8);
        out.write(loop.size());
        out.write(loop.toByteArray(), 0, loop.size());
        // The CRC bytes are written as zeros.
        out.write(new byte[4], 0, 4);
        return out.toByteArray();
    }

    private static byte[] application(int controlCode, byte[]... descriptors) {
        ByteArrayOutputStream loop = new ByteArrayOutputStream();
        for (byte[] descriptor : descriptors) {
            loop.write(descriptor, 0, descriptor.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Six fixed leading bytes, the same for every application here.
        out.write(new byte[]{0, 0, 0, 1, 0, 1}, 0, 6);
        out.write(controlCode);
        // Gives the length of this application's descriptor loop, split the same way as in ait.
        out.write(0xf0 | loop.size() >> 8);
        out.write(loop.size());
        out.write(loop.toByteArray(), 0, loop.size());
        return out.toByteArray();
    }

    private static byte[] transport(int protocolId, String url) {
        byte[] text = url.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(3 + (protocolId == 3 ? 2 + text.length : 0));
        out.write(protocolId >> 8);
        out.write(protocolId);
        out.write(0);
        // Only protocol 3 carries a URL. Other protocols end after the three fixed bytes.
        if (protocolId == 3) {
            out.write(text.length);
            out.write(text, 0, text.length);
            out.write(0);
        }
        return out.toByteArray();
    }

    private static byte[] urlBase(String base) {
        byte[] text = base.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(21);
        // A single length byte, so the text must stay under 256 bytes.
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }
}
