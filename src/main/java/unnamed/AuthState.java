/*
 * Declares the steps of the authentication flow as one enum, which listeners and tasks pass to the
 * screen to change its state.
 */
package unnamed;

/**
 * Holds the steps of the authentication flow that the screens, dialogs and tasks move through.
 */
public class AuthState {

    /**
     * The step a screen is in; a tag that arrives is handled according to it.
     */
    public enum AuthStep {
        NONE, WAITING, PAIRING_KEY, PIN, SOS, READ_INFO, READ, DELETE
    }
}
