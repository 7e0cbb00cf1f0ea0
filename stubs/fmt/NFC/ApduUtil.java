// Stand-in for the maker's NFC library, which is not served: address and hex helpers, written
// from their callers.
package fmt.NFC;

public class ApduUtil {

    /** The 2-byte big-endian address of hex text such as "0060"; a new array each call. */
    public static byte[] buildCommand(String hex4, DataDevice device) {
        return buildAddressCommand(parseHex(hex4), device);
    }

    public static byte[] buildAddressCommand(int address, DataDevice device) {
        return new byte[] {(byte) (address >> 8), (byte) address};
    }

    public static int parseHex(String hex) {
        return Integer.parseInt(hex, 16);
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    /** The value as that many lower-case hex digits, zero-padded. */
    public static String toHex(int value, int digits) {
        return String.format("%0" + digits + "x", value);
    }

    /** Hex digits read as a decimal number: "25" gives 25. */
    public static int decodeBcd(String hex) {
        int value = 0;
        for (char c : hex.toCharArray()) {
            value = value * 10 + Character.digit(c, 16);
        }
        return value;
    }
}
