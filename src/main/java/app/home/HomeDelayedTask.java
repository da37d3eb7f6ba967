/*
 * Runnable whose mode picks one deferred HomeActivity action: mode 0 resets backPressCount, mode 1
 * posts a HomeRefreshTask in mode 0 to run 100 ms later, and any other mode loads the login page
 * only if no page has loaded yet.
 */
package app.home;

import android.os.Handler;

import com.weldavik.lmc.home.HomeActivity;

public final class HomeDelayedTask implements Runnable {

    public final int mode;

    public final HomeActivity activity;

    public HomeDelayedTask(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                activity.backPressCount = 0;
                break;
            case 1:
                new Handler().postDelayed(new HomeRefreshTask(activity, 0), 100);
                break;
            default:
                //Force load login
                if (!activity.pageLoaded) {
                    activity.autoLoginPending = false;
                    activity.loadLoginPage();
                }
                break;
        }
    }
}
