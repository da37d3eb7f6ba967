/*
 * Runs a WebView screen through the fragment lifecycle. onCreate opens the preference store and
 * reads the cookie string. onViewCreated configures the WebView, builds the download progress
 * dialog, loads the "url" argument and registers downloadReceiver, and onDestroy dismisses the
 * dialog and unregisters the receiver. WebClient reads prefs and cookies and finishes the hosting
 * DetailActivity on logout or error pages. Permission results for request code 101 and activity
 * results for 102 either reload the start URL or, on denial, show a dialog or close the activity.
 */
package app.ui.listeners;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.weldavik.BenefitsCompass.R;
import com.weldavik.lmc.detail.DetailActivity;

/**
 * Hosts a WebView for the URL stored in the arguments under "url". Page events clear stored credentials on
 * "#err" pages and close the detail screen on logout. A receiver reports finished downloads.
 */
public class WebViewFragment extends Fragment {

    /**
     * Assigned in onViewCreated; loadUrl and onDestroyView check it for null, while
     * onRequestPermissionsResult uses it directly.
     */
    public WebView webView;

    /**
     * Holds either the encrypted store or the plain fallback chosen in onCreate; WebClient removes
     * credentials and resets setup flags in it.
     */
    public SharedPreferences prefs;

    /**
     * Cookie string from the "cookies" argument, set on PDF URLs whose host matches the start URL.
     */
    public String cookies;

    /**
     * DownloadReceiver compares this with EXTRA_DOWNLOAD_ID; it is 0 until assigned.
     */
    public long downloadId;

    /**
     * Created in onViewCreated; onDestroy calls isShowing() on it with no null check, so
     * onViewCreated must have run first.
     */
    public ProgressDialog progressDialog;

    public String downloadFileName;

    public String downloadMimeType;

    /**
     * One instance for the fragment's life, so the object unregistered in onDestroy is the one
     * registered in onViewCreated.
     */
    public BroadcastReceiver downloadReceiver = new DownloadReceiver();

    /**
     * finish() closes the activity, and finishAffinity() also closes the activities beneath it in
     * the task that share its affinity; a null activity, as getActivity() returns after detaching,
     * does nothing.
     */
    public static void finishDetail(WebViewFragment fragment, DetailActivity activity) {
        if (activity != null) {
            activity.finish();
            activity.finishAffinity();
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
        // Request code 102 reloads the start URL only if write-storage permission is now granted.
        // A denial and every other request code fall through to finishing requireActivity().
        if (arg0 == 102) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // With no arguments nothing loads, yet the return still keeps the activity open.
                if(getArguments() != null) {
                    loadUrl(getArguments().getString("url"));
                }
                return;
            } else {
                Toast.makeText(requireContext(), "Permission not granted", Toast.LENGTH_SHORT).show();
            }
        }
        requireActivity().finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = null;

        Context context = requireContext();

        // Builds the encrypted preference store. On any failure the exception is logged and
        // this.prefs falls back to the app's own private preferences.
        try {
            // The alias names the key in the Android keystore, so later runs reopen the same key
            // and can read values written earlier.
            MasterKey.Builder builder = new MasterKey.Builder(context, "_androidx_security_master_key_");
            builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            MasterKey masterKey = builder.build();
            prefs = EncryptedSharedPreferences.create(context.getApplicationContext(), "secret_shared_prefs", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

        } catch (Exception e) {
            e.printStackTrace();
            // The fallback is a different file, so values written to the encrypted store are not
            // seen here, and the reverse.
            prefs = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        }

        this.prefs = prefs;
        // cookies falls back to "" when the key is absent, and stays null without arguments.
        if (getArguments() != null) {
            this.cookies = getArguments().getString("cookies", "");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Pairs with the registration in onViewCreated on the same requireActivity(). Unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        requireActivity().unregisterReceiver(downloadReceiver);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // Only the back-forward list is cleared; the webView field keeps its reference.
            webView.clearHistory();
        }
    }

    @Override
    public void onRequestPermissionsResult(int arg0, @NonNull String[] arg1, @NonNull int[] arg2) {
        if (arg0 == 101) {
            // Each result is handled on its own: with two granted permissions the start URL loads
            // twice, and each denied one shows its own dialog.
            for (int arg : arg2) {
                if (arg == PackageManager.PERMISSION_DENIED) {
                    // Permission Denied
                    AlertDialog.Builder permBuilder = new AlertDialog.Builder(requireContext(), R.style.MyDialogTheme);
                    permBuilder.setCancelable(false);
                    permBuilder.setTitle("Storage permission required");
                    permBuilder.setMessage("Allow " + getString(R.string.app_name) + " to access external storage.");
                    AlertDialog.Builder permBuilder1 = permBuilder.setPositiveButton("OK", new PermissionDialogClickListener(this, 0));
                    permBuilder1.setNegativeButton("Cancel", new ActionDialogClickListener(this, 1));
                    permBuilder1.create().show();
                } else {
                    webView.clearHistory();
                    if(getArguments() != null) {
                        loadUrl(getArguments().getString("url"));
                    }
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        WebView webView = view.findViewById(R.id.webView);
        this.webView = webView;

        ProgressDialog progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage("Downloading...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        this.progressDialog = progressDialog;

        webView.setVerticalScrollBarEnabled(true);
        webView.requestFocus();
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings settings = webView.getSettings();

        // LOAD_NO_CACHE makes every load come from the network, so a reload after a permission
        // grant fetches fresh content.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadsImagesAutomatically(true);
        settings.setGeolocationEnabled(false);
        settings.setNeedInitialFocus(false);
        // The WebView does not save form data, so typed entries are not offered back on later
        // visits.
        settings.setSaveFormData(false);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);

        //Clients
        webView.setWebViewClient(new WebClient());
        webView.setDownloadListener(new DownloadStartListener(this));

        if(getArguments() != null) {
            loadUrl(getArguments().getString("url"));
        }

        //Listen for completed downloads
        IntentFilter intentFilter1 = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on requireActivity() rather than the fragment, so onDestroy() must unregister from the same
        // object.
        requireActivity().registerReceiver(downloadReceiver, intentFilter1);
    }

    /**
     * Clears the back-forward list before each load, and does nothing while webView is still null,
     * as before onViewCreated.
     */
    public void loadUrl(String url) {
        if (webView != null) {
            webView.clearHistory();
            webView.loadUrl(url);
        }
    }

    class DownloadReceiver extends BroadcastReceiver {

        final WebViewFragment fragment = WebViewFragment.this;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is dismissed for every download-complete broadcast received, before the
            // id check.
            progressDialog.dismiss();
            // A missing extra yields -1, which matches only if downloadId is -1.
            long downloadId1 = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            //Checking if the received broadcast is for our enqueued download by matching download id
            if (downloadId == downloadId1) {
                // Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.MyDialogTheme);
                builder.setCancelable(false);
                builder.setTitle("File Downloaded");
                builder.setMessage("Do you want to open?");
                // The listener gets the broadcast intent, which carries the completed download id.
                AlertDialog.Builder builder1 = builder.setPositiveButton("Yes", new OpenDownloadClickListener(this, intent));
                builder1.setNegativeButton("No", new PermissionDialogClickListener(this, 1));
                builder1.create().show();
            }
        }
    }

    public class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView arg0, String arg1) {
            super.onPageFinished(arg0, arg1);
            // The cast throws ClassCastException if getActivity() returns another activity type. A null
            // result is passed on, and finishDetail ignores it.
            DetailActivity detailActivity = (DetailActivity) getActivity();
            // contains matches "#err" anywhere in the URL, including inside a query string.
            if (arg1.contains("#err")) {
                SharedPreferences.Editor vE = prefs.edit();
                //Clear stored credentials and setup flags
                vE.remove("password");
                vE.remove("userName");
                vE.remove("LoginPin");
                // Unlike onPageStarted, this path also resets PinSetUp.
                vE.putBoolean("FpSetUp", false);
                vE.putBoolean("PinSetUp", false);
                vE.apply();
                // On the two password-change error URLs, credentials are still cleared but the
                // detail screen stays open; the match ignores case but must cover the whole URL.
                if (!arg1.equalsIgnoreCase("https://portal.example/app/User/ChangePassword#err") && !arg1.equalsIgnoreCase("https://portal.example/app/Auth/Authenticate/ForcePasswordChange#err")) {
                    //Finish detail
                    finishDetail(WebViewFragment.this, detailActivity);
                }
            }
        }

        @Override
        public void onPageStarted(WebView arg0, String arg1, Bitmap arg2) {
            super.onPageStarted(arg0, arg1, arg2);
            DetailActivity detailActivity = (DetailActivity) getActivity();
            // Only these two exact URLs, in any letter case, count as logout at page start;
            // shouldOverrideUrlLoading checks a different pair.
            if (arg1.equalsIgnoreCase("https://portal.example/app/Account/LogOut") || arg1.equalsIgnoreCase("https://portal.example/app/Account/logoutmessage?cid=ExampleClient")) {
                finishDetail(WebViewFragment.this, detailActivity);
            }
            if (arg1.contains("#err")) {
                SharedPreferences.Editor vE = prefs.edit();
                vE.remove("LoginPin");
                vE.putBoolean("FpSetUp", false);
                vE.remove("password");
                vE.remove("userName");
                vE.apply();
                if (!arg1.equalsIgnoreCase("https://portal.example/app/User/ChangePassword#err") && !arg1.equalsIgnoreCase("https://portal.example/app/Auth/Authenticate/ForcePasswordChange#err")) {
                    //Finish detail
                    finishDetail(WebViewFragment.this, detailActivity);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView arg0, WebResourceRequest arg1) {
            String arg = arg1.getUrl().toString();
            DetailActivity detailActivity = (DetailActivity) getActivity();
            // finishDetail does not end this method, so a logout URL still goes through the checks
            // below and reaches the final branch, where it is loaded.
            if (arg.equalsIgnoreCase("https://portal.example/app/Account/logoutmessage?cid=ExampleClient")
                    || arg.equalsIgnoreCase("https://portal.example/app/auth/Authenticate/LogoutStage2")) {
                finishDetail(WebViewFragment.this, detailActivity);
            }
            try {
                // endsWith is case-sensitive: ".PDF" is not caught, while any URL ending in "pdf",
                // even without a dot, is.
                if (arg.endsWith("pdf")) {
                    try {
                        if (isStartUrlHost(arg1.getUrl())) {
                            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                            cookieManager.setCookie(arg, cookies);
                        }
                        // Returning true stops the WebView from loading the PDF URL itself,
                        // whether or not the cookie was set.
                        return true;
                    } catch (Exception e) {
                        // After an exception here, control falls through to return false and the
                        // WebView loads the URL.
                        e.printStackTrace();
                    }
                } else if (arg.startsWith("mailto:")) {
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(arg));
                    // If no app handles the intent, ActivityNotFoundException is caught below and
                    // false is returned, so the WebView tries to load the mailto URL itself.
                    startActivity(sendIntent);
                    return true;
                } else if (arg.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(arg));
                    startActivity(intent);
                    return true;
                } else {
                    arg0.loadUrl(arg);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Example: a start URL with host "a.example" and a request to host "A.EXAMPLE" match
         * ignoring case, so the result is true; a missing argument, request host or start host
         * gives false.
         */
        private boolean isStartUrlHost(Uri uri) {
            String startUrl = getArguments() != null ? getArguments().getString("url") : null;
            String host = uri != null ? uri.getHost() : null;
            if (startUrl == null || host == null) {
                return false;
            }
            return host.equalsIgnoreCase(Uri.parse(startUrl).getHost());
        }
    }
}
