package opt.utils;

/**
 * Stand-in for the maker's network library (opt.*), which is not served: byte helpers.
 */
public class Utils {

    public static String fourByteToIp(byte[] data, int index) {
        return (data[index] & 0xff) + "." + (data[index + 1] & 0xff) + "."
                + (data[index + 2] & 0xff) + "." + (data[index + 3] & 0xff);
    }

    public static int twoByteToInt(byte[] data, int index) {
        return ((data[index] & 0xff) << 8) | (data[index + 1] & 0xff);
    }
}
