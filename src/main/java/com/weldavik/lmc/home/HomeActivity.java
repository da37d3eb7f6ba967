/*
 * Runs the portal login inside a WebView, steers the flow by watching page URLs, and sends other
 * links to the detail screen or to system apps. onCreate loads the preferences, clears old
 * cookies, sets up the WebView with LoginWebViewClient, and then either starts the delayed startup
 * task and an update check, or shows a blocking dialog when there is no network.
 * LoginWebViewClient's page callbacks change shared state (autoLoginPending, isSsoLogin,
 * isLoggedIn, cookies, currentUrl). When a username and password are stored, they fill in and
 * submit the login form by script. On the private landing page the credentials are saved and a
 * fingerprint offer may appear. The biometric callbacks record FpSetUp, which makes the next
 * launch start with autoLoginPending set.
 */
package com.weldavik.lmc.home;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleObserver;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.biometric.BiometricCallback;
import app.biometric.BiometricHelper;

import com.weldavik.BenefitsCompass.R;
import com.weldavik.lmc.detail.DetailActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.appupdate.AppUpdateInfo;

import app.home.HomeDelayedTask;
import app.home.HomeDialogListener;
import app.home.HomeRefreshTask;
import app.home.HomeResultCallback;
import app.home.HomeScriptCallback;
import app.home.HomeValueCallback;
import app.home.KeyboardLayoutListener;

import java.util.Locale;
import java.util.Timer;

import app.ui.listeners.ActionDialogClickListener;

import app.login.LoginListener;

import org.json.JSONObject;

import session.SessionActivity;
import session.SessionTimeoutTask;
import app.ui.common.ShowMessageRunnable;

import update.AppUpdateChecker;

/**
 * isLoggedIn, sessionTimer, isSessionTimedOut and progressDialog are used here but declared in
 * SessionActivity, so page callbacks and SessionTimeoutTask share them.
 */
public class HomeActivity extends SessionActivity
        implements LoginListener, LifecycleObserver, BiometricCallback {

    /**
     * Encrypted when the key store works, plain private preferences otherwise. Keys used here:
     * FpSetUp, isSSOLogin, userName, password and fpCounter_ plus the user name; clearCredentials
     * also wipes LoginPin and PinSetUp.
     */
    public SharedPreferences securePrefs;

    // Biometric
    public BiometricHelper fingerprintManager;
    /**
     * onFingerprintAvailable sets this to true and onPromptDismissed sets it to false. The landing
     * page shows the fingerprint offer only while it is true.
     */
    public boolean offerFingerprint;
    /**
     * Mirrors FpSetUp. While true, the landing page neither stores credentials nor makes the
     * offer, and onCreate copies it into autoLoginPending.
     */
    public boolean fingerprintSetUp;
    /**
     * When set, the next landing page clears FpSetUp in memory and in preferences, so credentials
     * are stored again and the offer can reappear.
     */
    public boolean fingerprintReset;
    // Web view
    public WebView webView;
    /**
     * These start empty; auto-login fills them from securePrefs, and the landing page writes them
     * back while fingerprint is not set up.
     */
    public String userName = "";
    public String password = "";
    /**
     * While true, every page start shows the progress dialog and loadLoginPage hides the WebView.
     * It is cleared either when the stored form is submitted or when the SSO return page arrives.
     */
    public boolean autoLoginPending = false;
    /**
     * Limits the fingerprint offer to once per login; readInputs clears it on the login page.
     */
    public boolean fingerprintPromptShown = false;
    /**
     * Counts back presses made when the WebView has no history left; the second one leaves.
     */
    public int backPressCount = 0;
    /**
     * Written at the end of onPageStarted; readInputs uses it to choose which form fields to read.
     */
    public String currentUrl = "";
    /**
     * Cookie header captured on the landing page. It is re-attached to portal PDF links and passed
     * to DetailActivity, and stays empty until the landing page is reached.
     */
    public String cookies = "";
    /**
     * Persisted as isSSOLogin on landing. It chooses which login page loadLoginPage opens and
     * which landing-page test onPageFinished applies.
     */
    public boolean isSsoLogin = false;
    public boolean pageLoaded = false;

    /**
     * The Activity Result API needs registration before the activity is started, so it is done in
     * the constructor; results are delivered to HomeResultCallback.
     */
    public HomeActivity() {
        // Registers the activity result callback with the activity's result registry
        ActivityResultContracts.StartActivityForResult contract =
                new ActivityResultContracts.StartActivityForResult();
        HomeResultCallback resultCallback = new HomeResultCallback(this);
        registerForActivityResult(contract, resultCallback);
    }

    /**
     * Shows the failure toast first, then queues HomeDelayedTask with code 2 on the UI thread
     * behind it.
     */
    @Override
    public void onFingerprintFailed() {
        final String message = getString(R.string.biometric_auth_fail);
        runOnUiThread(new ShowMessageRunnable(this, message, Toast.LENGTH_SHORT));
        runOnUiThread(new HomeDelayedTask(this, 2));
    }

    @Override
    public void onBackPressed() {
        // Web history is used up first, so the exit logic only runs on the first page of the
        // stack.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // The count only rises when there is no web history. For example, the first press
            // gives 1 and shows the toast, and a second press gives 2, which exits and resets the
            // count to 0.
            backPressCount++;
            if (backPressCount > 1) {
                // Passes the press to the back dispatcher, which closes the screen unless another
                // registered callback handles it.
                getOnBackPressedDispatcher().onBackPressed();
                backPressCount = 0;
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        "Pressing back again will close the app.",
                        Toast.LENGTH_SHORT
                ).show();
                // Posts HomeDelayedTask with code 0 to run 2000 ms later on this thread's looper.
                new Handler().postDelayed(new HomeDelayedTask(this, 0), 2000);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here: preferences are read before the WebView and the biometric helper
        // are set up, because autoLoginPending is copied from fingerprintSetUp.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Turns off autofill for the whole window and everything under it, so the system autofill
        // service skips the login fields.
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        securePrefs = initSecurePrefs();
        // Both flags default to false on a first run, or when the plain fallback preferences are
        // used.
        fingerprintSetUp = securePrefs.getBoolean("FpSetUp", false);
        isSsoLogin = securePrefs.getBoolean("isSSOLogin", false);

        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies from a previous run are removed so every launch logs in fresh. Removal runs
        // asynchronously and there is no completion callback.
        if (cookieManager.hasCookies()) {
            cookieManager.removeAllCookies(null);
        }

        // The first child of the content frame is the inflated layout root; KeyboardLayoutListener
        // is attached to its global layout changes.
        View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new KeyboardLayoutListener(this, rootView, this)
        );

        webView = findViewById(R.id.webView);
        // Non-cancelable spinner shown on page starts while auto-login keeps the page hidden.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        CookieManager.getInstance().setAcceptCookie(true);
        configureWebView();

        // A user with fingerprint set up starts in auto-login mode, which hides the WebView and
        // submits the stored credentials once the login page has finished loading.
        autoLoginPending = fingerprintSetUp;

        StrictMode.VmPolicy.Builder vmPolicy = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(vmPolicy.build());
        vmPolicy.detectFileUriExposure();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Passing this as the callback lets BiometricHelper report back through
        // onFingerprintAvailable, onFingerprintEnrolled and the other BiometricCallback methods.
        fingerprintManager = new BiometricHelper(this);
        fingerprintManager.setup(this);

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network. A connection that is
        // still being set up counts as available.
        boolean isNetworkAvailable = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if (isNetworkAvailable) {
            AppUpdateChecker updateChecker = new AppUpdateChecker(this);
            webView.setVisibility(View.VISIBLE);
            // Because onCreate runs on the main thread, runOnUiThread runs HomeDelayedTask with
            // code 1 immediately, not later.
            runOnUiThread(new HomeDelayedTask(this, 1));
            // Request the update info and hand it to the checker's listener
            Task<AppUpdateInfo> updateInfoTask = updateChecker.appUpdateManager.getAppUpdateInfo();
            // Only success is listened for, and the listener runs on the main thread; a failed
            // update query is ignored.
            updateInfoTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, updateChecker.updateInfoListener);
        } else {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
            builder.setTitle("Internet Error");
            builder.setMessage("Please check your internet connection.");
            // The dialog can't be dismissed by back or an outside tap, so only Ok, handled by
            // HomeDialogListener with code 0, closes it.
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new HomeDialogListener(this, 0));
            builder.create().show();
        }
    }

    private void configureWebView() {
        // With multiple windows enabled, target=_blank links and window.open calls arrive here
        // instead of navigating the main WebView.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(
                    WebView view,
                    boolean isDialog,
                    boolean isUserGesture,
                    Message resultMsg
            ) {
                try {
                    Handler handler = view.getHandler();
                    // requestFocusNodeHref fills the message's bundle with the focused link; the
                    // url key is read straight after the call.
                    Message hrefMessage = handler.obtainMessage();
                    view.requestFocusNodeHref(hrefMessage);

                    String targetUrl = hrefMessage.getData().getString("url");
                    // No link URL, for example a window opened from script: a throwaway WebView is
                    // handed back, and its first navigation is intercepted and routed through
                    // resolveUrl, so it never loads anything.
                    if (targetUrl == null) {
                        WebView tempWebView = new WebView(HomeActivity.this);
                        tempWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                String resolvedUrl = resolveUrl(HomeActivity.this, url);
                                if (resolvedUrl != null) {
                                    openDetail(resolvedUrl);
                                }
                                // Returning true stops the temporary WebView from loading the URL
                                // itself.
                                return true;
                            }
                        });

                        WebView.WebViewTransport transport =
                                (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(tempWebView);
                        resultMsg.sendToTarget();
                        // true tells the WebView that a window was supplied through the transport.
                        return true;
                    } else {
                        // A known link is routed directly, and false is returned below, so no new
                        // window is created.
                        String resolvedUrl = resolveUrl(HomeActivity.this, targetUrl);
                        if (resolvedUrl != null) {
                            openDetail(resolvedUrl);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including ActivityNotFoundException from a mailto: or tel: link
                    // with no handler, is logged and ends up returning false.
                    e.printStackTrace();
                }
                return false;
            }
        });

        webView.setWebViewClient(new LoginWebViewClient());

        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed for the form-filling and link-rewriting scripts. Allowing
        // script-opened windows and multiple windows is what sends new windows to onCreateWindow.
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        // HTTP subresources on an HTTPS page are always blocked.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    private SharedPreferences initSecurePrefs() {
        SharedPreferences sharedPreferences = null;
        try {
            // The alias is the androidx library's default master key alias, so the same key is
            // found again on every launch.
            MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(this, "_androidx_security_master_key_");
            masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            MasterKey masterKey = masterKeyBuilder.build();
            // Key names are encrypted deterministically with AES256-SIV so lookups by name still
            // work; values use AES256-GCM.
            sharedPreferences = EncryptedSharedPreferences.create(
                    getApplicationContext(),
                    "secret_shared_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            // Any failure in creating the key or the file, for example a key store error, falls
            // through to the plain fallback.
            e.printStackTrace();
            // Without the key store the app keeps its settings in its own private preferences
            sharedPreferences = getSharedPreferences("shared_prefs", MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    // Returns the URL to open in the detail screen, or null when the link was handed to another app
    public static String resolveUrl(HomeActivity activity, String url) {
        // Both prefixes are seven characters long, so substring(7) removes them. For example,
        // xxxtab: followed by a portal address ending in .pdf becomes that bare address, gets the
        // saved cookies, and is returned wrapped as the url parameter of the Google Docs viewer,
        // appended without encoding.
        String modifiedUrl;
        if (url.startsWith("newtab:") || url.startsWith("xxxtab:")) {
            modifiedUrl = url.substring(7);
            // The check is case-sensitive and on the end of the string, so a .PDF link or a PDF
            // link with a query string is returned unchanged.
            if (modifiedUrl.endsWith("pdf")) {
                if (isPortalUrl(modifiedUrl)) {
                    // Cookies are stored only for portal addresses, so the saved cookie string is
                    // never attached to another host.
                    CookieManager.getInstance().setCookie(modifiedUrl, activity.cookies);
                }
                modifiedUrl = "https://docs.google.com/gview?embedded=true&url=" + modifiedUrl;
            }
        } else if (url.startsWith("mailto:")) {
            // mailto: and tel: links start a system intent and return null, so callers open
            // nothing. If no app handles the intent, ActivityNotFoundException goes to the caller.
            modifiedUrl = null;
            Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            activity.startActivity(mailIntent);
        } else if (url.startsWith("tel:")) {
            modifiedUrl = null;
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            activity.startActivity(dialIntent);
        } else {
            // Any other URL is returned as it is unless it ends in pdf, in which case it is
            // handled as in the prefixed branch.
            modifiedUrl = url;
            if (url.endsWith("pdf")) {
                if (isPortalUrl(url)) {
                    CookieManager.getInstance().setCookie(url, activity.cookies);
                }
                modifiedUrl = "https://docs.google.com/gview?embedded=true&url=" + url;
            }
        }
        return modifiedUrl;
    }

    // Portal cookies only belong to documents served by the portal itself
    private static boolean isPortalUrl(String url) {
        // Scheme and host are compared case-insensitively and the host must match exactly, so HTTP
        // addresses and subdomains of the portal host give false.
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "benefits.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Any URL with #err reveals the page. Unless it is one of the two password-change error pages,
     * the stored credentials are wiped and the screen closes, so the next launch starts with no
     * auto-login.
     */
    public static void handleErrorPage(HomeActivity activity, String url) {
        if (url.contains("#err")) {
            activity.webView.setVisibility(View.VISIBLE);
            if (!url.equalsIgnoreCase(
                    "https://benefits.example/portal/User/ChangePassword#err")
                    && !url.equalsIgnoreCase(
                    "https://benefits.example/portal/Auth/Authenticate/" +
                            "ForcePasswordChange#err")) {
                activity.clearCredentials();
                activity.finish();
            }
        }
    }

    public class LoginWebViewClient extends WebViewClient {

        public final HomeActivity homeActivity = HomeActivity.this;

        @Override
        public void onPageStarted(final WebView webView, final String url, Bitmap favicon) {
            // Runs in this order: spinner, logout detection, error page, time-out, then
            // currentUrl.
            super.onPageStarted(webView, url, favicon);

            if (autoLoginPending) {
                progressDialog.setMessage("Loading...");
                progressDialog.show();
            }

            if (url.equalsIgnoreCase("https://benefits.example/portal/Account/LogOut") ||
                    url.equalsIgnoreCase(
                            "https://benefits.example/portal/Account/logoutmessage" +
                                    "?cid=ExampleCorp")) {
                // A logout page closes the screen only after a login. Before that, the page just
                // loads, and its error, time-out and currentUrl handling still runs.
                if (isLoggedIn) {
                    isLoggedIn = false;
                    // Cancelling the timer stops SessionTimeoutTask from firing after the screen
                    // has closed.
                    if (sessionTimer != null) {
                        sessionTimer.cancel();
                    }
                    finish();
                    // Returns early, so currentUrl keeps the previous page.
                    return;
                }
            }

            handleErrorPage(HomeActivity.this, url);

            // The match is case-sensitive. The time-out flag is always set, but the screen only
            // closes if a login has happened.
            if (url.contains("TimeOut")) {
                isSessionTimedOut = true;
                if (isLoggedIn) {
                    finish();
                }
            }
            currentUrl = url;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            // Set on every page finish; nothing in this class resets it.
            pageLoaded = true;

            // Reloads the bare SSO login page with returnUrl=ANDROID. History is cleared and the
            // method returns, so the rest of the handling waits for the reloaded page's own
            // onPageFinished.
            if (url.equalsIgnoreCase(
                    "https://benefits.example/portal/saml/login/ExampleCorp/login") ||
                    url.equalsIgnoreCase(
                            "https://benefits.example/portal/saml/login/"
                                    + "ExampleCorp/login")) {
                view.clearHistory();
                view.loadUrl(
                        "https://benefits.example/portal/saml/login/ExampleCorp/"
                                + "login?returnUrl=ANDROID"
                );
                return;
            }

            if (url.contains("#settings")) {
                // A page ending in #settings opens the native settings screen, which also steps
                // the WebView back one page.
                openNativeSettings();
            }

            if (url.contains("VerifyIdentity")) {
                webView.setVisibility(View.VISIBLE);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            handleErrorPage(HomeActivity.this, url);

            // The finished login page decides the mode: the customer login page means password
            // login, and the SSO page with the Android return URL means SSO.
            if (url.equalsIgnoreCase(
                    "https://benefits.example/portal/?cid=examplecorp")) {
                isSsoLogin = false;
            } else if (url.equalsIgnoreCase(
                    "https://benefits.example/portal/saml/login/ExampleCorp/login?" +
                            "returnUrl=ANDROID")) {
                isSsoLogin = true;
            }

            if (autoLoginPending) {
                // In SSO mode, auto-login waits for the portal's ReturnUrl redirect, compared
                // case-sensitively, and then shows the page.
                if (isSsoLogin) {
                    if (url.startsWith(
                            "https://benefits.example/portal/?CID=ExampleCorp&" +
                                    "ReturnUrl=")) {
                        autoLoginPending = false;
                        revealWebView();
                    }
                } else {
                    // In password mode, the first page finish after launch uses up the flag
                    // whether or not credentials exist, so the script is injected at most once.
                    autoLoginPending = false;
                    userName = securePrefs.getString("userName", "");
                    password = securePrefs.getString("password", "");

                    // If either value is missing, the login page is shown so the user can type the
                    // credentials.
                    if (userName.isEmpty() || password.isEmpty()) {
                        webView.setVisibility(View.VISIBLE);
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } else {
                        // Credentials are quoted as JS string literals so special characters stay data
                        String jsCode =
                                "javascript:var x = document.getElementById('formcontrol-text-" +
                                        "login-username').value = " + JSONObject.quote(userName) +
                                        ";var y = document.getElementById(" +
                                        "'formcontrol-password-login-pass').value=" +
                                        JSONObject.quote(password) + ";var z = document.getElementsByClassName" +
                                        "(\"form\")[0].submit()";
                        // The leading javascript: is read as a statement label, so
                        // evaluateJavascript runs the assignments and the form submit. The page
                        // stays hidden while the form posts.
                        view.evaluateJavascript(jsCode, null);
                        webView.setVisibility(View.INVISIBLE);

                        if (sessionTimer != null) {
                            sessionTimer.cancel();
                        }
                        // Restarts a one-minute java.util.Timer, which runs SessionTimeoutTask on
                        // its own thread unless a logout cancels it first.
                        sessionTimer = new Timer();
                        sessionTimer.schedule(new SessionTimeoutTask(HomeActivity.this), 60000);
                    }
                }
            }

            boolean isLanding = false;
            if (isSsoLogin) {
                // In SSO mode any page whose lowercased URL starts with the private index path
                // counts as landing and is shown at once.
                if (url.toLowerCase(Locale.ROOT).startsWith(
                        "https://benefits.example/portal/private/index/"
                                + "2405fb9c-4fe0-4450-a38c-6d67f138038f")) {
                    isLanding = true;
                    revealWebView();
                }
            } else {
                // In password mode only the exact index URL counts. The ?pgr=ota&mac=3 page loaded
                // below is therefore not treated as landing again; it is revealed by the check
                // after this block.
                isLanding = url.equalsIgnoreCase(
                        "https://benefits.example/portal/private/index/"
                                + "2405fb9c-4fe0-4450-a38c-6d67f138038f");
            }

            if (isLanding) {
                // On landing the mode is saved, the session is marked active and not timed out,
                // and the cookies for this URL are captured for later PDFs and detail screens.
                securePrefs.edit().putBoolean("isSSOLogin", isSsoLogin).apply();
                isLoggedIn = true;
                isSessionTimedOut = false;
                cookies = CookieManager.getInstance().getCookie(url);

                // The reset is applied before the FpSetUp check, so it takes effect on this same
                // landing.
                if (fingerprintReset) {
                    fingerprintReset = false;
                    fingerprintSetUp = false;
                    securePrefs.edit().putBoolean("FpSetUp", false).apply();
                }

                if (!fingerprintSetUp) {
                    SharedPreferences.Editor editor = securePrefs.edit();
                    // Stores the in-memory credentials, which are empty strings if nothing filled
                    // them.
                    editor.putString("userName", userName);
                    editor.putString("password", password);
                    editor.apply();

                    // The counter is kept per user name. The offer needs the counter at 0, no
                    // earlier offer in this login, and a biometric helper that reported
                    // availability.
                    int fingerprintCounter = securePrefs.getInt("fpCounter_" + userName, 0);
                    if (!fingerprintPromptShown && fingerprintCounter == 0 && offerFingerprint) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(
                                        HomeActivity.this, R.style.MyDialogTheme);
                        builder.setCancelable(false);
                        builder.setTitle("Confirm");
                        builder.setMessage("Do you want to setup fingerprint ?");
                        // Yes goes to ActionDialogClickListener with code 2, No to
                        // HomeDialogListener with code 1. The flag is set before the dialog shows,
                        // so a later page finish can't open a second one.
                        builder.setPositiveButton("Yes", new ActionDialogClickListener(HomeActivity.this, 2));
                        builder.setNegativeButton("No", new HomeDialogListener(HomeActivity.this, 1));
                        fingerprintPromptShown = true;
                        builder.create().show();
                    }
                }

                if (!isSsoLogin) {
                    // Password logins move on to the index page with the pgr and mac parameters.
                    // SSO logins stay where they landed.
                    webView.loadUrl(
                            "https://benefits.example/portal/private/index/" +
                                    "2405fb9c-4fe0-4450-a38c-6d67f138038f?pgr=ota&mac=3"
                    );
                }
            }

            if (url.equalsIgnoreCase(
                    "https://benefits.example/portal/private/index/" +
                            "2405fb9c-4fe0-4450-a38c-6d67f138038f?pgr=ota&mac=3")) {
                // Reached after the password-mode redirect above; showing the page clears history,
                // so back can't return to the login pages.
                revealWebView();
            }

            if (isLoggedIn) {
                // Rewrites every target=_blank link to open in the same view with an xxxtab:
                // prefix. For example, a PDF link's href becomes xxxtab: plus the link, which
                // shouldOverrideUrlLoading then catches instead of onCreateWindow.
                view.loadUrl(
                        "javascript: var allLinks = document.getElementsByTagName('a'); if " +
                                "(allLinks) {var i;for (i=0; i<allLinks.length; i++) " +
                                "{var link = allLinks[i];var target = " +
                                "link.getAttribute('target'); if " +
                                "(target && target == '_blank') {link.setAttribute('target'," +
                                "'_self');link.href = 'xxxtab:'+link.href; console.log" +
                                "(link.href);}}}",
                        null
                );
            } else if (url.equalsIgnoreCase(
                    "https://benefits.example/portal/?cid=examplecorp")) {
                // On the login page before any login, reads the display style of the first
                // form-error list and passes the result to HomeScriptCallback with code 1.
                view.evaluateJavascript(
                        "document.getElementsByClassName('form-error-list')[0]." +
                                "style.display",
                        new HomeScriptCallback(this, 1)
                );
            } else if (url.startsWith(
                    "https://benefits.example/portal/User/ChangePassword")) {
                revealWebView();
            }
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            // Only the key-up of Enter counts, and only when the page didn't consume it, so the
            // typed credentials are read once per press.
            if (event.getAction() == KeyEvent.ACTION_UP &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                readInputs();
            }
        }

        public final void revealWebView() {
            webView.setVisibility(View.VISIBLE);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Clearing history after the page is shown keeps back presses from returning to login
            // or redirect pages.
            webView.clearHistory();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {

            String url = request.getUrl().toString();
            // The logout pages close the screen after a login but don't return; the URL still goes
            // through the routing below.
            if (url.equalsIgnoreCase(
                    "https://benefits.example/portal/Account/logoutmessage?" +
                            "cid=ExampleCorp")
                    || url.equalsIgnoreCase(
                    "https://benefits.example/portal/auth/Authenticate/LogoutStage2")) {
                if (isLoggedIn) {
                    finish();
                }
            }

            try {
                if (url.startsWith("newtab:") || url.startsWith("xxxtab:")) {
                    // Same seven-character prefix removal as in resolveUrl. A non-PDF target opens
                    // in DetailActivity; a PDF opens through the Google Docs viewer.
                    String redirectUrl = url.substring(7);
                    if (!redirectUrl.endsWith("pdf")) {
                        openDetail(redirectUrl);
                    } else {
                        if (isPortalUrl(redirectUrl)) {
                            CookieManager.getInstance().setCookie(redirectUrl, cookies);
                        }
                        try {
                            openDetail("https://docs.google.com/gview?embedded=true&url=" + redirectUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (url.startsWith("mailto:")) {
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(mailIntent);
                } else if (url.startsWith("tel:")) {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(dialIntent);
                } else {
                    // Ordinary URLs are loaded again by hand. Since this method always returns
                    // true, the WebView never navigates on its own.
                    webView.loadUrl(url);
                }
            } catch (ActivityNotFoundException e) {
                // Only a missing handler for a mailto: or tel: intent is caught; it is logged and
                // the link is dropped.
                e.printStackTrace();
            }
            return true;
        }
    }

    public final void clearCredentials() {
        SharedPreferences.Editor prefsEditor = securePrefs.edit();
        prefsEditor.remove("password");
        prefsEditor.remove("userName");
        prefsEditor.remove("LoginPin");
        // The counter key uses the current userName, so this must run before userName changes;
        // with an empty name it removes the bare fpCounter_ key.
        prefsEditor.remove("fpCounter_" + userName);
        prefsEditor.putBoolean("FpSetUp", false);
        prefsEditor.putBoolean("PinSetUp", false);
        prefsEditor.apply();
        // Cleared only in memory here. Callers such as handleErrorPage close the screen
        // afterwards.
        isLoggedIn = false;
    }

    /**
     * evaluateJavascript gives string results JSON-quoted, and this removes one leading and one
     * trailing quote. For example, "abc" in quotes becomes abc, while inner escape sequences are
     * left as they are.
     */
    public final String stripQuotes(String input) {
        StringBuilder stringBuilder = new StringBuilder(input);
        if (input.startsWith("\"")) {
            stringBuilder.deleteCharAt(0);
        }
        if (input.endsWith("\"")) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    protected void openNativeSettings() {
        // Opens DetailActivity in settings mode with the current user name.
        Intent settingsIntent = new Intent(this, DetailActivity.class);
        settingsIntent.putExtra("isSettingsOpened", true);
        settingsIntent.putExtra("userID", userName);
        startActivity(settingsIntent);

        // Steps back off the #settings page so returning from settings shows the page before it.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @JavascriptInterface
    public void readInputs() {
        // On the password login page, both fields are read, with a new login allowed to get the
        // fingerprint offer again. The username goes to HomeValueCallback with code 0 and the
        // password to HomeScriptCallback with code 0, in that order.
        if (currentUrl.equalsIgnoreCase(
                "https://benefits.example/portal/?cid=examplecorp")) {
            fingerprintPromptShown = false;
            webView.evaluateJavascript(
                    "document.getElementById('formcontrol-text-login-username')." +
                            "value", new HomeValueCallback(this, 0));
            webView.evaluateJavascript(
                    "document.getElementById('formcontrol-password-login-pass')." +
                            "value", new HomeScriptCallback(this, 0));
        } else if (currentUrl.startsWith(
                "https://benefits.example/portal/User/ChangePassword")) {
            // On a change-password page, only the new password is read, for HomeValueCallback with
            // code 1. Any other page reads nothing.
            webView.evaluateJavascript(
                    "document.getElementById('idNewPassword').value",
                    new HomeValueCallback(this, 1));
        }
    }

    @Override
    public void onFingerprintAvailable() {
        offerFingerprint = true;
    }

    public void openDetail(String url) {
        // isSettingsOpened is false so DetailActivity loads the given URL with the captured
        // cookies, which stay empty before landing.
        Intent detailIntent = new Intent(this, DetailActivity.class);
        detailIntent.putExtra("isSettingsOpened", false);
        detailIntent.putExtra("url", url);
        detailIntent.putExtra("cookies", cookies);
        startActivity(detailIntent);
    }

    public void loadLoginPage() {
        // The persisted mode chooses the login page. In auto-login mode the WebView is hidden so
        // the script-filled form is never visible.
        if (isSsoLogin) {
            webView.loadUrl(
                    "https://benefits.example/portal/saml/login/ExampleCorp/" +
                            "login?returnUrl=ANDROID"
            );
        } else {
            webView.loadUrl(
                    "https://benefits.example/portal/?cid=examplecorp"
            );
        }

        if (autoLoginPending) {
            webView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAuthCanceled() {
        // Cancelling biometric authentication closes the home screen.
        finish();
    }

    @Override
    public void onPromptDismissed() {
        // After the prompt is dismissed, no offer is made again while this instance lives.
        offerFingerprint = false;
    }

    @Override
    public void onFingerprintEnrolled() {
        // Enrollment persists FpSetUp and clears any pending reset, so the next landing skips
        // storing credentials and the offer.
        SharedPreferences.Editor prefsEditor = securePrefs.edit();
        prefsEditor.putBoolean("FpSetUp", true);
        prefsEditor.apply();
        fingerprintSetUp = true;
        fingerprintReset = false;

        if (autoLoginPending) {
            // If auto-login is still pending, HomeRefreshTask with code 1 runs on the UI thread.
            runOnUiThread(new HomeRefreshTask(this, 1));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result for request code 101 closes the screen; other request codes are ignored.
        if (requestCode == 101 && resultCode != RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
