/*
 * Derives an AES key by hashing a seed with SHA-256 and cutting the digest to the chosen key size,
 * then encrypts or decrypts whole byte arrays with one shared Cipher. The padding flag picks
 * between the provider's default AES transformation and AES/ECB/NoPadding. Every failure is logged
 * and leaves a null key, cipher or result.
 */
package unnamed;

import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private KeySize keySize;
    private Cipher cipher;


    private SecretKeySpec keySpec;
    private boolean padding;

    public AesCipher(KeySize keySize, byte[] seed, boolean withPadding) {
        Log.v(this.getClass().getSimpleName(), "sks :" + keySize + "  padding :" + withPadding);
        this.keySize = keySize;
        this.padding = withPadding;
        // Runs after padding is set, because both deriveKey and createCipher read it.
        setSeed(seed);

    }

    private void deriveKey(KeySize keySize, byte[] seed) {
        try {
            MessageDigest sha
                    = MessageDigest.getInstance("SHA256");
            // The 32-byte digest is cut to keySize/8 bytes: 16 for AES128, 32 for AES256.
            byte[] result = Arrays.copyOf(sha.digest(seed), keySize.getInt() / 8);
            keySpec = padding ? new SecretKeySpec(result, "AES") : new SecretKeySpec(result, "AES/ECB/NoPadding");
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
    }


    private void setSeed(byte[] seed) {
        deriveKey(keySize, seed);
        createCipher();
    }

    private void createCipher() {
        try {
            cipher = padding ? Cipher.getInstance("AES") : Cipher.getInstance("AES/ECB/NoPadding");
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
    }

    public byte[] decrypt(byte[] encodedBytes) {
        try {
            // Reinitialised on every call so that encrypt and decrypt can alternate on the one
            // Cipher. Without padding, the input length must be a multiple of 16 bytes.
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher.doFinal(encodedBytes);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
        return null;
    }

    public byte[] encrypt(byte[] bytes) {
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
        return null;
    }
}
