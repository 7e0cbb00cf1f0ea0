// Stand-in for the USB key: a simulated key that answers over NFC. Whoever creates one (a test,
// the app's start) sets its id, pairing key and memory; it holds no fixed answers and no data.
package fmt.NFC;

import android.nfc.Tag;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimulatedKey {

    private static final Map<String, SimulatedKey> KEYS = new ConcurrentHashMap<>();

    private final byte[] id;
    private final byte[] pairingKey;
    private final Map<Integer, byte[]> memory = new HashMap<>();
    private boolean authenticated;

    /** Creates the key and registers it, so a Tag with this id reaches it (replaces an earlier one). */
    public SimulatedKey(byte[] id, byte[] pairingKey) {
        this.id = id.clone();
        this.pairingKey = pairingKey.clone();
        KEYS.put(Arrays.toString(id), this);
    }

    /** The key behind this Tag, or null when there is none. */
    public static SimulatedKey find(Tag tag) {
        if (tag == null || tag.getId() == null) return null;
        return KEYS.get(Arrays.toString(tag.getId()));
    }

    /** Removes all simulated keys. */
    public static void clearAll() {
        KEYS.clear();
    }

    public byte[] getId() {
        return id.clone();
    }

    /** Puts bytes into memory from the block at this address on (4 bytes per block). */
    public synchronized void write(int address, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            memory.computeIfAbsent(address + i / 4, a -> new byte[4])[i % 4] = bytes[i];
        }
    }

    /** Reads this many blocks from the address on; unset blocks read as zeros. */
    public synchronized byte[] read(int address, int blocks) {
        byte[] out = new byte[4 * blocks];
        for (int i = 0; i < blocks; i++) {
            byte[] block = memory.get(address + i);
            if (block != null) System.arraycopy(block, 0, out, 4 * i, 4);
        }
        return out;
    }

    /** A new session: the key forgets an earlier authentication. */
    synchronized void newSession() {
        authenticated = false;
    }

    synchronized boolean authenticate(byte[] key) {
        authenticated = key != null && Arrays.equals(key, pairingKey);
        return authenticated;
    }

    synchronized boolean isAuthenticated() {
        return authenticated;
    }
}
