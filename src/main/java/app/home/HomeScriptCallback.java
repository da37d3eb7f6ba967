/*
 * Receives JavaScript evaluation results, and mode decides what owner is. In mode 0 owner is a
 * HomeActivity, and a non-empty, quote-stripped result becomes its password. In other modes owner
 * is a LoginWebViewClient, and a non-null result is read as login error text that clears
 * credentials and reveals the web view.
 */
package app.home;

import android.webkit.ValueCallback;

import com.weldavik.lmc.home.HomeActivity;

public final class HomeScriptCallback implements ValueCallback {

    public final int mode;

    public final Object owner;

    public HomeScriptCallback(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onReceiveValue(Object value) {
        switch (mode) {
            case 0:
                HomeActivity homeActivity = (HomeActivity) owner;
                String password = homeActivity.stripQuotes((String) value);
                if (!password.isEmpty()) {
                    homeActivity.password = password;
                }
                break;
            default:
                HomeActivity.LoginWebViewClient loginWebViewClient = (HomeActivity.LoginWebViewClient) owner;
                String error = (String) value;
                if (error != null) {
                    error = loginWebViewClient.homeActivity.stripQuotes(error);
                    System.out.println("MyBrowser.evaluateLoginErrorScript " + error);
                    // Both words match in any letter case, so "None" or "NULL" also count as no
                    // error and leave credentials in place.
                    if (!error.equalsIgnoreCase("none") && !error.equalsIgnoreCase("null")) {
                        loginWebViewClient.homeActivity.clearCredentials();
                        loginWebViewClient.revealWebView();
                    }
                }
                break;
        }
    }
}
