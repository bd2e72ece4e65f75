/*
 * Builds protobuf messages, checks their exact wire bytes and parses them back to equal messages.
 * For two more message types it parses hand-written bytes and reads each field.
 */
package app.ble.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

public class ProtoMessagesTest {

    @Test
    public void messagesBuildSerializeAndParseBack() throws InvalidProtocolBufferException {
        RemoteDevice device = RemoteDevice.newBuilder().setRemoteId("ab").setRssi(7).build();
        // Field 1 is tagged 0x0a (length-delimited) with length 2 for "ab", and field 2 is tagged
        // 0x10 (varint) with value 7.
        assertArrayEquals(new byte[]{0x0a, 2, 'a', 'b', 0x10, 7}, device.toByteArray());
        assertEquals(device, device.getParserForType().parseFrom(device.toByteArray()));

        RequestEnvelope envelope = RequestEnvelope.newBuilder()
                .setValue(ByteString.copyFromUtf8("hi"))
                .setRequest(Request.newBuilder())
                .build();
        // The empty request is still written, as field 1 with length 0, ahead of the value in
        // field 2. Fields are ordered by field number, not by the order of the builder calls.
        assertArrayEquals(new byte[]{0x0a, 0, 0x12, 2, 'h', 'i'}, envelope.toByteArray());
        assertEquals(envelope, envelope.getParserForType().parseFrom(envelope.toByteArray()));

        DeviceInfo info = DeviceInfo.newBuilder().build();
        // Tags 0x08, 0x12, 0x18 and 0x20 give fields 1 to 4: a varint 3, a one-byte string, then
        // varints 2 and 1.
        DeviceInfo parsedInfo = info.getParserForType().parseFrom(new byte[]{0x08, 3, 0x12, 1, 'x', 0x18, 2, 0x20, 1});
        assertEquals(3, parsedInfo.getCounter());
        assertEquals("x", parsedInfo.getLabel());
        assertEquals(2, parsedInfo.getPriority());
        assertEquals(1, parsedInfo.getFlags());

        // The 0x22 tag is field 4 as a string. Like field 2, it is read back as element 0 of a
        // repeated field.
        ScanSettings settings = ScanSettings.newBuilder().build().getParserForType()
                .parseFrom(new byte[]{0x08, 2, 0x12, 1, 'f', 0x18, 1, 0x22, 1, 'm'});
        assertEquals(2, settings.getAndroidScanMode());
        assertEquals("f", settings.getMacAddressFilter(0));
        assertEquals(true, settings.getAllowDuplicates());
        assertEquals("m", settings.getMacAddresses(0));
    }
}
