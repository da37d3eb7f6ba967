package app.ui.listeners;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import androidx.core.content.ContextCompat;

import app.util.MimeTypes;

/**
 * WebView download handler. Without WRITE_EXTERNAL_STORAGE it only requests the permission and
 * downloads nothing, so the user must start the download again. With it, the file is queued into
 * the public Downloads directory.
 */
public final class DownloadStartListener implements DownloadListener {
    public final WebViewFragment fragment;

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition,
                                      String mimetype, long contentLength) {

        WebViewFragment current = fragment;
        int writeExternalStorageRequest = ContextCompat.checkSelfPermission(current.requireContext(),
                "android.permission.WRITE_EXTERNAL_STORAGE");
        String mappedType = null;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted, so any other value
        // means the permission is missing.
        if (writeExternalStorageRequest != 0) {
            String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
            // The request needs an attached fragment; otherwise this throws IllegalStateException.
            // Request code 101 identifies this permission request when its result comes back.
            current.requestPermissions(permissions, 101);
        } else {
            current.progressDialog.show();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            // Cookie and user agent are forwarded so the download runs with the same session as
            // the page.
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading file...");

            // The extension is looked up only for a non-empty MIME type. Otherwise it stays null,
            // and guessFileName works without it.
            if (mimetype != null && !mimetype.isEmpty()) {
                mappedType = MimeTypes.extensionsByMime.get(mimetype);
            }

            // downloadMimeType holds the extension and downloadFileName the file name;
            // OpenDownloadClickListener reads both for the file's type. A file already there keeps
            // its name, and the download manager gives this one a free name.
            current.downloadMimeType = mappedType;
            current.downloadFileName = URLUtil.guessFileName(url, contentDisposition, mappedType);

            request.setTitle(current.downloadFileName);
            request.allowScanningByMediaScanner();
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, current.downloadFileName);
            // The returned id is stored on the fragment.
            current.downloadId = ((DownloadManager) current.requireActivity().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        }
    }

    public DownloadStartListener(WebViewFragment fragment) {
        this.fragment = fragment;
    }
}
