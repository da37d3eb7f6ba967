/*
 * Receives login form values read by JavaScript: mode 0 gives the user name, and any other mode
 * gives the password. Quotes are stripped and empty results are ignored. A new password always
 * sets fingerprintReset, while a user name sets it only when fingerprint is set up.
 */
package app.home;

import android.webkit.ValueCallback;

import com.weldavik.lmc.home.HomeActivity;

public final class HomeValueCallback implements ValueCallback {

    public final int mode;

    public final HomeActivity activity;

    public HomeValueCallback(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(Object value) {
        switch (mode) {
            case 0:
                String userName = activity.stripQuotes((String) value);
                if (!userName.isEmpty()) {

                    // The empty default means that, with no cached name, any non-empty entered
                    // name differs, so a reset is flagged.
                    String cached = activity.securePrefs.getString("userName", "");

                    if (activity.fingerprintSetUp) {
                        //Check cached matches entered
                        activity.fingerprintReset = !cached.equalsIgnoreCase(userName);
                    }

                    activity.userName = userName;
                }
                break;
            default:
                String password = activity.stripQuotes((String) value);
                if (!password.isEmpty()) {
                    activity.password = password;
                    activity.fingerprintReset = true;
                }
                break;

        }
    }
}
