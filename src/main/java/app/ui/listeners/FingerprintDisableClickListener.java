/*
 * Positive-button handler of the disable-fingerprint dialog: clears FpSetUp in the fragment's
 * securePrefs and resets the user's counter.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class FingerprintDisableClickListener implements DialogInterface.OnClickListener {

    public final FingerprintSettingsFragment fragment;
    public final String userId;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        SharedPreferences.Editor editor = fragment.securePrefs.edit();
        editor.putBoolean("FpSetUp", false);
        // The counter key joins fpCounter_ with the user id, so user 42 writes fpCounter_42 = 1.
        editor.putInt("fpCounter_" + userId, 1).apply();
        editor.apply();
    }

    public FingerprintDisableClickListener(FingerprintSettingsFragment fragment, String userId) {
        this.fragment = fragment;
        this.userId = userId;
    }
}
