package unnamed;

import java.security.SecureRandom;

/**
 * The values the PIN pickers show. A picker's value is the index into these arrays, which is
 * also the digit it stands for.
 */
public final class PinChoices {

    /** The digits "0" to "9"; the index of each is its digit. */
    public static final String[] LABELS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    /** Ten masks that hide the digits while a picker rests. */
    public static final String[] idleValues = {"•", "•", "•", "•", "•", "•", "•", "•", "•", "•"};

    private static final SecureRandom random = new SecureRandom();

    private PinChoices() {
    }

    /**
     * Returns n random digits from 0 to 9, for the pickers to start on.
     */
    public static int[] randomValues(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = random.nextInt(LABELS.length);
        }
        return values;
    }
}
