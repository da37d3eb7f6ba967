/*
 * Handles clicks on the fingerprint switch. When biometrics are ready and fingerprint login is set
 * up, it asks the user to confirm disabling. When biometrics are ready but login is not set up, it
 * starts authentication. Otherwise, or when authenticate returns false, it shows an error.
 */
package app.ui.listeners;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.weldavik.BenefitsCompass.R;

public final class FingerprintEnableClickListener implements View.OnClickListener {

    public final FingerprintSettingsFragment fragment;
    public final Context context;

    @Override
    public final void onClick(View view) {
        if (fragment.biometricReady) {
            if (fragment.securePrefs.getBoolean("FpSetUp", false)) {
                String userId = fragment.userId;
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                // The click has already toggled the switch off. The non-cancelable dialog forces a
                // choice between Yes, which stores the disable, and No, whose type-0 listener
                // checks the switch again.
                builder.setCancelable(false);
                builder.setTitle("Confirm");
                builder.setMessage("Do you want to disable fingerprint login ?");
                FingerprintDisableClickListener yesListener = new FingerprintDisableClickListener(fragment, userId);
                builder.setPositiveButton("Yes", yesListener);
                ActionDialogClickListener noListener = new ActionDialogClickListener(fragment, 0);
                builder.setNegativeButton("No", noListener);
                builder.create().show();
                return;
            }
            if (fragment.biometricHelper.authenticate()) {
                return;
            }
        }
        fragment.showMessage("Error in biometrics setup");
    }

    public FingerprintEnableClickListener(FingerprintSettingsFragment fragments, Context context) {
        this.fragment = fragments;
        this.context = context;
    }
}
