/*
 * Shared helpers for the app tests: fixed portal URLs, a device ready for fingerprint login,
 * access to the latest alert dialog, main-looper idling, a fixed main-frame GET request, and a
 * WebView that records scripts instead of running them.
 */
package com.weldavik.lmc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests share: the portal's URLs as a WebView hands them to its clients, and a WebView
 * that keeps every script it is asked to evaluate.
 */
public final class Portal {

    /**
     * LOGIN, SAML and LANDING all extend HOME, so changing HOME moves all of them.
     */
    public static final String HOME = "https://benefits.example/portal/";
    public static final String LOGIN = HOME + "?cid=examplecorp";
    public static final String SAML = HOME + "saml/login/ExampleCorp/login";
    public static final String LANDING = HOME + "private/index/2405fb9c-4fe0-4450-a38c-6d67f138038f";

    /** The device: the key store stand-in installed and a fingerprint ready. */
    public static ShadowBiometricManager device() {
        AndroidKeyStoreProvider.install();
        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // With this set, canAuthenticate reports BIOMETRIC_SUCCESS, so BiometricHelper.setup calls
        // onFingerprintAvailable.
        biometrics.setCanAuthenticate(true);
        return biometrics;
    }

    /** The latest dialog when it is an AppCompat alert dialog, else null. */
    public static AlertDialog dialog() {
        // Other dialog kinds, a framework ProgressDialog among them, count as no dialog here.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    public static String message() {
        // Throws a NullPointerException, failing the calling test, when the latest dialog is not
        // an AppCompat alert dialog.
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    public static void click(int button) {
        dialog().getButton(button).performClick();
        // The 10 ms of idling lets work posted by the button's listener run before the caller
        // checks the result.
        idle(10);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static WebResourceRequest request(String url) {
        // Every request presents itself as a user-started main-frame GET with no redirect and no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    public static final class ScriptWebView extends WebView {
        /**
         * Kept in step with scripts: index i holds the callback for script i, so a test can answer
         * a script by invoking its callback.
         */
        public final List<ValueCallback<String>> callbacks = new ArrayList<>();
        public final List<String> scripts = new ArrayList<>();

        public ScriptWebView(Context context) {
            super(context);
        }

        /** As an attached WebView has: Robolectric's has none. */
        @Override
        public Handler getHandler() {
            // Returns a fresh main-looper handler on each call, so anything posted through
            // getHandler runs when the main looper is idled.
            return new Handler(Looper.getMainLooper());
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            callbacks.add(callback);
        }
    }
}
