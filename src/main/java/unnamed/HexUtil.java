/*
 * Static helpers that render bytes as lowercase two-digit hex and pack an int into four bytes.
 */
package unnamed;

import java.nio.ByteBuffer;

public class HexUtil {
	private static String TAG = "nv";

	public HexUtil() {
		throw new RuntimeException("Can't be instanciated");
	}

	public static String toHex(byte b) {
		return String.format("%02x", b);
	}

	/**
	 * ByteBuffer defaults to big-endian, so 258 yields {0, 0, 1, 2}.
	 */
	public static byte[] intToBytes(int i) {
		return ByteBuffer.allocate(4).putInt(i).array();
	}

	/**
	 * Example: {0x0a, (byte) 0xff} gives " |0a|ff|". A line break plus "|" follows each sixteenth
	 * byte.
	 */
	public static String dumpHex(byte[] buf) {
		if (buf == null)
			return "null";
		if (buf.length == 0)
			return "empty";
		StringBuilder sb = new StringBuilder(buf.length * 2);
		int i = 0;
		sb.append(" |");
		for (byte b : buf) {
			sb.append(String.format("%02x", b));
			sb.append("|");
			i++;
			// 16 bytes per line
			if (i == 16) {
				i = 0;
				sb.append("\n|");
			}
		}

		return sb.toString();
	}

    
}
