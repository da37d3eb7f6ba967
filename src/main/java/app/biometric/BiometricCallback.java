/*
 * Receives the outcome of a BiometricHelper: setup reports whether the device can authenticate,
 * and each prompt then ends in success, failure or cancellation.
 */
package app.biometric;

/**
 * Results of {@link BiometricHelper}.
 */
public interface BiometricCallback {

    /** The device can authenticate with a fingerprint. */
    void onFingerprintAvailable();

    /** The device can't authenticate with a fingerprint. */
    void onPromptDismissed();

    /** The fingerprint was accepted. */
    void onFingerprintEnrolled();

    /** The prompt ended in an error, its negative button included. */
    void onFingerprintFailed();

    /** The user cancelled the prompt; by default that counts as a failure. */
    default void onAuthCanceled() {
        onFingerprintFailed();
    }
}
