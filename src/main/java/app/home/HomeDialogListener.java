/*
 * Dialog button listener whose mode picks the action: mode 0 finishes the HomeActivity, and any
 * other mode writes 1 under "fpCounter_" plus the current userName in securePrefs, so each user
 * name has its own counter key.
 */
package app.home;

import android.content.DialogInterface;

import com.weldavik.lmc.home.HomeActivity;

public final class HomeDialogListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final HomeActivity activity;

    public HomeDialogListener(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                activity.finish();
                break;
            default:
                activity.securePrefs.edit().putInt("fpCounter_" + activity.userName, 1).apply();
                break;
        }
    }
}
