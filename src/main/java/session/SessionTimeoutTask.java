/*
 * A timer task that, when it fires, shows the activity's web view and closes its progress dialog
 * if that dialog is still up.
 */
package session;

import android.view.View;

import com.weldavik.lmc.home.HomeActivity;

import java.util.TimerTask;

/**
 * Scheduled when stored credentials are submitted. An automatic login that has not landed by the
 * time it runs stops waiting: the progress dialog goes and the page shows, so the user can sign in
 * by hand.
 */
public final class SessionTimeoutTask extends TimerTask {

    public final HomeActivity activity;

    public SessionTimeoutTask(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Timer runs its tasks on a thread of its own, so the view work is handed to the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.webView.setVisibility(View.VISIBLE);
                // The check makes a run a no-op for a dialog that is already closed.
                if (activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            }
        });
    }
}
