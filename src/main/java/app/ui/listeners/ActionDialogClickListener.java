/*
 * Dialog button handler whose action depends on type, with target cast to the class that type
 * expects. Type 0 re-checks the fingerprint switch of a FingerprintSettingsFragment, type 1 closes
 * a WebViewFragment's activity, and any other value starts fingerprint authentication on a
 * HomeActivity. A target of the wrong class throws ClassCastException.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.weldavik.lmc.home.HomeActivity;

import java.util.Objects;

public final class ActionDialogClickListener implements DialogInterface.OnClickListener {

    public final int type;
    public final Object target;

    public ActionDialogClickListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (type) {
            case 0:
                ((FingerprintSettingsFragment) target).fingerprintSwitch.setChecked(true);
                return;
            // Type 1 dismisses the dialog, then finishes the activity returned by requireActivity().
            case 1: {
                Fragment fragment = (WebViewFragment) target;
                // A null target passes the cast and fails here with NullPointerException before
                // anything is dismissed.
                Objects.requireNonNull(fragment);
                dialogInterface.dismiss();
                fragment.requireActivity().finish();
                return;
            }
            default: {
                HomeActivity activity = (HomeActivity) target;
                // Only a false result from authenticate shows the error toast.
                if (!activity.fingerprintManager.authenticate()) {
                    Toast.makeText(activity.getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
