// Stand-in for the maker's NFC library, which is not served: exchanges with the key behind a Tag,
// written from its callers. Each answer is a status byte (0 done, 1 failed) followed by the data,
// or null when no key answers (it has left the field).
package fmt.NFC;

import android.nfc.Tag;

public class CardTransport {

    private static final byte[] FAILED = {1};

    private final Tag tag;

    private CardTransport(Tag tag) {
        this.tag = tag;
    }

    /** Starts a new session with the key behind the Tag: an earlier authentication is forgotten. */
    public static CardTransport open(Tag tag, DataDevice device) {
        SimulatedKey key = SimulatedKey.find(tag);
        if (key != null) key.newSession();
        return new CardTransport(tag);
    }

    public Tag getTag() {
        return tag;
    }

    /** Presents the 4-byte pairing key: {0} and authenticated when it matches, {1} otherwise. */
    public static byte[] transmit(Tag tag, byte keyNumber, byte[] key4, DataDevice device) {
        SimulatedKey key = SimulatedKey.find(tag);
        if (key == null) return null;
        if (key4 == null || key4.length != 4) return FAILED.clone();
        return new byte[] {(byte) (key.authenticate(key4) ? 0 : 1)};
    }

    /** Reads the 4-byte block at the 2-byte address: {0, b0..b3}. */
    public static byte[] transmit(Tag tag, byte[] address2, DataDevice device) {
        return transmit(tag, address2, (byte) 1, device);
    }

    /** Reads n consecutive blocks from the address: {0, 4n bytes}. */
    public static byte[] transmit(Tag tag, byte[] address2, byte blocks, DataDevice device) {
        SimulatedKey key = SimulatedKey.find(tag);
        if (key == null) return null;
        if (address2 == null || address2.length != 2) return FAILED.clone();
        byte[] data = key.read(address(address2), blocks & 0xFF);
        byte[] out = new byte[data.length + 1];
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }

    /** Writes one 4-byte block: {0} when the session is authenticated, {1} and nothing stored before. */
    public static byte[] transmit(Tag tag, byte[] address2, byte[] data4, DataDevice device) {
        SimulatedKey key = SimulatedKey.find(tag);
        if (key == null) return null;
        if (address2 == null || address2.length != 2 || data4 == null || data4.length != 4
                || !key.isAuthenticated()) {
            return FAILED.clone();
        }
        key.write(address(address2), data4);
        return new byte[] {0};
    }

    private static int address(byte[] address2) {
        return ((address2[0] & 0xFF) << 8) | (address2[1] & 0xFF);
    }
}
