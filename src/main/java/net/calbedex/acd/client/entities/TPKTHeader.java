package net.calbedex.acd.client.entities;

/**
 * TPKT header that frames every MitAcd message: 4 bytes, the first always 3, the second 0, then
 * the frame length (header included) as a 2-byte big-endian unsigned number.
 */
public class TPKTHeader {
    public static final byte VERSION = 3;

    private final int length;

    public TPKTHeader(int length) {
        this.length = length;
    }

    /**
     * Reads the header that starts at offset; the length bytes are unsigned.
     */
    public static TPKTHeader buildFromNetworkByteArray(byte[] bytes, int offset) {
        // The & 0xFF stops bytes above 127 from sign-extending. For example, 0x01 0x90 reads as
        // 400.
        return new TPKTHeader(((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF));
    }

    public byte[] toNetworkByteArray() {
        // The casts keep only the low 16 bits, so lengths above 65535 do not survive the round
        // trip.
        return new byte[]{VERSION, 0, (byte) (length >> 8), (byte) length};
    }

    public int getLength() {
        return length;
    }
}
