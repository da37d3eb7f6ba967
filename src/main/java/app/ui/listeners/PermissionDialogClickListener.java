/*
 * Dialog button handler. Type 0 casts target to WebViewFragment and opens this app's details page
 * in system settings; any other type casts it to a DownloadReceiver and finishes its fragment's
 * activity. Both check for a null target and dismiss the dialog first.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.util.Objects;

public final class PermissionDialogClickListener implements DialogInterface.OnClickListener {

    public final int type;
    public final Object target;

    public PermissionDialogClickListener(Object target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.type) {
            case 0: {
                Fragment fragment = (WebViewFragment) target;
                Objects.requireNonNull(fragment);
                dialogInterface.dismiss();
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory("android.intent.category.DEFAULT");
                // The package: URI makes the settings screen show this app's own entry.
                intent.setData(Uri.parse("package:" + fragment.requireContext().getPackageName()));
                // Request code 102 lets the fragment tell this return apart from the 101
                // permission request and the 103 file launch.
                fragment.startActivityForResult(intent, 102);
                return;
            }
            default: {
                WebViewFragment.DownloadReceiver receiver = (WebViewFragment.DownloadReceiver) target;
                Objects.requireNonNull(receiver);
                dialogInterface.dismiss();
                receiver.fragment.requireActivity().finish();
                return;
            }
        }
    }
}
