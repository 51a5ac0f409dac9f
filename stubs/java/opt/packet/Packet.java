package opt.packet;

/**
 * Stand-in for the maker's network library (opt.*), which is not served. A byte buffer whose
 * data runs from {@link #bufferOffset} to an end mark; offsets given to {@link #indexOf} results
 * and to Base64 are relative to bufferOffset.
 */
public class Packet {
    public byte[] buffer;
    public int bufferOffset;
    protected int end;

    public Packet(int capacity) {
        buffer = new byte[capacity];
    }

    public Packet(byte[] data, int offset, int length) {
        buffer = data;
        bufferOffset = offset;
        end = offset + length;
    }

    public int length() {
        return end - bufferOffset;
    }

    public int remainingLength() {
        return buffer.length - end;
    }

    public void appendInEnd(byte[] src, int offset, int length) {
        if (length > remainingLength()) {
            compact();
        }
        System.arraycopy(src, offset, buffer, end, length);
        end += length;
    }

    public void appendInEnd(byte[] src) {
        appendInEnd(src, 0, src.length);
    }

    public void appendInEnd(Packet src) {
        appendInEnd(src.buffer, src.bufferOffset, src.length());
    }

    /**
     * Position of the first occurrence of pattern in the data, or -1.
     */
    public int indexOf(byte[] pattern) {
        outer:
        for (int i = bufferOffset; i + pattern.length <= end; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (buffer[i + j] != pattern[j]) continue outer;
            }
            return i - bufferOffset;
        }
        return -1;
    }

    /**
     * Moves the data to the start of the buffer.
     */
    public void compact() {
        int length = length();
        System.arraycopy(buffer, bufferOffset, buffer, 0, length);
        bufferOffset = 0;
        end = length;
    }

    public void reset() {
        bufferOffset = 0;
        end = 0;
    }
}
