/*
 * Wraps the framework fingerprint prompt. setup stores the context and tells the callback whether
 * the device can authenticate. authenticate then shows the prompt, with this object acting both as
 * the result callback and as the Cancel button's listener. Success, errors, user cancellation and
 * Cancel each map to one callback method, run on the context's main executor.
 */
package app.biometric;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import com.weldavik.BenefitsCompass.R;

import java.util.concurrent.Executor;

/**
 * Fingerprint login through the framework's BiometricManager and BiometricPrompt; results go to
 * the callback it was built with.
 */
public class BiometricHelper extends BiometricPrompt.AuthenticationCallback
        implements DialogInterface.OnClickListener {

    public final BiometricCallback callback;
    /**
     * Only setup sets this field, and authenticate returns false while it is null, so setup must
     * be called first.
     */
    public Context context;

    public BiometricHelper(BiometricCallback callback) {
        this.callback = callback;
    }

    public void setup(Context context) {
        this.context = context;
        BiometricManager manager = context.getSystemService(BiometricManager.class);
        // A missing manager is treated like any result other than BIOMETRIC_SUCCESS.
        if (manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            callback.onFingerprintAvailable();
        } else {
            callback.onPromptDismissed();
        }
    }

    /**
     * Shows the system prompt. Returns false when it can't be shown.
     */
    public boolean authenticate() {
        if (context == null) {
            return false;
        }
        // Any RuntimeException thrown while building or showing the prompt becomes a false return
        // and does not reach the caller.
        try {
            Executor executor = context.getMainExecutor();
            BiometricPrompt prompt = new BiometricPrompt.Builder(context)
                    .setTitle(context.getString(R.string.app_name))
                    .setDescription("Confirm your fingerprint to log in")
                    .setNegativeButton("Cancel", executor, this)
                    .build();
            prompt.authenticate(new CancellationSignal(), executor, this);
            return true;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        callback.onFingerprintEnrolled();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Only the user-cancel code goes to onAuthCanceled, and every other error code counts as a
        // failure. A single unrecognised finger reaches no callback, because
        // onAuthenticationFailed is not overridden.
        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
            callback.onAuthCanceled();
        } else {
            callback.onFingerprintFailed();
        }
    }

    /** The prompt's negative button. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onFingerprintFailed();
    }
}
