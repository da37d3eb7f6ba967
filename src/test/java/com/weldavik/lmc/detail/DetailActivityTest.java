/*
 * Drives DetailActivity in its two modes. With a url extra it hosts a WebViewFragment, and the
 * tests cover back and close handling, error and logout pages, link routing, the storage
 * permission, queued downloads and opening a finished file. With isSettingsOpened it hosts
 * FingerprintSettingsFragment, whose switch turns fingerprint login on through the prompt and off
 * through a confirm dialog.
 */
package com.weldavik.lmc.detail;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.weldavik.lmc.Portal.click;
import static com.weldavik.lmc.Portal.device;
import static com.weldavik.lmc.Portal.dialog;
import static com.weldavik.lmc.Portal.idle;
import static com.weldavik.lmc.Portal.message;
import static com.weldavik.lmc.Portal.request;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Environment;
import android.provider.Settings;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ui.listeners.FingerprintSettingsFragment;
import app.ui.listeners.WebViewFragment;

import com.weldavik.BenefitsCompass.R;

import java.io.File;
import java.security.Security;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    private static final String APP = "https://portal.example/app/";
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowBiometricManager biometrics;
    private DetailActivity activity;
    private WebViewFragment fragment;
    private WebView web;
    private WebViewClient client;

    @Before
    public void setUp() {
        // Every test starts with a fingerprint ready, so the settings switch can show the prompt.
        biometrics = device();
    }

    private DetailActivity open(Intent extras) {
        Intent intent = new Intent(app, DetailActivity.class).putExtras(extras);
        activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        return activity;
    }

    private void web(String url) {
        // sid=1 is the cookie string the fragment is expected to keep and to apply to its own
        // host.
        open(new Intent().putExtra("url", url).putExtra("cookies", "sid=1"));
        // The fragment, its web view and the client it installed are kept so the tests can drive
        // them directly.
        fragment = (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("webView");
        web = fragment.webView;
        client = shadowOf(web).getWebViewClient();
    }

    private FingerprintSettingsFragment settings(boolean setUp) {
        open(new Intent().putExtra("isSettingsOpened", true).putExtra("userID", "jane"));
        FingerprintSettingsFragment settings = (FingerprintSettingsFragment)
                activity.getSupportFragmentManager().findFragmentByTag("settings");
        if (!setUp) {
            return settings;
        }
        // The flag is committed synchronously and the activity is rebuilt, so the new fragment
        // reads FpSetUp as true when it starts.
        settings.securePrefs.edit().putBoolean("FpSetUp", true).commit();
        return settings(false);
    }

    private void download(String url, String mimeType) {
        // Calls the download listener the fragment installed, as the web view would; 10 is the
        // content length.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "TestAgent", null, mimeType, 10);
    }

    private void deniedStorage() {
        web(APP + "files");
        download(APP + "files/report.pdf", "application/pdf");
        // Without the storage permission a download first asks for it, and a denied answer then
        // shows the explanation dialog.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle(10);
        assertEquals("Allow Benefits Compass to access external storage.", message());
    }

    private void completed(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Broadcasts the completion for the given id, then idles so the fragment's receiver can
        // react.
        idle(10);
    }

    /** An app that views every file. */
    private void installViewer() throws Exception {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        // One filter matches content URIs with no type and the other matches any type, so the
        // chooser has a target whatever type the view intent carries.
        IntentFilter untyped = new IntentFilter(Intent.ACTION_VIEW);
        untyped.addDataScheme("content");
        IntentFilter typed = new IntentFilter(Intent.ACTION_VIEW, "*/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        for (IntentFilter filter : new IntentFilter[] {untyped, typed}) {
            // Implicit activity starts only match filters that have the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        }
    }

    @Test
    public void webDetailLoadsUrlAndCloseIconAndBackClose() {
        web(APP + "plan");
        assertEquals(APP + "plan", shadowOf(web).getLastLoadedUrl());
        assertEquals("sid=1", fragment.cookies);
        assertNotNull(activity.getSupportActionBar());
        // While the web view can go back, back navigates it and keeps the activity open; once it
        // cannot, back closes the activity.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        web(APP + "plan");
        activity.findViewById(R.id.imgClose).performClick();
        assertTrue(activity.isFinishing());
        // Recreating the activity must reuse the saved fragment and not add a second one.
        activity = Robolectric.buildActivity(DetailActivity.class, activity.getIntent()).setup().recreate().get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void errorPagesClearCredentialsAndCloseExceptPasswordPages() {
        web(APP + "plan");
        fragment.prefs.edit().putString("userName", "jane").putBoolean("FpSetUp", true).commit();
        // After error pages on the change-password and forced-change paths, the stored user name
        // and fingerprint flag are cleared but the activity stays open.
        client.onPageFinished(web, APP + "User/ChangePassword#err");
        client.onPageStarted(web, APP + "Auth/Authenticate/ForcePasswordChange#err", null);
        assertFalse(activity.isFinishing());
        assertNull(fragment.prefs.getString("userName", null));
        assertFalse(fragment.prefs.getBoolean("FpSetUp", true));
        // Any other page carrying the error marker closes the activity.
        client.onPageStarted(web, APP + "Home#err", null);
        assertTrue(activity.isFinishing());

        web(APP + "plan");
        // Reaching the logout path also closes it.
        client.onPageStarted(web, APP + "Account/LogOut", null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksPdfConsumedWithCookiesForStartHostOnlyAndMailTelToOtherApps() {
        web(APP + "plan");
        // PDF links are consumed, and the fragment's cookies are set only for a PDF on the
        // starting host, not for one on another host.
        assertTrue(client.shouldOverrideUrlLoading(web, request(APP + "docs/a.pdf")));
        assertEquals("sid=1", CookieManager.getInstance().getCookie(APP + "docs/a.pdf"));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://files.example/b.pdf")));
        assertNull(CookieManager.getInstance().getCookie("https://files.example/b.pdf"));
        // mailto and tel links go to other apps as ACTION_SENDTO and ACTION_DIAL.
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:hr@portal.example")));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:5550100")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // Any other link returns false, and the page is still loaded in this web view.
        assertFalse(client.shouldOverrideUrlLoading(web, request(APP + "faq")));
        assertEquals(APP + "faq", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void storageDeniedOkOpensSettingsAndReturnReloadsWhenGranted() {
        deniedStorage();
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // OK on the explanation dialog opens this app's details page in system settings and waits
        // for a result.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // Blanking the page first shows that the reload after returning comes from the result
        // handler.
        web.loadUrl("about:blank");
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Even a cancelled result counts once the permission is granted: the files page loads
        // again.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(APP + "files", shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void storageStillDeniedToastsAndClosesAndCancelCloses() {
        deniedStorage();
        click(DialogInterface.BUTTON_POSITIVE);
        // Coming back still without the permission, whatever the result code, shows a toast and
        // closes the activity.
        shadowOf(activity).receiveResult(
                shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        deniedStorage();
        // Cancel on the explanation dialog closes the activity at once.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsAreQueuedWithHeadersAndNames() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        web(APP + "files");
        // The cookie set for the file URL is expected as a request header.
        CookieManager.getInstance().setCookie(APP + "files/report.pdf", "sid=1");
        File kept = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        kept.getParentFile().mkdirs();
        // A file of the same name already in Downloads is left in place when the new request is
        // queued.
        kept.createNewFile();
        download(APP + "files/report.pdf", "application/pdf");
        assertTrue(kept.exists());
        assertTrue(fragment.progressDialog.isShowing());
        ShadowDownloadManager manager = shadowOf(app.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest first = shadowOf(manager.getRequest(fragment.downloadId));
        assertEquals("report.pdf", first.getTitle());
        // The fragment stores the extension for application/pdf, not the type itself.
        assertEquals("pdf", fragment.downloadMimeType);
        assertTrue(first.getDestination().getPath().endsWith("/Download/report.pdf"));
        List<Pair<String, String>> headers = first.getRequestHeaders();
        assertTrue(headers.contains(Pair.create("cookie", "sid=1")));
        // Requests carry both the cookie and the user agent passed to the listener.
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent")));

        long firstId = fragment.downloadId;
        // An empty MIME type still queues a new request with a new id, titled from the URL, and
        // stores no extension.
        download(APP + "files/data.xlsx", "");
        assertNotEquals(firstId, fragment.downloadId);
        assertEquals("data.xlsx", shadowOf(manager.getRequest(fragment.downloadId)).getTitle());
        assertNull(fragment.downloadMimeType);
    }

    @Test
    public void completedDownloadOffersToOpenIt() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        web(APP + "files");
        download(APP + "files/report.pdf", "application/pdf");
        // A completion for a different id shows no dialog, yet the progress dialog is closed.
        completed(fragment.downloadId + 1);
        assertNull(dialog());
        assertFalse(fragment.progressDialog.isShowing());

        completed(fragment.downloadId);
        // In this setup, with no viewer installed and no status set, yes opens the system
        // downloads list.
        assertEquals("Do you want to open?", message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.intent.action.VIEW_DOWNLOADS",
                shadowOf(activity).getNextStartedActivity().getAction());

        completed(fragment.downloadId);
        // Answering no closes the activity.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openedFileTypeComesFromStoredOrNamedExtension() throws Exception {
        installViewer();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        web(APP + "files");
        download(APP + "files/report.pdf", "application/pdf");
        // The download is reported successful for every case below.
        shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(fragment.downloadId))
                .setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Each case gives the file name, the stored extension and the expected view type. A stored
        // extension, even an empty one, wins over the name. Otherwise the type comes from the text
        // after the last dot, cut at any # and lower-cased: report.PDF#page=2 gives pdf and
        // a#b.zip gives zip, while no dot, a trailing dot or a dot before a slash gives no type.
        String[][] cases = {
                {"report.PDF#page=2", null, "application/pdf"},
                {"a#b.zip", null, "application/zip"},
                {"README", null, null},
                {"notes.", null, null},
                {"v1.2/notes", null, null},
                {"data.bin", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"data.pdf", "", null},
        };
        for (String[] c : cases) {
            fragment.downloadFileName = c[0];
            fragment.downloadMimeType = c[1];
            completed(fragment.downloadId);
            // Each round answers yes to the open dialog and expects a chooser that wraps the view
            // intent.
            click(DialogInterface.BUTTON_POSITIVE);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(c[0], c[2], view.getType());
            // The view intent points at the download's content URI and grants read access to the
            // chosen app.
            assertEquals("content://downloads/all_downloads/" + fragment.downloadId, view.getDataString());
            assertNotEquals(0, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    @Test
    public void settingsSwitchDisablesFingerprintOnYesAndTurnsBackOnOnNo() {
        FingerprintSettingsFragment settings = settings(true);
        assertTrue(settings.fingerprintSwitch.isChecked());
        // Clicking a checked switch asks for confirmation; no turns the switch back on and keeps
        // FpSetUp.
        settings.fingerprintSwitch.performClick();
        assertEquals("Do you want to disable fingerprint login ?", message());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(settings.fingerprintSwitch.isChecked());
        assertTrue(settings.securePrefs.getBoolean("FpSetUp", false));

        settings.fingerprintSwitch.performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(settings.securePrefs.getBoolean("FpSetUp", true));
        // Yes clears FpSetUp and counts one disable under fpCounter_ followed by the user id.
        assertEquals(1, settings.securePrefs.getInt("fpCounter_jane", 0));
    }

    @Test
    public void settingsSwitchSetsUpFingerprintOnSuccessAndTurnsOffOnFailure() {
        FingerprintSettingsFragment settings = settings(false);
        assertFalse(settings.fingerprintSwitch.isChecked());
        settings.fingerprintSwitch.performClick();
        // The switch turns on as soon as it is clicked, before the prompt answers.
        assertTrue(settings.fingerprintSwitch.isChecked());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        // A cancelled prompt turns the switch off again, stores nothing and shows the failure
        // toast.
        idle(10);
        assertFalse(settings.fingerprintSwitch.isChecked());
        assertFalse(settings.securePrefs.contains("FpSetUp"));
        assertEquals(app.getString(R.string.biometric_auth_fail), ShadowToast.getTextOfLatestToast());

        settings = settings(false);
        settings.fingerprintSwitch.performClick();
        // A successful prompt stores FpSetUp as true and shows the success toast.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(10);
        assertTrue(settings.securePrefs.getBoolean("FpSetUp", false));
        assertEquals(app.getString(R.string.biometric_auth_success), ShadowToast.getTextOfLatestToast());

        // When the device cannot authenticate, clicking shows the setup error toast.
        biometrics.setCanAuthenticate(false);
        settings(false).fingerprintSwitch.performClick();
        assertEquals("Error in biometrics setup", ShadowToast.getTextOfLatestToast());
        // Without the AndroidKeyStore provider the fragment still opens, with its switch off.
        Security.removeProvider("AndroidKeyStore");
        assertFalse(settings(false).fingerprintSwitch.isChecked());
    }
}
