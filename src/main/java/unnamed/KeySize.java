/*
 * Names the two supported AES key sizes and reports each in bits.
 */
package unnamed;

public enum KeySize {

    AES128, AES256;

    public int getInt() {
        switch(this) {
            case AES128:
                return 128;
            case AES256:
                return 256;
        }
        return 0;
    }
}
