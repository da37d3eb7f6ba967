/*
 * A posted action that turns the fingerprint settings switch back off when its type is 2. Every
 * other type does nothing, and type 2 needs a FingerprintSettingsFragment as its target or the
 * cast throws.
 */
package app.biometric;

import app.ui.listeners.FingerprintSettingsFragment;

/**
 * Type 2: fingerprint set-up failed, so the settings switch that the click turned on goes off.
 */
public final class BiometricFailureRunnable implements Runnable {

    public final Object target;
    public final int type;

    public BiometricFailureRunnable(Object target, int type) {
        this.target = target;
        this.type = type;
    }

    @Override
    public void run() {
        if (type == 2) {
            ((FingerprintSettingsFragment) target).fingerprintSwitch.setChecked(false);
        }
    }
}
