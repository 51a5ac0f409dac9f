package opt.utils;

import opt.packet.Packet;

/**
 * Stand-in for the maker's network library (opt.*), which is not served: Base64 between packets,
 * through java.util.Base64. Offsets are relative to the source's bufferOffset. Both return the
 * number of bytes written to the destination, or -1.
 */
public class Base64 {

    public static int encode(Packet src, int offset, int length, Packet dst) {
        byte[] data = new byte[length];
        System.arraycopy(src.buffer, src.bufferOffset + offset, data, 0, length);
        byte[] encoded = java.util.Base64.getEncoder().encode(data);
        if (encoded.length > dst.remainingLength()) return -1;
        dst.appendInEnd(encoded);
        return encoded.length;
    }

    public static int decode(Packet src, int offset, int length, Packet dst) {
        try {
            byte[] text = new byte[length];
            System.arraycopy(src.buffer, src.bufferOffset + offset, text, 0, length);
            byte[] decoded = java.util.Base64.getDecoder().decode(text);
            if (decoded.length > dst.remainingLength()) return -1;
            dst.appendInEnd(decoded);
            return decoded.length;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }
}
