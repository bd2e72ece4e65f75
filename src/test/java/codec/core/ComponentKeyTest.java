/*
 * Checks that a component key rejects equal input and output formats, an empty name and a null
 * format, and that two keys built from equal but distinct Format objects are equal and have equal
 * hashes.
 */
package codec.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import media.Format;

import org.junit.Test;

public class ComponentKeyTest {

    @Test
    public void aKeyChecksItsArgumentsAndComparesByValue() {
        Format avc = new Format("video/avc");
        ComponentKey key = new ComponentKey("decoder", avc, new Format("video/raw"), 2, 0);
        ComponentKey same = new ComponentKey("decoder", new Format("video/avc"), new Format("video/raw"), 2, 0);
        assertEquals(key, same);
        assertEquals(key.hashCode(), same.hashCode());
        // Swapping the last two numbers gives a different key, so their order counts.
        assertNotEquals(key, new ComponentKey("decoder", avc, new Format("video/raw"), 0, 2));

        assertThrows(IllegalArgumentException.class, () -> new ComponentKey("decoder", avc, avc, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> new ComponentKey("", avc, avc, 0, 0));
        assertThrows(NullPointerException.class, () -> new ComponentKey("decoder", avc, null, 0, 0));
    }
}
