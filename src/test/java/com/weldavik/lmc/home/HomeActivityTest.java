/*
 * Robolectric tests drive HomeActivity mostly by calling its LoginWebViewClient callbacks directly
 * with page URLs and then checking loaded URLs, stored preferences, dialogs, toasts, biometric
 * prompts and started intents. start() rebuilds the activity and refreshes the shared fields
 * activity, web and client, so every test calls it (or startWithStored) before touching them.
 * Tests that need the activity's evaluateJavascript calls first assign the recording ScriptWebView
 * to activity.webView, then answer its recorded callbacks by index in the order the activity
 * issued them. idle(...) is called after asynchronous work, such as biometric results or the
 * update listener, before its effects are asserted.
 */
package com.weldavik.lmc.home;

import static com.weldavik.lmc.Portal.HOME;
import static com.weldavik.lmc.Portal.LANDING;
import static com.weldavik.lmc.Portal.LOGIN;
import static com.weldavik.lmc.Portal.SAML;
import static com.weldavik.lmc.Portal.click;
import static com.weldavik.lmc.Portal.device;
import static com.weldavik.lmc.Portal.dialog;
import static com.weldavik.lmc.Portal.idle;
import static com.weldavik.lmc.Portal.message;
import static com.weldavik.lmc.Portal.request;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.biometrics.BiometricPrompt;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.home.KeyboardLayoutListener;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.weldavik.BenefitsCompass.R;
import com.weldavik.lmc.Portal.ScriptWebView;
import com.weldavik.lmc.detail.DetailActivity;

import java.security.Security;
import java.util.Timer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

import session.SessionTimeoutTask;
import update.AppUpdateChecker;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Reassigned by every start(), so after a second start these fields point only at the newest
     * activity and its client.
     */
    private HomeActivity activity;
    private ScriptWebView web;
    private HomeActivity.LoginWebViewClient client;

    @Before
    public void setUp() {
        device();
    }

    private HomeActivity start() {
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(200);
        // A fresh recorder that is not the activity's own view; it only receives scripts once a
        // test assigns it to activity.webView.
        web = new ScriptWebView(activity);
        // The client is taken from the shadow of the real view, so the cast fails at once if the
        // activity installs a different client type.
        client = (HomeActivity.LoginWebViewClient) shadowOf(activity.webView).getWebViewClient();
        return activity;
    }

    private String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * Each call consumes one queued intent and gives null when none is left, so tests read intents
     * in the order they were started.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A second start after the first one stored these preferences. */
    private HomeActivity startWithStored(boolean fingerprint, boolean sso) {
        // commit() writes synchronously so the second start() reads these values; the password
        // mixes both quote characters to exercise the escaping checked in
        // fingerprintSuccessSubmitsStoredCredentialsWithTimer.
        start().securePrefs.edit().putBoolean("FpSetUp", fingerprint).putBoolean("isSSOLogin", sso)
                .putString("userName", "jane").putString("password", "pa'ss\"word").commit();
        return start();
    }

    @Test
    public void startOnlineLoadsLoginPageOrSamlLogin() {
        assertEquals(LOGIN, loaded(start().webView));
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
        // A stored isSSOLogin of true makes the next start load SAML with the returnUrl query
        // instead of LOGIN.
        assertEquals(SAML + "?returnUrl=ANDROID", loaded(startWithStored(false, true).webView));
        // Without the AndroidKeyStore provider, the next start loads LOGIN although isSSOLogin
        // true was stored, so the stored choice is not applied.
        Security.removeProvider("AndroidKeyStore");
        assertEquals(LOGIN, loaded(start().webView));
    }

    @Test
    public void startOfflineShowsInternetErrorWhoseOkCloses() {
        // A null active network is treated as offline, so nothing is loaded and only the error
        // dialog appears.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        start();
        assertNull(loaded(activity.webView));
        assertEquals("Please check your internet connection.", message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void credentialsAreReadOnEnterAndOnChangePassword() {
        start().webView = web;
        client.onPageStarted(web, LOGIN, null);
        // Enter on the login page issues two reads: callback 0 returns the user name and callback
        // 1 the password, each as a JSON string.
        client.onUnhandledKeyEvent(web, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        web.callbacks.get(0).onReceiveValue("\"jane\"");
        web.callbacks.get(1).onReceiveValue("\"secret\"");
        // Empty results ("\"\"" for the password, "" for the name) leave the earlier values, as
        // the asserts below show.
        web.callbacks.get(1).onReceiveValue("\"\"");
        web.callbacks.get(0).onReceiveValue("");
        assertEquals("jane", activity.userName);
        assertEquals("secret", activity.password);

        client.onPageStarted(web, HOME + "User/ChangePassword", null);
        // On the change-password page the callback at index 2 carries the new password and also
        // sets fingerprintReset.
        activity.readInputs();
        web.callbacks.get(2).onReceiveValue("\"new\"");
        assertEquals("new", activity.password);
        assertTrue(activity.fingerprintReset);
        // Only the outer pair of quotes is removed: "\"a\"b\"" becomes a"b.
        assertEquals("a\"b", activity.stripQuotes("\"a\"b\""));
    }

    @Test
    public void keyboardListenerReadsInputsOnlyWhenShownStateFlips() {
        start().webView = web;
        client.onPageStarted(web, LOGIN, null);
        Rect frame = new Rect(0, 0, 1000, 2000);
        View root = new View(activity) {
            @Override
            public void getWindowVisibleDisplayFrame(Rect outRect) {
                outRect.set(frame);
            }
        };
        root.layout(0, 0, 1000, 2000);
        KeyboardLayoutListener listener = new KeyboardLayoutListener(activity, root, activity);
        // Visible frame equals the root height (2000), so the keyboard counts as hidden and,
        // matching the starting state, no inputs are read.
        listener.onGlobalLayout();
        assertEquals(0, web.callbacks.size());
        frame.bottom = 1000;
        // Bottom at 1000 halves the visible frame; the first layout flips to shown and issues two
        // reads, the repeated layout adds none.
        listener.onGlobalLayout();
        listener.onGlobalLayout();
        assertEquals(2, web.callbacks.size());
        frame.bottom = 2000;
        // Back to full height flips to hidden, adding two more reads for a total of four.
        listener.onGlobalLayout();
        assertEquals(4, web.callbacks.size());
    }

    @Test
    public void landingStoresLoginAndOffersFingerprintOncePerUser() {
        start().userName = "jane";
        activity.password = "secret";
        CookieManager.getInstance().setCookie(LANDING, "sid=1");
        // The landing page copies the cookie, saves the credentials with isSSOLogin false, reloads
        // with the ota query and offers fingerprint setup.
        client.onPageFinished(web, LANDING);
        assertTrue(activity.isLoggedIn);
        assertEquals("sid=1", activity.cookies);
        assertEquals("secret", activity.securePrefs.getString("password", null));
        assertFalse(activity.securePrefs.getBoolean("isSSOLogin", true));
        assertEquals(LANDING + "?pgr=ota&mac=3", loaded(activity.webView));
        assertEquals("Do you want to setup fingerprint ?", message());

        click(DialogInterface.BUTTON_NEGATIVE);
        // Declining counts per user name under the key fpCounter_ plus the name.
        assertEquals(1, activity.securePrefs.getInt("fpCounter_jane", 0));
        AlertDialog declined = dialog();
        activity.fingerprintPromptShown = false;
        client.onPageFinished(web, LANDING);
        // With jane's counter at 1 no new dialog is built: dialog() still returns the declined
        // one, which stays hidden.
        assertEquals(declined, dialog());
        assertFalse(declined.isShowing());

        client.onPageFinished(web, LANDING + "?pgr=ota&mac=3");
        // Finishing the landing URL that carries the query clears the back history.
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
        client.onPageFinished(web, HOME + "private/home");
        // The private home page gets a script that rewrites link targets with the xxxtab: prefix,
        // so taps reach shouldOverrideUrlLoading.
        assertTrue(loaded(web).contains("'xxxtab:'+link.href"));

        activity.userName = "joe";
        activity.fingerprintPromptShown = false;
        // joe has no counter yet, so the setup dialog appears again; accepting it opens the
        // biometric prompt.
        client.onPageFinished(web, LANDING);
        click(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(10);
        assertTrue(activity.securePrefs.getBoolean("FpSetUp", false));
        // a failure once the page is up leaves it
        activity.fingerprintManager.authenticate();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "");
        idle(10);
        assertEquals(LANDING + "?pgr=ota&mac=3", loaded(activity.webView));
    }

    @Test
    public void loginErrorListShownClearsCredentials() {
        startWithStored(false, false).webView.setVisibility(View.INVISIBLE);
        client.onPageFinished(web, LOGIN);
        web.callbacks.get(0).onReceiveValue("\"none\"");
        // "\"none\"", "null" and a null value each leave the stored credentials; only "\"block\""
        // (error list shown) clears them and reveals the page.
        web.callbacks.get(0).onReceiveValue("null");
        web.callbacks.get(0).onReceiveValue(null);
        assertEquals("jane", activity.securePrefs.getString("userName", null));
        web.callbacks.get(0).onReceiveValue("\"block\"");
        assertNull(activity.securePrefs.getString("userName", null));
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void errorPagesClearCredentialsAndCloseExceptPasswordPages() {
        startWithStored(false, false);
        // Password-change pages with an error fragment neither clear credentials nor close the
        // activity.
        HomeActivity.handleErrorPage(activity, HOME + "User/ChangePassword#err");
        HomeActivity.handleErrorPage(activity, HOME + "Auth/Authenticate/ForcePasswordChange#err");
        assertFalse(activity.isFinishing());
        assertEquals("jane", activity.securePrefs.getString("userName", null));
        // onPageStarted sends the Account/Login error URL through the same check, which clears the
        // user name and finishes.
        client.onPageStarted(web, HOME + "Account/Login#err", null);
        assertNull(activity.securePrefs.getString("userName", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fingerprintSuccessSubmitsStoredCredentialsWithTimer() throws Exception {
        startWithStored(true, false);
        // With FpSetUp true nothing is loaded until the biometric prompt succeeds.
        assertNull(loaded(activity.webView));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(10);
        assertEquals(LOGIN, loaded(activity.webView));
        // The login page is loaded hidden so the stored credentials can be filled in out of view.
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());

        client.onPageStarted(web, LOGIN, null);
        assertTrue(activity.progressDialog.isShowing());
        client.onPageFinished(web, LOGIN);
        // The credentials are submitted through evaluateJavascript, so no URL is loaded on the
        // recorder.
        assertNull(loaded(web));
        assertTrue(web.scripts.get(0).contains(".value = " + JSONObject.quote("jane") + ";"));
        // JSONObject.quote turns pa'ss"word into "pa'ss\"word", so neither quote character can end
        // the script string; the two spacings match how the script writes each assignment.
        assertTrue(web.scripts.get(0).contains(".value=" + JSONObject.quote("pa'ss\"word") + ";"));
        assertNotNull(activity.sessionTimer);
        // The timer is cancelled and the task run by hand to simulate a timeout immediately; the
        // timeout hides the progress dialog and reveals the page.
        activity.sessionTimer.cancel();
        new SessionTimeoutTask(activity).run();
        idle(10);
        assertFalse(activity.progressDialog.isShowing());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void fingerprintFailureLoadsLoginPageAndCancelCloses() {
        startWithStored(true, false);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        idle(10);
        // A lockout shows the failure toast and falls back to the manual login page.
        assertEquals(activity.getString(R.string.biometric_auth_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(LOGIN, loaded(activity.webView));

        startWithStored(true, false);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        idle(10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ssoLoginReloadsWithReturnUrlAndDetectsLanding() {
        start();
        // The SAML page without the query is reloaded with returnUrl=ANDROID; finishing that
        // reloaded URL marks an SSO login.
        client.onPageFinished(web, SAML);
        assertEquals(SAML + "?returnUrl=ANDROID", loaded(web));
        client.onPageFinished(web, SAML + "?returnUrl=ANDROID");
        assertTrue(activity.isSsoLogin);
        // Host and path are upper-cased with the scheme kept lower-case and a query added, and the
        // landing page is still recognised.
        client.onPageFinished(web, LANDING.toUpperCase().replace("HTTPS", "https") + "?x=1");
        assertTrue(activity.isLoggedIn);
        assertTrue(activity.securePrefs.getBoolean("isSSOLogin", false));
    }

    @Test
    public void linksOpenDetailOrOtherAppsOrLoadInPlace() throws Exception {
        start().cookies = "sid=1";
        // The xxxtab: prefix is stripped and the remaining URL is handed to a new screen as the
        // url extra.
        client.shouldOverrideUrlLoading(web, request("xxxtab:" + HOME + "plan"));
        assertEquals(HOME + "plan", started().getStringExtra("url"));
        client.shouldOverrideUrlLoading(web, request(HOME + "faq"));
        assertEquals(HOME + "faq", loaded(web));

        // window.open: the new window's client opens the link in the detail screen
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(web.getHandler(), 0, transport);
        shadowOf(activity.webView).getWebChromeClient().onCreateWindow(web, false, true, message);
        WebView window = transport.getWebView();
        // The window created for window.open gets its own client; a PDF link there opens
        // DetailActivity through the document viewer, with the stored cookies as an extra.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, HOME + "doc.pdf");
        Intent detail = started();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + HOME + "doc.pdf",
                detail.getStringExtra("url"));
        assertEquals("sid=1", detail.getStringExtra("cookies"));
    }

    @Test
    public void resolveUrlRules() {
        start().cookies = "sid=1";
        String viewer = "https://docs.google.com/gview?embedded=true&url=";
        // newtab: is stripped; xxxtab: with a .pdf target is wrapped in the viewer URL.
        assertEquals(HOME + "a", HomeActivity.resolveUrl(activity, "newtab:" + HOME + "a"));
        assertEquals(viewer + HOME + "a.pdf", HomeActivity.resolveUrl(activity, "xxxtab:" + HOME + "a.pdf"));
        // The session cookie is set for the PDF on the HOME site, while the other host below gets
        // the viewer URL but no cookie.
        assertEquals("sid=1", CookieManager.getInstance().getCookie(HOME + "a.pdf"));
        String other = "https://files.example/b.pdf";
        assertEquals(viewer + other, HomeActivity.resolveUrl(activity, other));
        assertNull(CookieManager.getInstance().getCookie(other));
        assertEquals(HOME + "c", HomeActivity.resolveUrl(activity, HOME + "c"));
        // mailto: and tel: yield null and start SENDTO and DIAL intents instead of loading.
        assertNull(HomeActivity.resolveUrl(activity, "mailto:hr@benefits.example"));
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        assertNull(HomeActivity.resolveUrl(activity, "tel:5550100"));
        assertEquals(Intent.ACTION_DIAL, started().getAction());
    }

    @Test
    public void settingsFragmentOpensForUser() {
        start().userName = "jane";
        // A #settings fragment on the landing page starts a screen flagged isSettingsOpened and
        // given the user name as userID.
        client.onPageFinished(web, LANDING + "#settings");
        Intent settings = started();
        assertTrue(settings.getBooleanExtra("isSettingsOpened", false));
        assertEquals("jane", settings.getStringExtra("userID"));
    }

    @Test
    public void logoutAndTimeOutEndSession() {
        start().isLoggedIn = true;
        activity.sessionTimer = new Timer();
        client.onPageStarted(web, HOME + "Account/LogOut", null);
        assertTrue(activity.isFinishing());
        assertFalse(activity.isLoggedIn);
        Timer timer = activity.sessionTimer;
        // java.util.Timer throws IllegalStateException when scheduling after cancel, which proves
        // logout cancelled the session timer.
        assertThrows(IllegalStateException.class,
                () -> timer.schedule(new SessionTimeoutTask(activity), 1));

        start().isLoggedIn = true;
        client.onPageStarted(web, HOME + "Account/TimeOut", null);
        assertTrue(activity.isSessionTimedOut);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWalksHistoryThenNeedsTwoPressesWithin2s() {
        start();
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("Pressing back again will close the app.", ShadowToast.getTextOfLatestToast());
        // 2100 ms is beyond the two-second window, so the next press only shows the toast again
        // and a fourth press within the window closes.
        idle(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void immediateUpdateStartsFlowAndCancelledFlowCloses() {
        start();
        AppUpdateChecker checker = new AppUpdateChecker(activity);
        FakeAppUpdateManager fake = new FakeAppUpdateManager(activity);
        fake.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        checker.appUpdateManager = fake;
        // The listener is attached by hand to the fake manager, which then shows the immediate
        // flow for available version 2.
        fake.getAppUpdateInfo().addOnSuccessListener(checker.updateInfoListener);
        idle(10);
        assertTrue(fake.isImmediateFlowVisible());
        // A cancelled result for request code 101 closes the activity.
        activity.onActivityResult(101, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okActivityResultOpensHomeAnew() {
        start();
        Bundle state = new Bundle();
        activity.getActivityResultRegistry().onSaveInstanceState(state);
        // ActivityResultRegistry assigns random request codes, so the code of the first registered
        // launcher, key activity_rq#0, is read from its saved state by position.
        int index = state.getStringArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_KEYS").indexOf("activity_rq#0");
        int requestCode = state.getIntegerArrayList("KEY_COMPONENT_ACTIVITY_REGISTERED_RCS").get(index);
        // ComponentActivity dispatches this result to that launcher's callback, which starts a new
        // HomeActivity.
        activity.onActivityResult(requestCode, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
    }
}
