/*
 * Checks that a length above 255 survives both ways: 400 is 0x0190, so its bytes are 3, 0, 1,
 * 0x90.
 */
package net.calbedex.acd.client.entities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TPKTHeaderTest {

    @Test
    void keepsLengthAbove255() {
        byte[] header = new TPKTHeader(400).toNetworkByteArray();
        assertArrayEquals(new byte[]{3, 0, 1, (byte) 0x90}, header);

        // Two filler bytes ahead of the header check that reading starts at the given offset.
        byte[] frame = {9, 9, header[0], header[1], header[2], header[3]};
        assertEquals(400, TPKTHeader.buildFromNetworkByteArray(frame, 2).getLength());
    }
}
