/*
 * Starts the app the way the launcher does and prints a short report: the app label, which
 * activity came up and whether it is finishing, the URL its web view last loaded, and the message
 * of any dialog left showing. Nothing is asserted, so the test fails only if the launch throws.
 */
package com.weldavik.lmc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches the launcher activity that the manifest names on Robolectric, lets the main
 * looper run and prints what the screen shows. Run it with
 * mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Done before launch, so the provider is already in place for anything the activity does
        // while it starts.
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // One second of main-looper time lets posted and delayed startup work run before the
        // report is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("== " + app.getString(app.getApplicationInfo().labelRes));
        System.out.println("activity: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        // The id is looked up by name, so a screen with no view called webView gives null and this
        // line is skipped.
        WebView webView = activity.findViewById(app.getResources()
                .getIdentifier("webView", "id", app.getPackageName()));
        if (webView != null) {
            System.out.println("web view loaded: " + shadowOf(webView).getLastLoadedUrl());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + (message != null ? message.getText() : dialog));
        }
    }
}
