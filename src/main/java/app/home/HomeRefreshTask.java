/*
 * Runnable that picks fingerprint login or the login page. In mode 0, a successful authenticate()
 * ends the run; a failed one clears autoLoginPending first, and then, as without fingerprint
 * setup, loadLoginPage() runs. Other modes load the login page directly.
 */
package app.home;

import com.weldavik.lmc.home.HomeActivity;

public final class HomeRefreshTask implements Runnable {

    public final int mode;

    public final HomeActivity activity;

    public HomeRefreshTask(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                if(activity.fingerprintSetUp) {
                    if(activity.fingerprintManager.authenticate()) {
                        return;
                    } else {
                        activity.autoLoginPending = false;
                    }
                }
                activity.loadLoginPage();
                break;
            default:
                activity.loadLoginPage();
                break;
        }
    }
}
